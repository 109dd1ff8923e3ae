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

    private String listFields;

    /**
     * The list's columns as the metadata's "listFields" names them; a list showing entry fields
     * ("entry.field") has one row per entry row. None: the stored rows themselves.
     */
    public void setListFields(String listFields) {
        this.listFields = listFields;
    }

    /** Rows start .. start + limit - 1 (limit <= 0: all from start). */
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] where = filters.toArray(new QFilter[0]);
        List<DynamicObject> found;
        DynamicObjectCollection rows;
        if (listFields == null) {
            found = Store.get().find(entityId, where);
            rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        } else {
            DynamicObjectCollection queried = Store.get().query(entityId, "id," + listFields, where, null, -1);
            found = queried;
            rows = new DynamicObjectCollection(queried.getDynamicObjectType(), null);
        }
        for (int i = start; i < found.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(found.get(i));
        }
        return rows;
    }
}
