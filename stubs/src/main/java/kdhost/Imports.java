// Stand-in for the host platform: the import path. The plug-in bound to import.<entity> gets each row
// as the importer hands it (a base-data field as a JSONObject of the values given for it, other values
// as given, dates as text) in beforeImportOp; a row it adds errors to is not stored and its errors are
// shown. A good row is stored as a new object of the entity: a base-data field declared
// import.<entity>.<field>=<base entity>.<key> holds a reference to the stored object of that entity whose
// <key> equals the JSONObject's <key> (none found: empty); other fields hold the row's value, converted
// where the schema declares a type. Then afterImportOp gets {id, success} for every row.
package kdhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcBatchImportPlugin;

public final class Imports {
    private Imports() {
    }

    @SuppressWarnings("unchecked")
    public static void run(String entity, List<Object> rows) {
        String bound = Settings.get("import." + entity);
        if (bound == null) {
            throw new IllegalArgumentException("no import plug-in bound to import." + entity);
        }
        AbstractTmcBatchImportPlugin plugin = Settings.instantiate(bound);
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("importtype", plugin.getDefaultImportType());
        List<Map<String, Object>> results = new ArrayList<>();
        for (int n = 1; n <= rows.size(); n++) {
            Map<String, Object> row = new LinkedHashMap<>();
            ((Map<String, Object>) rows.get(n - 1)).forEach((k, v) -> row.put(k, v instanceof Map ? new JSONObject((Map<String, Object>) v) : v));
            List<String> errors = plugin.checkRow(row, option);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", null);
            result.put("success", errors.isEmpty());
            if (errors.isEmpty()) {
                DynamicObject o = Schema.newObject(entity);
                row.forEach((k, v) -> o.set(k, stored(entity, k, v)));
                Store.save(new DynamicObject[]{o});
                result.put("id", o.getPkValue());
                Host.show("import " + entity + " row " + n + ": stored as id " + o.getPkValue());
            } else {
                Host.show("import " + entity + " row " + n + " not stored: " + String.join(" ", errors));
            }
            results.add(result);
        }
        plugin.rowsStored(results);
    }

    private static Object stored(String entity, String field, Object v) {
        String declared = Settings.get("import." + entity + "." + field);
        if (declared == null || !(v instanceof JSONObject)) {
            return v;
        }
        String base = declared.substring(0, declared.lastIndexOf('.'));
        String key = declared.substring(declared.lastIndexOf('.') + 1);
        Object given = ((JSONObject) v).get(key);
        DynamicObject[] found = given == null ? new DynamicObject[0] : Query.load(base, new QFilter[]{new QFilter(key, "=", given)});
        if (found.length == 0) {
            return null;
        }
        DynamicObject ref = Schema.newObject(base);
        ref.set("id", found[0].getPkValue());
        return ref;
    }
}
