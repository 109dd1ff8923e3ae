// Stand-in for the host platform's form data model (concrete here): holds the form's data entity,
// converts values on setValue and fires propertyChanged and the entry row events on the view's
// plug-ins unless inside beginInit/endInit.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initDepth;
    /** The header fields and entries ("单据体" + entry) changed, for getChangeDesc. */
    private final LinkedHashSet<String> changes = new LinkedHashSet<>();
    private static final String ENTRY = "单据体";

    public AbstractFormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    /**
     * New data: platform defaults (billstatus/status "A", main org = current org, creator = current
     * user, createtime = now), the metadata's "defaults" and default rows.
     */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        currentRows.clear();
        changes.clear();
        setStatusA();
        for (String org : new String[] {"org", "createorg"}) {
            DynamicProperty p = type.findProperty(org);
            if (p instanceof BasedataProp && "bos_org".equals(((BasedataProp) p).getBaseEntityId())) {
                dataEntity.set(org, Store.get().load("bos_org", RequestContext.get().getOrgId()));
            }
        }
        DynamicProperty creator = type.findProperty("creator");
        if (creator instanceof BasedataProp && "bos_user".equals(((BasedataProp) creator).getBaseEntityId())) {
            dataEntity.set("creator", Store.get().load("bos_user", RequestContext.get().getCurrUserId()));
        }
        if (type.findProperty("createtime") != null && "date".equals(type.findProperty("createtime").getKind())) {
            dataEntity.set("createtime", new java.util.Date());
        }
        FormMeta.get(type.getName()).applyDefaults(dataEntity);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (int i = 0; i < ((EntryProp) p).getDefaultRows(); i++) {
                    dataEntity.getDynamicObjectCollection(p.getName()).addNew();
                }
            }
        }
        dataChanged = false;
    }

    /** Loads the stored row; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject row = Store.get().load(type.getName(), pk);
        if (row == null) {
            return false;
        }
        dataEntity = row;
        currentRows.clear();
        changes.clear();
        dataChanged = false;
        return true;
    }

    /** New data copied from a stored row: ids cleared, billstatus/status back to "A"; false when there is none. */
    public boolean copy(Object pk) {
        if (!load(pk)) {
            return false;
        }
        clearIds(dataEntity);
        setStatusA();
        return true;
    }

    /** billstatus/status "A" on the data: new (or copied) data starts saved-not-submitted. */
    private void setStatusA() {
        for (String status : new String[] {"billstatus", "status"}) {
            if (type.findProperty(status) != null) {
                dataEntity.set(status, "A");
            }
        }
    }

    private static void clearIds(DynamicObject row) {
        row.set("id", 0L);
        for (DynamicProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject r : row.getDynamicObjectCollection(p.getName())) {
                    clearIds(r);
                }
            }
        }
    }

    private DynamicProperty field(String name) {
        DynamicProperty p = type.findProperty(name);
        if (p == null) {
            EntryProp entry = type.findEntryOf(name);
            p = entry == null ? null : entry.getDynamicCollectionItemPropertyType().findProperty(name);
        }
        int dot = name.indexOf('.');
        if (p == null && dot > 0 && type.findEntry(name.substring(0, dot)) != null) {
            // "entry.field": a field of that entry's rows
            p = type.findEntry(name.substring(0, dot)).getDynamicCollectionItemPropertyType().findProperty(name.substring(dot + 1));
        }
        if (p == null) {
            throw new IllegalArgumentException("No field " + name + " on " + type.getName());
        }
        return p;
    }

    private DynamicObject holder(DynamicProperty p, int row) {
        if (p.getParent() == type) {
            return dataEntity;
        }
        String entryName = p.getParent().getName();
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int index = row < 0 ? getEntryCurrentRowIndex(entryName) : row;
        if (index < 0 || index >= rows.size()) {
            throw new IndexOutOfBoundsException(entryName + " has no row " + index);
        }
        return rows.get(index);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicProperty p = field(name);
        return holder(p, row).get(p.getName());
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicProperty p = field(name);
        DynamicObject target = holder(p, row);
        Object newValue = convert(p, value, target);
        Object oldValue = target.get(name);
        if (Store.same(oldValue, newValue) && !(newValue instanceof DynamicObjectCollection)) {
            return;
        }
        target.set(name, newValue);
        if (initDepth == 0) {
            dataChanged = true;
            int rowIndex = target == dataEntity ? 0 : getEntryEntity(p.getParent().getName()).indexOf(target);
            changes.add(target == dataEntity ? name : ENTRY + p.getParent().getName());
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(rowIndex, target, oldValue, newValue)}));
        }
    }

    private static Object convert(DynamicProperty p, Object value, DynamicObject target) {
        if (!(p instanceof BasedataProp)) {
            return p.convert(value instanceof CharSequence && !(value instanceof String) ? value.toString() : value);
        }
        String ref = ((BasedataProp) p).getBaseEntityId();
        if ("mulbasedata".equals(p.getKind())) {
            DynamicObjectType rowType = ((BasedataProp) p).getItemType();
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, target);
            Collection<?> items = value == null ? java.util.Collections.emptyList()
                    : value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value);
            for (Object item : items) {
                DynamicObject refRow = item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == rowType
                        ? ((DynamicObject) item).getDynamicObject("fbasedataid") : toRef(ref, item);
                if (refRow != null) {
                    rows.addNew().set("fbasedataid", refRow);
                }
            }
            return rows;
        }
        return toRef(ref, value);
    }

    private static DynamicObject toRef(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof String && !((String) value).trim().matches("-?\\d*")) {
            // a text key (an entity object's number) names the row by its number
            List<DynamicObject> rows = Store.get().find(entity, new QFilter[] {new QFilter("number", "=", value)});
            return rows.isEmpty() ? null : rows.get(0);
        }
        return Store.get().load(entity, value);
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType type, Object pk) {
        return Store.get().load(type.getName(), pk);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // This stub ignores includeEntry and returns the same entity either way, with whatever
        // entry rows it holds. The platform's model uses the flag to decide whether entry rows are
        // loaded into the returned entity.
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        DynamicProperty p = type.findProperty(name);
        if (p == null) {
            p = type.findEntry(name);
        }
        return p != null ? p : field(name);
    }

    private EntryProp entry(String entryName) {
        EntryProp e = type.findEntry(entryName);
        if (e == null) {
            throw new IllegalArgumentException("No entry " + entryName + " on " + type.getName());
        }
        return e;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        EntryProp e = entry(entryName);
        if (e.getParent() == type) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }
        String parentName = e.getParent().getName();
        DynamicObjectCollection parentRows = getEntryEntity(parentName);
        int index = getEntryCurrentRowIndex(parentName);
        return index < 0 ? new DynamicObjectCollection(e.getDynamicCollectionItemPropertyType(), null)
                : parentRows.get(index).getDynamicObjectCollection(entryName);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int row) {
        return getEntryEntity(entryName).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        int size = getEntryEntity(entryName).size();
        Integer index = currentRows.get(entryName);
        if (index == null || index >= size) {
            return size > 0 ? 0 : -1;
        }
        return index;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return insertEntryRow(entryName, getEntryEntity(entryName).size());
    }

    @Override
    public int insertEntryRow(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        currentRows.put(entryName, row);
        if (initDepth == 0) {
            dataChanged = true;
            changes.add(ENTRY + entryName);
            view.fireAfterAddRow(new AfterAddRowEventArgs(entry(entryName), new RowDataEntity[] {new RowDataEntity(row, rows.get(row))}));
        }
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryName);
        }
        return rows;
    }

    /** New entry rows filled from the setter's rows (values set as setValue sets them). */
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryName);
            for (int f = 0; f < setter.getFields().length; f++) {
                setValue(setter.getFields()[f], setter.getRows().get(i)[f], rows[i]);
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rows) {
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(this, entry(entryName), rows);
        view.fireBeforeDeleteRow(args);
        if (args.isCancel()) {
            return;
        }
        DynamicObjectCollection entries = getEntryEntity(entryName);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entries.remove(sorted[i]);
        }
        dataChanged = true;
        view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(this, entry(entryName), rows));
        changes.add(ENTRY + entryName);
    }

    @Override
    public void deleteEntryRow(String entryName, int row) {
        deleteEntryRows(entryName, new int[] {row});
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.remove(entryName);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            changes.clear();
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setItemValueByID(String name, Object id) {
        setValue(name, id);
    }

    @Override
    public void setItemValueByID(String name, Object id, int row) {
        setValue(name, id, row);
    }

    @Override
    public String getChangeDesc() {
        return String.join(", ", changes);
    }
}
