// Stand-in for the host platform: flat queries over the in-memory store (see kdhost.Query).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kdhost.Query;
import kdhost.Rows;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Query.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject o : Query.query(entityName, selectFields, filters, orderBys, -1)) {
            Map<String, Object> row = new LinkedHashMap<>();
            o.getValues().forEach((k, v) -> row.put(k.toLowerCase(), v));
            rows.add(row);
        }
        return new Rows(rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Query.exists(entityName, filters);
    }
}
