// Stand-in for the host platform's ORM: ids for new rows come from the in-memory store's counter.
package kd.bos.orm;

import kd.bos.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().nextId();
        }
        return ids;
    }
}
