// Stand-in for the host platform: reads the next auditors of bills from the stand-in entity
// wf_nextauditor (rows {billid, auditor}); a bill's auditors are joined with ",", a bill with none is absent.
package kd.fi.fr.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Store;

public class ViewFlowchartUtil {
    public static Map<String, String> getNextAuditor(List<String> billIds) {
        Map<String, String> auditors = new HashMap<>();
        for (DynamicObject t : Store.table("wf_nextauditor")) {
            if (billIds.contains(t.getString("billid"))) {
                auditors.merge(t.getString("billid"), t.getString("auditor"), (a, b) -> a + "," + b);
            }
        }
        return auditors;
    }
}
