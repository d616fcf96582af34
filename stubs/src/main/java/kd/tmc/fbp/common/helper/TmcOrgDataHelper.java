// Stand-in for the host platform: the orgs whose bank data a user may use: the current user's orgs, or every stored org (bos_org)
// when the user has all orgs; another user has none.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kdhost.Host;
import kdhost.Store;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        if (userId == Host.userId() && Host.allOrgs()) {
            Store.table("bos_org").forEach(o -> orgs.add((Long) o.getPkValue()));
        } else if (userId == Host.userId()) {
            orgs.addAll(Host.orgs());
        }
        return orgs;
    }
}
