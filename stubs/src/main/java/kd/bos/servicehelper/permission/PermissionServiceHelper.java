// Stand-in of the host platform (not the platform): permissions. A user may see the organisations of its record's
// permorgs (a user with none listed, or no record, may see all); an operation is permitted (1) for every user but those
// whose ids the setting mds.permission.refused lists (separated by commas).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewScheme, String appId, String entity, String permItem) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        List<Long> orgs = new ArrayList<>();
        if (user != null) {
            user.getDynamicObjectCollection("permorgs").forEach(org -> orgs.add(org.getLong("fbasedataid")));
        }
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItem) {
        return List.of(System.getProperty("mds.permission.refused", "").split(",")).contains(String.valueOf(userId)) ? 0 : 1;
    }
}
