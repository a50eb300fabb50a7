package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

/**
 * Stand-in for the platform's save service: writes objects into the store.
 */
public class SaveServiceHelper {

    /** Saves each object; objects and entry rows without an id get a new one. Returns the objects. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.put(object);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
