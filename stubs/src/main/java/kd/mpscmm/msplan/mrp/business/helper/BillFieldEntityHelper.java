// Stand-in of a helper of another application of the platform (outside code here), written from its callers: the
// field nodes of an entity, from its metadata.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

public class BillFieldEntityHelper {

    /**
     * The header's field nodes (parent "billhead"); entry fields ("entry.field") are children of their entry's node, the
     * fields of a referenced record ("ref.field") children of the reference's node. Primary keys only with
     * includePKField; the nodes of the matched property's kind are marked.
     */
    public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
        TreeNode head = new TreeNode("", "billhead", "");
        addFields(head, parameter, parameter.getMainType(), "", true);
        return head.getChildren();
    }

    private static void addFields(TreeNode parent, BillTreeBuildParameter parameter, DynamicObjectType type, String prefix,
            boolean expandReferences) {
        for (IDataEntityProperty prop : type.getProperties()) {
            String id = prefix + prop.getName();
            if (("id".equals(prop.getName()) && !parameter.isIncludePKField()) || "seq".equals(prop.getName()) || "pid".equals(prop.getName())
                    || (!expandReferences && (prop instanceof EntryProp || prop instanceof MulBasedataProp))) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), id, prop.getDisplayName().getLocaleValue());
            node.setMatched(parameter.getMatchedProperty() != null && kind(prop).equals(kind(parameter.getMatchedProperty())));
            parent.addChild(node);
            if (prop instanceof EntryProp) {
                addFields(node, parameter, ((EntryProp) prop).getItemType(), id + ".", true);
            } else if (expandReferences && prop instanceof BasedataProp && !(prop instanceof ItemClassProp)) {
                addFields(node, parameter, EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()), id + ".", false);
            }
        }
    }

    private static String kind(IDataEntityProperty prop) {
        if ("id".equals(prop.getName())) {
            return "pk";
        }
        if (prop instanceof BasedataProp) {
            return "ref:" + ((BasedataProp) prop).getBaseEntityId();
        }
        if (prop instanceof MulBasedataProp || prop instanceof EntryProp) {
            return prop.getClass().getSimpleName();
        }
        if (prop instanceof DecimalProp || prop instanceof IntegerProp || prop instanceof LongProp) {
            return "number";
        }
        return prop instanceof DateProp ? "date" : prop instanceof BooleanProp ? "boolean" : "text";
    }
}
