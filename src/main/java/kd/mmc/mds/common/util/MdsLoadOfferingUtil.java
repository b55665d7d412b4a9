package kd.mmc.mds.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The product groups (bd_productgroup) of materials' offerings.
 */
public class MdsLoadOfferingUtil {

    /**
     * For the product group (offeringcode.group) of each material row, keyed by the group's id: the names of the group
     * and its parents, the group at the bottom and the top group on top.
     */
    public static Map<String, Stack<String>> loadMaterialRelProductGroup(Map<String, DynamicObject> materialByNumber) {
        Map<String, Stack<String>> levels = new HashMap<>();
        for (DynamicObject material : materialByNumber.values()) {
            String groupId = material.getString("offeringcode.group");
            if (groupId == null || groupId.isEmpty() || levels.containsKey(groupId)) {
                continue;
            }
            Stack<String> names = new Stack<>();
            for (DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "bd_productgroup"); group != null;
                    group = group.getDynamicObject("parent")) {
                names.push(group.getString("name"));
            }
            levels.put(groupId, names);
        }
        return levels;
    }
}
