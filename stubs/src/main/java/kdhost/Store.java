// Stand-in for the host platform: the in-memory data store, one table per entity key. Saving gives new
// objects and entry rows a Long id; loading returns copies, in which a property that holds another
// entity's object is that object's current stored copy. An entity declared as another's view
// (table.<entity>=<other entity>) keeps its objects in that entity's table.
package kdhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {
    private static final int DEPTH = 4;
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        nextId = 100000L;
    }

    public static boolean isEntity(Object v) {
        return v instanceof DynamicObject && ((DynamicObject) v).getDataEntityType().getParent() == null;
    }

    private static String tableOf(String entity) {
        String shared = Settings.get("table." + entity);
        return shared == null ? entity : shared;
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    public static synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            giveIds(o);
            TABLES.computeIfAbsent(tableOf(o.getDataEntityType().getName()), k -> new LinkedHashMap<>())
                    .put(key(o.getPkValue()), copy(o, DEPTH, false));
        }
        return objects;
    }

    private static void giveIds(DynamicObject o) {
        Object pk = o.getPkValue();
        if (pk == null || Long.valueOf(0).equals(Values.toLong(pk))) {
            o.set("id", ++nextId);
        } else if (pk instanceof Number && ((Number) pk).longValue() > nextId) {
            nextId = ((Number) pk).longValue();
        }
        for (Object v : o.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::giveIds);
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        if (table != null) {
            table.remove(key(pk));
        }
    }

    /** What another stored object of the entity that already has this object's number says, or null. */
    public static synchronized String numberTaken(String entity, DynamicObject o) {
        Object number = o.getValues().get("number");
        Object pk = o.getPkValue() == null ? null : key(o.getPkValue());
        for (DynamicObject other : table(entity)) {
            if (number != null && !"".equals(number) && number.equals(other.getValues().get("number")) && !key(other.getPkValue()).equals(pk)) {
                return "number " + number + " is already used by " + entity + " " + other.getPkValue();
            }
        }
        return null;
    }

    /** What a stored object (or an entry row of it) that refers to this object says, or null. */
    public static synchronized String referrer(String entity, Object pk) {
        for (Map.Entry<String, Map<Object, DynamicObject>> table : TABLES.entrySet()) {
            for (DynamicObject o : table.getValue().values()) {
                if (refersTo(o, entity, key(pk))) {
                    return entity + " " + pk + " is used by " + table.getKey() + " " + o.getPkValue();
                }
            }
        }
        return null;
    }

    private static boolean refersTo(DynamicObject o, String entity, Object pk) {
        for (Object v : o.getValues().values()) {
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).stream().anyMatch(row -> refersTo(row, entity, pk))
                    || isEntity(v) && tableOf(entity).equals(tableOf(((DynamicObject) v).getDataEntityType().getName()))
                    && pk.equals(key(((DynamicObject) v).getPkValue()))) {
                return true;
            }
        }
        return false;
    }

    /** The stored objects of an entity, as stored (callers only read them). */
    public static synchronized List<DynamicObject> table(String entity) {
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** A loaded copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        DynamicObject stored = table == null || pk == null ? null : table.get(key(pk));
        return stored == null ? null : copy(stored, DEPTH, true);
    }

    public static DynamicObject loaded(DynamicObject stored) {
        return copy(stored, DEPTH, true);
    }

    /** The current stored object that a reference names, or the reference itself when none is stored. */
    public static synchronized DynamicObject resolve(DynamicObject ref) {
        Map<Object, DynamicObject> table = TABLES.get(tableOf(ref.getDataEntityType().getName()));
        DynamicObject stored = table == null || ref.getPkValue() == null ? null : table.get(key(ref.getPkValue()));
        return stored == null ? ref : stored;
    }

    private static DynamicObject copy(DynamicObject src, int depth, boolean resolve) {
        DynamicObject to = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    copied.add(copy(row, depth, resolve));
                }
                v = copied;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if (isEntity(ref) && resolve) {
                    ref = resolve(ref);
                }
                v = depth > 0 ? copy(ref, depth - 1, resolve) : ref;
            }
            to.getValues().put(e.getKey(), v);
        }
        return to;
    }
}
