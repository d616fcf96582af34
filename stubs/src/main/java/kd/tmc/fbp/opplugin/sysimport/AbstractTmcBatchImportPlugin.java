// Stand-in for the host platform: a treasury import plug-in: the host checks each row (beforeImportOp; a row with an error is not
// stored), stores the good rows, then hands every row's {id, success} to afterImportOp (see kdhost.Imports).
package kd.tmc.fbp.opplugin.sysimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractTmcBatchImportPlugin {
    private final List<String> errors = new ArrayList<>();

    public String getDefaultImportType() {
        return "new";
    }

    protected void beforeImportOp(Map<String, Object> rowData, Map<String, Object> option) {
    }

    protected void afterImportOp(List<Map<String, Object>> data) {
    }

    protected void addErrMessage(String message) {
        errors.add(message);
    }

    /** For the host: checks one row and gives back the errors it got (none: the row may be stored). */
    public final List<String> checkRow(Map<String, Object> rowData, Map<String, Object> option) {
        errors.clear();
        beforeImportOp(rowData, option);
        return new ArrayList<>(errors);
    }

    /** For the host: hands the stored rows' results on once the rows are stored. */
    public final void rowsStored(List<Map<String, Object>> data) {
        afterImportOp(data);
    }
}
