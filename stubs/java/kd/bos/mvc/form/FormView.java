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
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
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
        "kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.list.", "kd.bos.form.cardentry.",
        "kd.bos.filter."};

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
    private FormShowParameter cancelForm;
    private String loading;
    private String title;
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<OperationResult> operationResults = new ArrayList<>();
    private Object copySource;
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
        parameter.setPageId(pageId);
        this.model = new AbstractFormDataModel(meta.getEntityType(), this);
    }

    protected List<String> pluginClasses() {
        return meta.getPlugins();
    }

    /** Opens the form as the platform does; false when a plug-in cancelled preOpenForm. */
    public boolean open() {
        return open(true);
    }

    /** Opens the form; without preOpenForm (past a licence gate) for tests and tries only. */
    public boolean open(boolean preOpen) {
        List<String> classNames = new ArrayList<>(pluginClasses());
        classNames.addAll(parameter.getCustPlugins());
        for (String className : classNames) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : preOpen ? plugins : new ArrayList<AbstractFormPlugin>()) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            cancelMessage = pre.getCancelMessage();
            cancelForm = pre.getCancelFormShowParameter();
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
        if (copySource != null) {
            copyData();
            return;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !"0".equals(pk.toString())) {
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

    private void copyData() {
        if (!model.copy(copySource)) {
            throw new IllegalArgumentException("No " + meta.getEntityNumber() + " with id " + copySource);
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) p).afterCopyData(e);
            }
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

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.afterDeleteRow(args);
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

    /**
     * The duration is ignored here, and the message is only recorded; the platform shows the tip
     * for that many milliseconds.
     */
    @Override
    public void showTipNotification(String message, Integer duration) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    /**
     * The duration is ignored here, and the message is only recorded; the platform shows the
     * success notice for that many milliseconds.
     */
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

    /** The message is recorded; the answer comes from the driver (answerConfirm). */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(message);
        confirms.add(new Confirm(message, null, options, listener, null));
    }

    @Override
    public void showLoading(LocaleString message) {
        loading = message.toString();
    }

    @Override
    public void hideLoading() {
        loading = null;
    }

    @Override
    public void showOperationResult(OperationResult result) {
        operationResults.add(result);
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            messages.add(error.getMessage());
        }
    }

    /**
     * Unlike the platform, this stub runs no validators and no operation service:
     * beforeDoOperation, then the work in doOperation, then afterDoOperation, so no validation
     * error is ever added to the result here.
     */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        invokedOperations.add(operationKey);
        String opType = meta.getOperationType(operationKey);
        FormOperate operate = "submit".equals(opType) ? new Submit(operationKey, opType, this) : new FormOperate(operationKey, opType, this);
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
                runOpPlugins(type, data);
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
            // Any operation type not listed here, except the deleteentry form, still ends with
            // success and changes nothing in this stub; the platform carries out each operation
            // type through its own service.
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

    /** Runs the operation plug-ins the entity's metadata binds to the operation type on the stored data. */
    private void runOpPlugins(String type, DynamicObject data) {
        // Only endOperationTransaction is called on each operation plug-in here; the platform also
        // calls its other hooks, such as onAddValidators and beforeExecuteOperationTransaction,
        // around the transaction.
        for (String className : FormMeta.get(meta.getEntityNumber()).getOpPlugins(type)) {
            try {
                ((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance())
                        .endOperationTransaction(new EndOperationTransactionArgs(new DynamicObject[] {data}));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + className, e);
            }
        }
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

    /**
     * Empty here; on the platform this redraws the whole form on the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * The key is only recorded here; the platform redraws that control on the client.
     */
    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    /**
     * Empty here; on the platform this redraws that row of the control on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /** Sends the view's pending actions to the client: recorded as {"sendFormAction", page id}. */
    @Override
    public void sendFormAction(IFormView view) {
        clientActions.add(new Object[] {"sendFormAction", view == null ? null : view.getPageId()});
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.toString();
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // The metadata is only merged and kept for getControlMetadata in this stub; the platform
        // sends it to the control on the client.
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    /**
     * Any service type other than IClientViewProxy gives null in this stub; the platform's view
     * also supplies other services.
     */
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
        edit.setF7Click(true);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setLookUp(true);
        lookup.setBillFormId(((BasedataProp) model.getProperty(field)).getBaseEntityId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, lookup, row);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(event);
        }
        edit.setF7Click(false);
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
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
        pickF7(field, row, id, null);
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

    /** The operation last invoked on this view (a Submit for submit). */
    public FormOperate getLastOperate() {
        return lastOperate;
    }

    /** One tick of a progress bar (the client polls a started bar). */
    public void tickProgress(String key) {
        ((ProgressBar) getControl(key)).tick();
    }

    /**
     * Picks a bill's entry row in the lookup of a field that selects entry rows: sets the value, then
     * afterF7Select with the picked list row.
     */
    public void pickF7(String field, int row, Object id, Object entryId) {
        model.setValue(field, id, row);
        BasedataEdit edit = getControl(field);
        ListSelectedRow picked = new ListSelectedRow(id, null);
        picked.setEntryPrimaryKeyValue(entryId);
        AfterF7SelectEvent event = new AfterF7SelectEvent(edit, null, picked);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(event);
        }
    }

    /** Makes this (unopened) view a copy of a stored bill: afterCopyData instead of afterCreateNewData. */
    public void setCopySource(Object pk) {
        copySource = pk;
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

    /** The keys redrawn with updateView(key), in order (values set inside beginInit/endInit show only then). */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    public List<String> getMessages() {
        return messages;
    }

    /** The operation results shown with showOperationResult. */
    public List<OperationResult> getOperationResults() {
        return operationResults;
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

    /** The form a cancelled open shows instead. */
    public FormShowParameter getCancelForm() {
        return cancelForm;
    }

    /** The text of the loading mask shown now; null when none. */
    public String getLoading() {
        return loading;
    }

    public String getTitle() {
        return title;
    }

    public String getFormId() {
        return meta.getNumber();
    }

    // ---- confirms, field tips, status, operations run ----

    /** A confirm box the view shows until it is answered. */
    public static final class Confirm {
        public final String message;
        public final String detail;
        public final MessageBoxOptions options;
        public final String callBackId;
        public final String customValue;
        final ConfirmCallBackListener listener;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.callBackId = listener == null ? null : listener.getCallBackId();
            this.customValue = customValue;
            this.listener = listener;
        }
    }

    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private OperationStatus status;

    /**
     * The confirm type and button names are ignored in this stub, and unlike the shorter
     * showConfirm here the message is not added to messages; the platform uses the type for the
     * box's buttons and btnNameMaps for their captions.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        confirms.add(new Confirm(message, detail, options, callBack, customValue));
    }

    /**
     * The detail and the message type are dropped in this stub; the platform shows the detail text
     * and styles the box by its type.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(message);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status != null ? status : parameter.getStatus();
    }

    /** Answers the open confirm: confirmCallBack on the plug-in that asked (OK is answered as Yes). */
    public void answerConfirm(MessageBoxResult result) {
        Confirm confirm = confirms.remove(confirms.size() - 1);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.callBackId, result, confirm.customValue);
        for (AbstractFormPlugin p : plugins) {
            if (p == confirm.listener.getPlugin() || p.getClass().getName().equals(confirm.listener.getClassName())) {
                p.confirmCallBack(event);
            }
        }
    }

    /** The confirm boxes shown and not answered yet, the last one on top. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    /** The operation keys run on this view, in order. */
    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    // ---- client callbacks, operation options, plug-ins ----

    private final List<String> clientCallBacks = new ArrayList<>();
    private kd.bos.dataentity.OperateOption lastOption;

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** Runs the operation; the option is kept (getLastOption). */
    @Override
    public OperationResult invokeOperation(String operationKey, kd.bos.dataentity.OperateOption option) {
        lastOption = option;
        return invokeOperation(operationKey);
    }

    public kd.bos.dataentity.OperateOption getLastOption() {
        return lastOption;
    }

    /** The plug-ins of this view, in the order they run. */
    public List<AbstractFormPlugin> getPlugIns() {
        return plugins;
    }

    /** The client calls back the names added so far (clientCallBack on every plug-in), in order. */
    public void runClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            kd.bos.form.events.ClientCallBackEvent event = new kd.bos.form.events.ClientCallBackEvent(this, clientCallBacks.remove(0));
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.clientCallBack(event);
            }
        }
    }

    /** The client callbacks not run yet. */
    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    /** Clicks the link of a header field (hyperLinkClick on its listeners). */
    public void clickLink(String fieldName) {
        Control control = getControl(fieldName);
        if (control instanceof TextEdit) {
            for (HyperLinkClickListener l : new ArrayList<>(((TextEdit) control).getHyperClickListeners())) {
                l.hyperLinkClick(new HyperLinkClickEvent(control, fieldName, 0));
            }
        }
    }
}
