// Stand-in for the host platform's ListDataProvider: reads one page of a list's rows (the stored
// rows of the list's entity that match its filters) from the in-memory store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    /** Rows start .. start + limit - 1 (limit <= 0: all from start). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        List<DynamicObject> found = Store.get().find(entityId, filters.toArray(new QFilter[0]));
        for (int i = start; i < found.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(found.get(i));
        }
        return rows;
    }
}
