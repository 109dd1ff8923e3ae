// Stand-in for the host platform's SaveServiceHelper: stores rows in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.get().save(dataEntities);
    }

    /** Stores the rows directly, as they are. */
    public static void update(DynamicObject[] dataEntities) {
        Store.get().save(dataEntities);
    }
}
