// Stand-in of the host platform (not the platform): the permission service: 1 (permitted) for every user but those
// whose ids the setting mds.permission.refused lists (separated by commas).
package kd.bos.servicehelper.permission;

import java.util.List;

public class PermissionServiceHelper {

    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItem) {
        return List.of(System.getProperty("mds.permission.refused", "").split(",")).contains(String.valueOf(userId)) ? 0 : 1;
    }
}
