// Stand-in for the host platform's ORM: new entity rows, ids from the store's id counter and
// counts over the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public long genLongId(String entityName) {
        return Store.get().nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().nextId();
        }
        return ids;
    }

    /** The rows of a data set not read yet, as plain (query) rows. */
    public kd.bos.dataentity.entity.DynamicObjectCollection toPlainDynamicObjectCollection(kd.bos.algo.DataSet dataSet) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
        for (kd.bos.algo.Row row : dataSet) {
            rows.add(row.toDynamicObject());
        }
        return rows;
    }

    /** The number of the entity's rows that match all filters. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.get().find(entityName, filters).size();
    }
}
