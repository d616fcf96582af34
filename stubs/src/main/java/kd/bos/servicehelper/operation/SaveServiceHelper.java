// Stand-in for the host platform: stores objects in the in-memory store (new objects and rows get ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }

    public static Object[] update(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }
}
