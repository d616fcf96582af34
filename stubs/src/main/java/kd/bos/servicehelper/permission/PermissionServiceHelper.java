// Stand-in for the host platform: permissions, from the current user's org list (another user has none).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;
import kdhost.Host;

public class PermissionServiceHelper {
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return userId == Host.userId() ? new HasPermOrgResult(new ArrayList<>(Host.orgs()), Host.allOrgs())
                : new HasPermOrgResult(new ArrayList<>(), false);
    }
}
