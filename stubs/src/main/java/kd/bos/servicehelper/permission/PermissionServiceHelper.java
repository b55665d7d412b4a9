// Stand-in of the host platform (not the platform): permissions. A user may see the organisations of its record's
// permorgs; a user with none listed (or no record) may see all.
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
}
