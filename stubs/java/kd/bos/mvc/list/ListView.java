// Stand-in for the host platform's list view (bos_list over a bill or base data entity): runs the
// entity's list plug-ins, shows the stored rows that match the list's filters and the common
// filters' defaults (the org filter defaults to the current org), and keeps the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private final Map<String, FilterColumn> filterColumns = new LinkedHashMap<>();
    private final List<Object> rowPks = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private Object currentRow;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(FormMeta.get(parameter.getBillFormId()), parameter, parent);
    }

    @Override
    protected List<String> pluginClasses() {
        return meta.getListPlugins();
    }

    @Override
    protected void loadData() {
        DynamicProperty org = meta.getEntityType().findProperty("org");
        if (org instanceof BasedataProp && "bos_org".equals(((BasedataProp) org).getBaseEntityId())) {
            DynamicObject current = Store.get().load("bos_org", RequestContext.get().getOrgId());
            filterColumns.put("org.name", new FilterColumn("org.name", current == null ? null : current.getString("name")));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        }
        EventObject created = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.afterCreateNewData(created);
        }
    }

    @Override
    protected void bindData() {
        super.bindData();
        refresh();
    }

    /** Reloads the rows that match the list's filters. */
    public void refresh() {
        rowPks.clear();
        for (DynamicObject row : getData()) {
            rowPks.add(row.getPkValue());
        }
        selected.retainAll(rowPks);
    }

    /** The list's filters: the show parameter's, the common filters' defaults and the plug-ins' setFilter. */
    private List<QFilter> filters() {
        List<QFilter> filters = ((ListShowParameter) parameter).getListFilterParameter().all();
        for (FilterColumn column : filterColumns.values()) {
            if (column.getDefaultValue() != null) {
                filters.add(new QFilter(column.getFieldName(), "=", column.getDefaultValue()));
            }
        }
        clientFilters = new ArrayList<>(filters);
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(setFilter);
            }
        }
        return filters;
    }

    /** The list's rows as its data provider reads them (a list plug-in may put in its own provider). */
    public DynamicObjectCollection getData() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(meta.getEntityNumber());
        provider.setListFields(meta.getString("listFields"));
        provider.setQFilters(filters());
        return provider.getData(0, 0);
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.createControl(key);
    }

    @Override
    protected void doOperation(String type, OperationResult result) {
        for (Object pk : selected) {
            DynamicObject row = Store.get().load(meta.getEntityNumber(), pk);
            if ("delete".equals(type)) {
                Store.get().delete(meta.getEntityNumber(), pk);
            } else if (Arrays.asList("submit", "audit", "unsubmit", "unaudit").contains(type)) {
                setStatus(row, type);
                Store.get().save(new DynamicObject[] {row});
            } else {
                continue;
            }
            result.getSuccessPkIds().add(pk);
        }
        if ("refresh".equals(type) || "delete".equals(type)) {
            refresh();
        }
        result.setSuccess(true);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selected) {
            rows.add(row(pk));
        }
        return rows;
    }

    private ListSelectedRow row(Object pk) {
        // A row whose record is gone (deleted meanwhile) has no bill number.
        DynamicObject data = meta.getEntityType().findProperty("billno") != null
                ? Store.get().load(meta.getEntityNumber(), pk) : null;
        return new ListSelectedRow(pk, data == null ? null : data.getString("billno"), selectedEntries.get(pk));
    }

    /** The row the user last clicked. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow == null ? null : row(currentRow);
    }

    // ---- driver ----

    public void selectRows(Object... pks) {
        selected.clear();
        selected.addAll(Arrays.asList(pks));
    }

    /** Makes a row the current one, as clicking it does; the checked rows stay as they are. */
    public void focusRow(Object pk) {
        currentRow = pk;
    }

    private final Map<Object, Object> selectedEntries = new java.util.HashMap<>();

    /** Selects one entry row of a row (a list that shows entry rows). */
    public void selectEntryRow(Object pk, Object entryPk) {
        selectRows(pk);
        selectedEntries.put(pk, entryPk);
    }

    /** Clicks the link of a field in the row of this pk (billListHyperLinkClick on the plug-ins). */
    public void clickHyperLink(String fieldName, Object pk) {
        currentRow = pk;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, rowPks.indexOf(pk)));
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
    }

    public List<Object> getRowPks() {
        return rowPks;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return filterColumns.get(fieldName);
    }

    private List<QFilter> clientFilters = new ArrayList<>();

    /** The filters of the last query before the plug-ins' setFilter (the client's query filters). */
    public List<QFilter> getClientQueryFilters() {
        return clientFilters;
    }

    /** The list's own listeners (filter panel, grid) are always in place here: nothing to register. */
    public void registerListener() {
    }

    /**
     * The filter panel's search: each row {FieldName:[f], Value:[v], Compare:[...]} sets the common
     * filter f to v (an id path "x.id" takes the value as a long id), then the rows are read again.
     */
    public void commonSearch(List<Map<String, List<Object>>> commonFilters) {
        for (Map<String, List<Object>> row : commonFilters) {
            String field = (String) row.get("FieldName").get(0);
            Object value = row.get("Value").isEmpty() ? null : row.get("Value").get(0);
            if (field.endsWith(".id") && value instanceof String && ((String) value).matches("\\d+")) {
                value = Long.parseLong((String) value);
            }
            filterColumns.computeIfAbsent(field, f -> new FilterColumn(f, null)).setDefaultValue(value);
        }
        refresh();
    }

    /** Driver: the user searches the list with one common filter value. */
    public void search(String fieldName, Object value) {
        Map<String, List<Object>> row = new LinkedHashMap<>();
        row.put("FieldName", new ArrayList<>(Arrays.asList(fieldName)));
        row.put("Value", new ArrayList<>(Arrays.asList(value)));
        row.put("Compare", new ArrayList<>(Arrays.asList("")));
        commonSearch(new ArrayList<>(Arrays.asList(row)));
    }
}
