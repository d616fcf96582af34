// Stand-in for the host platform: the type of an entity (no parent) or of an entry (with a parent);
// its properties are the declared ones plus every name set on its objects.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
        properties.put("id", new DynamicSimpleProperty("id", Long.class, null));
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    /** The path from the entity: "entity" or "entity.entry.subentry". */
    public String getPath() {
        return parent == null ? name : parent.getPath() + "." + name;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    public synchronized DynamicObjectType getEntryType(String key) {
        return entryTypes.computeIfAbsent(key, k -> kdhost.Schema.declare(new DynamicObjectType(k, this)));
    }
}
