// Stand-in for the host platform: one type per entity, and the field types the modules declare
// (schema.<entity>[.<entry>...].<field> = boolean | decimal | long | text | date).
package kdhost;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public final class Schema {
    private static final Map<String, DynamicObjectType> ENTITIES = new ConcurrentHashMap<>();

    private Schema() {
    }

    public static DynamicObjectType entity(String name) {
        return ENTITIES.computeIfAbsent(name, n -> declare(new DynamicObjectType(n, null)));
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(entity(entity));
    }

    public static DynamicObjectType declare(DynamicObjectType type) {
        String prefix = "schema." + type.getPath() + ".";
        for (Map.Entry<String, String> e : Settings.all().entrySet()) {
            String field = e.getKey().startsWith(prefix) ? e.getKey().substring(prefix.length()) : "";
            if (!field.isEmpty() && !field.contains(".")) {
                type.addProperty(property(field, e.getValue()));
            }
        }
        return type;
    }

    private static DynamicSimpleProperty property(String field, String kind) {
        switch (kind) {
            case "boolean":
                return new DynamicSimpleProperty(field, Boolean.class, Boolean.FALSE);
            case "decimal":
                return new DynamicSimpleProperty(field, BigDecimal.class, BigDecimal.ZERO);
            case "long":
                return new DynamicSimpleProperty(field, Long.class, 0L);
            case "date":
                return new DynamicSimpleProperty(field, Date.class, null);
            default:
                return new DynamicSimpleProperty(field, String.class, null);
        }
    }
}
