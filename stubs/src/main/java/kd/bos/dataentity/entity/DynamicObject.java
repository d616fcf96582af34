// Stand-in for the host platform: an open data object of an entity or entry type. Getters convert what
// is stored; where the type declares a property, set converts to its type and an unset value reads as
// its default. Property 0 is the primary key "id".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kdhost.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The stored values by property name, for the host. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        Object v = values.get(name);
        if (v == null && type.getProperties().get(name) instanceof DynamicSimpleProperty) {
            return ((DynamicSimpleProperty) type.getProperties().get(name)).getDefaultValue();
        }
        return v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperties().get(name);
        // Here a name the type does not declare is added as an untyped property. The platform's
        // DynamicObject rejects an unknown property instead.
        if (p == null) {
            type.addProperty(new DynamicSimpleProperty(name, Object.class, null));
        } else if (p instanceof DynamicSimpleProperty) {
            value = Values.convert(value, ((DynamicSimpleProperty) p).getPropertyType());
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        return Values.toText(get(name));
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public long getLong(int index) {
        return getLong(type.getProperties().keySet().toArray(new String[0])[index]);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            v = new DynamicObjectCollection(type.getEntryType(name));
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return kdhost.Show.describe(this);
    }
}
