// Stand-in for the host platform: reads the next auditors of bills.
package kd.fi.fr.utils;

import java.util.List;
import java.util.Map;

public class ViewFlowchartUtil {
    public static Map<String, String> getNextAuditor(List<String> billIds) {
        throw new UnsupportedOperationException("next auditors: issue 5");
    }
}
