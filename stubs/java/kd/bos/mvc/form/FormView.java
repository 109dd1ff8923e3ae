// Stand-in for the host platform's form view: runs a form's plug-ins as the platform does (open,
// model events, operations, toolbar items, F7 lookups, child forms and close callbacks) and records
// what they show (messages, visibility, enabled state, shown forms). The driver methods used by
// tests and the example are at the end (see README).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private static final AtomicLong PAGES = new AtomicLong();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.list.", "kd.bos.form.cardentry."};

    protected final FormMeta meta;
    protected final FormShowParameter parameter;
    private final FormView parent;
    private final String pageId;
    private final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> runtimeControls = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private Object returnData;
    private boolean closed;
    private String cancelMessage;
    private String title;
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private final Map<String, String> fieldTips = new HashMap<>();
    private OperationStatus viewStatus;
    private FormOperate lastOperate;
    private final IClientViewProxy clientProxy = new IClientViewProxy() {
        @Override
        public void setEntryProperty(String key, String property, Object value) {
            clientActions.add(new Object[] {"setEntryProperty", key, property, value});
        }

        @Override
        public void addAction(String action, Object params) {
            clientActions.add(new Object[] {action, params});
        }
    };

    public FormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : "page" + PAGES.incrementAndGet();
        this.model = new AbstractFormDataModel(meta.getEntityType(), this);
    }

    protected List<String> pluginClasses() {
        return meta.getPlugins();
    }

    /** Opens the form as the platform does; false when a plug-in cancelled preOpenForm. */
    public boolean open() {
        for (String className : pluginClasses()) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            cancelMessage = pre.getCancelMessage();
            return false;
        }
        SessionManager.getCurrent().register(pageId, this);
        for (AbstractFormPlugin p : plugins) {
            p.setView(this);
        }
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        loadData();
        bindData();
        return true;
    }

    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !"0".equals(pk.toString()) && parameter.getStatus() != OperationStatus.ADDNEW) {
            if (!model.load(pk)) {
                throw new IllegalArgumentException("No " + meta.getEntityNumber() + " with id " + pk);
            }
            fireAfterLoadData();
        } else {
            createNewData();
        }
    }

    private void fireAfterLoadData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.afterLoadData(e);
        }
    }

    private void createNewData() {
        model.createNewData();
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.afterCreateNewData(e);
        }
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    public void fireBeforeDeleteRow(BeforeDeleteRowEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.beforeDeleteRow(args);
        }
    }

    public void fireAfterAddRow(AfterAddRowEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.afterAddRow(args);
        }
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta.getEntityNumber();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        String type = meta.getControlType(key);
        if (type == null) {
            MainEntityType entityType = meta.getEntityType();
            EntryProp entry = entityType.findEntry(key);
            DynamicProperty field = entityType.findProperty(key);
            if (field == null && entityType.findEntryOf(key) != null) {
                field = entityType.findEntryOf(key).getDynamicCollectionItemPropertyType().findProperty(key);
            }
            if (entry != null) {
                type = entry.isTree() ? "TreeEntryGrid" : "EntryGrid";
            } else if (field instanceof BasedataProp) {
                type = "BasedataEdit";
            } else if (field != null) {
                type = "FieldEdit";
            } else if (hasRuntimeControl(key)) {
                type = "Control";
            } else {
                return null;
            }
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Control();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        String opType = meta.getOperationType(operationKey);
        FormOperate operate = "submit".equals(opType) ? new Submit(operationKey, opType, this) : new AbstractOperate(operationKey, opType, this);
        lastOperate = operate;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            return result;
        }
        doOperation(operate.getType(), result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The work of an operation type on the form's data. */
    protected void doOperation(String type, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        switch (type) {
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                setStatus(data, type);
                // fall through: the status change is stored
            case "save":
                Store.get().save(new DynamicObject[] {data});
                for (Control c : controls.values()) {
                    if (c instanceof AttachmentPanel) {
                        Store.get().attachments(meta.getEntityNumber(), data.getPkValue(), c.getKey()).addAll(((AttachmentPanel) c).getPending());
                        ((AttachmentPanel) c).getPending().clear();
                    }
                }
                model.setDataChanged(false);
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "delete":
                Store.get().delete(meta.getEntityNumber(), data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "refresh":
                if (model.load(data.getPkValue())) {
                    fireAfterLoadData();
                    bindData();
                }
                break;
            case "new":
                createNewData();
                bindData();
                break;
            case "close":
                close();
                break;
            default:
                // "deleteentry:<entry>" deletes the entry's current row
                if (type.startsWith("deleteentry:")) {
                    String entry = type.substring("deleteentry:".length());
                    if (model.getEntryCurrentRowIndex(entry) >= 0) {
                        model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                    }
                }
                break;
        }
        result.setSuccess(true);
    }

    /** Sets the bill (or base data) status an operation type leads to: submit B, audit C, unsubmit/unaudit A. */
    protected void setStatus(DynamicObject row, String type) {
        String field = meta.getEntityType().findProperty("billstatus") != null ? "billstatus" : "status";
        row.set(field, "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A");
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        FormView child = Host.show(parameter, this);
        if (child != null) {
            shownForms.add(child);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(beforeClosed);
        }
        if (beforeClosed.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(pageId);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (AbstractFormPlugin p : parent.plugins) {
                if (p == callBack.getPlugin() || p.getClass().getName().equals(callBack.getPlugin())) {
                    p.closedCallBack(event);
                }
            }
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setStatus(OperationStatus status) {
        viewStatus = status;
    }

    /** Shows the errors of an operation (each error's message is recorded). */
    @Override
    public void showOperationResult(OperationResult result) {
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            messages.add(error.getMessage());
        }
    }

    /** Shows a tip at a field; a success tip clears the field's tip. */
    @Override
    public void showFieldTip(FieldTip tip) {
        if (tip.isSuccess()) {
            fieldTips.remove(tip.getFieldKey());
        } else {
            fieldTips.put(tip.getFieldKey(), tip.getTip());
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.toString();
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? (T) clientProxy : null;
    }

    public void addRuntimeControls(String containerKey, List<Map<String, Object>> items) {
        runtimeControls.computeIfAbsent(containerKey, k -> new ArrayList<>()).addAll(items);
    }

    private boolean hasRuntimeControl(String key) {
        for (List<Map<String, Object>> items : runtimeControls.values()) {
            for (Map<String, Object> item : items) {
                if (contains(item, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static boolean contains(Map<String, Object> item, String key) {
        if (key.equals(item.get("key"))) {
            return true;
        }
        Object children = item.get("items");
        if (children instanceof List) {
            for (Object child : (List<Object>) children) {
                if (contains((Map<String, Object>) child, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- driver (tests, example) ----

    /** Clicks a button: its click listeners, then its operation when the metadata declares one. */
    public void click(String key) {
        Control control = getControl(key);
        if (control != null) {
            BeforeClickEvent before = new BeforeClickEvent(control);
            for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                l.beforeClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                l.click(new EventObject(control));
            }
        }
        String op = meta.getItemOperation(key);
        if (meta.hasOperation(op)) {
            invokeOperation(op);
        }
    }

    /** Clicks a toolbar item: beforeItemClick (a cancel stops), itemClick, then its operation. */
    public void clickItem(String itemKey) {
        String op = meta.getItemOperation(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, op);
        for (AbstractFormPlugin p : plugins) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey, op);
        for (AbstractFormPlugin p : plugins) {
            p.itemClick(click);
        }
        if (meta.hasOperation(op)) {
            invokeOperation(op);
        }
    }

    /** Opens the lookup of a basedata field (row -1: header or current row); null when cancelled. */
    public ListShowParameter openF7(String field, int row) {
        BasedataEdit edit = getControl(field);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setLookUp(true);
        lookup.setBillFormId(((BasedataProp) model.getProperty(field)).getBaseEntityId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, lookup, row);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(event);
        }
        return event.isCancel() ? null : (ListShowParameter) event.getFormShowParameter();
    }

    /** The ids the lookup of a field offers: the store's rows matching the lookup's filters. */
    public List<Object> f7Choices(String field, int row) {
        ListShowParameter lookup = openF7(field, row);
        List<Object> ids = new ArrayList<>();
        if (lookup != null) {
            for (DynamicObject o : Store.get().find(lookup.getBillFormId(),
                    lookup.getListFilterParameter().all().toArray(new QFilter[0]))) {
                ids.add(o.getPkValue());
            }
        }
        return ids;
    }

    /** Picks a row in a field's lookup: sets the value as the platform does, then afterF7Select. */
    public void pickF7(String field, int row, Object id) {
        model.setValue(field, id, row);
        BasedataEdit edit = getControl(field);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(new AfterF7SelectEvent(edit));
        }
    }

    /** Opens the detail of a basedata field's value: beforeF7ViewDetail, then (uncancelled) the row in VIEW. */
    public void viewF7Detail(String field, int row) {
        BasedataEdit edit = getControl(field);
        DynamicObject value = (DynamicObject) model.getValue(field, row);
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(edit, value == null ? null : value.getPkValue());
        for (BeforeF7ViewDetailListener l : new ArrayList<>(edit.getBeforeF7ViewDetailListeners())) {
            l.beforeF7ViewDetail(event);
        }
        if (!event.isCancel() && value != null) {
            BillShowParameter detail = new BillShowParameter();
            detail.setFormId(((BasedataProp) model.getProperty(field)).getBaseEntityId());
            detail.setPkId(value.getPkValue());
            detail.setStatus(OperationStatus.VIEW);
            showForm(detail);
        }
    }

    /** Clicks the link of a field in a row of an entry grid (hyperLinkClick on the grid's listeners). */
    public void clickHyperLink(String gridKey, String fieldName, int row) {
        EntryGrid grid = getControl(gridKey);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row));
        }
    }

    /** The error tips shown at fields, by field (success tips removed them). */
    public Map<String, String> getFieldTips() {
        return fieldTips;
    }

    /** The status a plug-in set on the view (null when none did). */
    public OperationStatus getStatus() {
        return viewStatus;
    }

    /** The operation last invoked on this view (a Submit for submit). */
    public FormOperate getLastOperate() {
        return lastOperate;
    }

    /** A client-side control raises an event (customEvent on every plug-in). */
    public void raiseCustomEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        for (AbstractFormPlugin p : plugins) {
            p.customEvent(args);
        }
    }

    /** Uploads files (maps with uid, name, url) to an attachment panel. */
    public void upload(String panelKey, List<Map<String, Object>> files) {
        ((AttachmentPanel) getControl(panelKey)).upload(files);
    }

    /** Removes an uploaded file from an attachment panel. */
    public void removeAttachment(String panelKey, Map<String, Object> file) {
        ((AttachmentPanel) getControl(panelKey)).remove(file);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** Client commands sent through IClientViewProxy: {"setEntryProperty", key, property, value} or {action, params}. */
    public List<Object[]> getClientActions() {
        return clientActions;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** Visibility of a control in one entry row (card entry children). */
    public boolean isVisible(String key, int row) {
        return visible.getOrDefault(key + "#" + row, isVisible(key));
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public List<Map<String, Object>> getRuntimeControls(String containerKey) {
        return runtimeControls.getOrDefault(containerKey, new ArrayList<>());
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public String getTitle() {
        return title;
    }

    public String getFormId() {
        return meta.getNumber();
    }
}
