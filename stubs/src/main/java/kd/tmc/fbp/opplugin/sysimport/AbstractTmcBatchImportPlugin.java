// Stand-in for the host platform: a treasury import plug-in: the host checks each row (beforeImportOp; a row with an error is not
// stored), stores the good rows, then hands every row's {id, success} to afterImportOp.
package kd.tmc.fbp.opplugin.sysimport;

import java.util.List;
import java.util.Map;

public abstract class AbstractTmcBatchImportPlugin {
    public String getDefaultImportType() {
        return "new";
    }

    protected void beforeImportOp(Map<String, Object> rowData, Map<String, Object> option) {
    }

    protected void afterImportOp(List<Map<String, Object>> data) {
    }

    protected void addErrMessage(String message) {
        throw new UnsupportedOperationException("import path: issue 4");
    }
}
