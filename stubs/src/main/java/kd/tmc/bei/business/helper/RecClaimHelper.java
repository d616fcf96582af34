// Stand-in for the host platform: sends claim notices: each notice is shown with its recipients by type.
package kd.tmc.bei.business.helper;

import java.util.List;
import java.util.Map;

import kdhost.Host;

public class RecClaimHelper {
    public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String type) {
        claimTypeMap.forEach((id, recipients) -> Host.show("claim " + type + " for transaction detail " + id + " sent to " + recipients));
    }
}
