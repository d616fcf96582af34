// Stand-in for the host platform: opens a bill by its id, with custom parameters.
package kd.bos.bill;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
