// Stand-in for the host platform's ORM: counts over the in-memory store.
package kd.bos.orm;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The number of the entity's rows that match all filters. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.get().find(entityName, filters).size();
    }
}
