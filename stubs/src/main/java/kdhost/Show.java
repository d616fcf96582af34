// Stand-in for the host platform: how the runner prints data objects: values in order, a reference to
// another entity's object as @entity:id, entry rows in brackets.
package kdhost;

import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Show {
    private Show() {
    }

    public static String describe(Object v) {
        if (v instanceof DynamicObject && Store.isEntity(v) && ((DynamicObject) v).getPkValue() != null) {
            DynamicObject o = (DynamicObject) v;
            return "@" + o.getDataEntityType().getName() + ":" + o.getPkValue();
        }
        return values(v);
    }

    /** An object with all its values (its references shown as @entity:id). */
    public static String values(Object v) {
        if (v instanceof DynamicObject) {
            StringJoiner j = new StringJoiner(", ", "{", "}");
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                j.add(e.getKey() + "=" + describe(e.getValue()));
            }
            return j.toString();
        }
        if (v instanceof DynamicObjectCollection) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            ((DynamicObjectCollection) v).forEach(r -> j.add(values(r)));
            return j.toString();
        }
        if (v instanceof Date) {
            return Values.format((Date) v);
        }
        return Values.toText(v);
    }
}
