/*
 * Links a bill to a resource plan, to maintenance work orders and to the work cards of those
 * orders. Choosing a plan in mmresplanno first clears the header fields and the workcardinfo and
 * projectinfo entries. It then fills them again from pmpd_resourceplan, adding one projectinfo row
 * per project. Clicking mworkorderno opens a pom_mroorder list filtered by those projects, and the
 * closed callback tagged mworkorderno writes the chosen orders and their work card numbers into
 * workcardinfo rows. The plan F7 hides plans already used by audited pmts_opt bills, and
 * hyperlinks and the plan detail view open the linked order or plan read-only.
 */
package kd.pmc.pmts.formplugin.bill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.common.util.CommonFilterConditionUtil;

public class OtpBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener{
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are wired to three entry points: a click on mworkorderno, the F7 select and
        // view-detail events of mmresplanno, and hyperlink clicks in the workcardinfo grid.
        this.addClickListeners("mworkorderno");
        BasedataEdit resPlanEdit = this.getView().getControl("mmresplanno");
        // Both controls are looked up by key and skipped when absent, so a layout without them
        // registers nothing for them instead of failing.
        if (resPlanEdit != null) {
            resPlanEdit.addBeforeF7SelectListener(this);
            resPlanEdit.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);
        }
        EntryGrid entryGrid = this.getControl("workcardinfo");
        if (entryGrid !=null){
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()){
            case "mmresplanno":
                // Clearing runs before loading, so rows from the previous plan never mix with the
                // new plan's projects. When the plan is emptied only the clearing happens, because
                // resoucePlanValueChanged does nothing for a null plan.
                clearResourcePlanFields();
                resoucePlanValueChanged();
                break;
            case "wktimeremark":
                wkTimeRemarkChange();
                break;
            case "mworkorderno":
                // When the order number is emptied, the deleteentry1 operation is invoked on the
                // view.
                if (StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())){
                    getView().invokeOperation("deleteentry1");
                }
                break;
            case "fsontime":
                clearDalayInfo();
                break;
            default:
                break;
        }
    }

    private void clearDalayInfo() {
        // Any change to fsontime resets the delay fields: responsible party, class and reason
        // become empty and the day count becomes 0.
        getModel().setValue("responsparty","");
        getModel().setValue("delayclass","");
        getModel().setValue("delaydays",0);
        getModel().setValue("delayres","");
    }

    private void wkTimeRemarkChange() {
        String userName = RequestContext.get().getUserName();
        //获得本地格式化日期
        String datePattern = String.format(ResManager.loadKDString("yyyy年MM月dd日 HH:mm:ss", "OtpBillPlugin_1", "mmc-pmts-formplugin"));
        //设置日期格式
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        // The pattern comes from a localized resource, so the text written to wtlastmodiftime
        // follows the user's language, and the value passed is the formatted string rather than a
        // date.
        String changeTime = sdf.format(new Date());
        getModel().setValue("wtlastmodiftime",changeTime);
        getModel().setValue("wtlastmodifier",userName);
    }

    /**
     * 资源计划带出相关字段
     */
    private void resoucePlanValueChanged() {
        DynamicObject mmresplannoObject = (DynamicObject) this.getModel().getValue("mmresplanno");
        if (mmresplannoObject != null) {
            String selectResFields = getResoucePlanSelectFields();
            String selectProFields = getProjectSelectFields();
            // Both queries use the same plan id filter. queryOne reads the header fields, and the
            // second query selects an entry field, so it returns one row per project entry of that
            // plan.
            QFilter[] qFilters = new QFilter("id", "=", mmresplannoObject.getPkValue()).toArray();
            DynamicObject queryResultObject = QueryServiceHelper.queryOne("pmpd_resourceplan", selectResFields, qFilters);
            this.setResoucePlanValue(queryResultObject);
            DynamicObjectCollection queryColl = QueryServiceHelper.query("pmpd_resourceplan", selectProFields,qFilters);
            this.setProjectValue(queryColl);
        }
    }

    /**
     * 设置资源计划字段值
     * @param queryResultObject
     */
    private void setResoucePlanValue(DynamicObject queryResultObject) {
        // Source and target names differ: overdevice feeds device and model feeds devicetype, and
        // every value is written as a long id.
        this.getModel().setValue("workscope",queryResultObject.getLong("workscope"));
        this.getModel().setValue("device",queryResultObject.getLong("overdevice"));
        this.getModel().setValue("devicetype",queryResultObject.getLong("model"));
        this.getModel().setValue("customer",queryResultObject.getLong("customer"));
    }

    /**
     * 获取资源计划项目列表的查询字段
     * @return
     */
    private String getProjectSelectFields() {
        return "entry_project.projcet";
    }

    /**
     * 设置资源计划项目列表的字段值
     * @param queryColl
     */
    private void setProjectValue(DynamicObjectCollection queryColl) {
        // Each result row appends a new projectinfo row rather than reusing one, which depends on
        // clearResourcePlanFields having emptied the entry first; a plan with three projects
        // yields rows 0 to 2.
        for(Iterator<DynamicObject> iterator = queryColl.iterator(); iterator.hasNext();){
            DynamicObject projectObject = iterator.next();
            int[] projectinfos = this.getModel().batchCreateNewEntryRow("projectinfo", 1);
            this.getModel().setValue("projectno",projectObject.getLong("entry_project.projcet"),projectinfos[0]);
        }
    }

    /**
     * 获取资源计划查询字段
     * @return
     */
    private String getResoucePlanSelectFields() {
        return "workscope,overdevice,model,customer";
    }

    /**
     * 清空资源计划相关字段
     */
    private void clearResourcePlanFields() {
        IDataModel model = this.getModel();
        this.deleteBillData();
        this.deleteEntry(model,"workcardinfo");
        this.deleteEntry(model,"projectinfo");
    }

    /**
     * 删除表头数据
     */
    private void deleteBillData() {
        // Zero ids reset the four header references that setResoucePlanValue fills.
        this.getModel().setValue("customer",0L);
        this.getModel().setValue("device",0L);
        this.getModel().setValue("devicetype",0L);
        this.getModel().setValue("workscope",0L);
    }

    /**
     * 删除单据分录
     * @param model
     * @param entryName  分录标识
     */
    private void deleteEntry(IDataModel model,String entryName) {
        // Every index from 0 to cnt-1 is collected and deleted in one call; for 3 rows the array
        // is {0,1,2}. An empty entry is skipped, so no call is made with an empty index array.
        int cnt = model.getEntryRowCount(entryName);
        if (cnt > 0) {
            int[] deleteIndex = new int[cnt];
            for (int i = 0; i < cnt; i++) {
                deleteIndex[i] = i;
            }
            model.deleteEntryRows(entryName, deleteIndex);
        }
    }


    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals("mworkorderno", key)) {
            // A click on mworkorderno opens the custom order list built below rather than the
            // field's own editing.
            this.showWorkCardF7();
        }
    }

    /**
     * 点击弹出框-显示所有有效状态的检修工单
     */
    private void showWorkCardF7() {
        // The true argument requests multi-select, which is why closedCallBack can receive several
        // orders.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mroorder", true);
//        检修工单列表
        String str = String.format(ResManager.loadKDString("检修工单列表", "OtpBillPlugin_2", "mmc-pmts-formplugin"));
        listShowParameter.setCaption(str);
        // Filters are appended to the list parameter's own filter list, so they narrow whatever
        // filters it already carries.
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        DynamicObjectCollection projectInfoRows = this.getModel().getEntryEntity("projectinfo");
        DynamicObjectCollection dynamicProjectsCollection = new DynamicObjectCollection();
        if(projectInfoRows.size()>0){
            for(DynamicObject projectInfoRow : projectInfoRows){
                // Rows with no projectno are skipped, so only filled project references feed the
                // project id filter.
                if(projectInfoRow ==null || projectInfoRow.getDynamicObject("projectno")==null){
                    continue;
                }
                dynamicProjectsCollection.add(projectInfoRow.getDynamicObject("projectno"));
            }
        }
        Object[] projectIds = dynamicProjectsCollection.isEmpty() ? null : this.collToIdObjectArray(dynamicProjectsCollection);
        if (projectIds != null){
            // Orders must reference one of the projects in their tree entry and have billstatus B
            // or C. The callback key mworkorderno routes the selection back to closedCallBack.
            qFilters.add(new QFilter("treeentryentity.project.id", "in", projectIds));
            qFilters.add(new QFilter("billstatus", "=", "B").or(new QFilter("billstatus", "=", "C")));
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "mworkorderno"));
            listShowParameter.setAppId("pom");
            listShowParameter.setCustomParam("ServiceAppId", "pom");
            this.getView().showForm(listShowParameter);
        } else {
//            项目号为空。
            str = String.format(ResManager.loadKDString("项目号为空。", "OtpBillPlugin_3", "mmc-pmts-formplugin"));
            this.getView().showTipNotification(str);
        }
    }


    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("mworkorderno", actionId)) {
            // A cancelled or empty selection leaves the grid unchanged.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (returnData != null && !returnData.isEmpty()) {
                this.fillDatas(returnData);
            }
        }
    }

    /**
     * 选择检修工单后，自动带出检修工卡，且按照检修工单维度，填入每行
     * @param returnData
     */
    private void fillDatas(ListSelectedRowCollection returnData) {
        // The first result row goes into the focused workcardinfo row and each later row gets a
        // new row appended. Because an entry field is selected, an order with two cards yields two
        // rows with the same billno. Orders A (cards 1, 2) and B (card 3) fill the focused row
        // with A/1, then append A/2 and B/3.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("workcardinfo");
        Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        String selectFields = "billno,treeentryentity.workcard.id";
        DynamicObjectCollection selectCollect = QueryServiceHelper.query("pom_mroorder", selectFields, qFilter.toArray());

        int num = 0;

        for (Iterator<DynamicObject> iterator = selectCollect.iterator(); iterator.hasNext();) {
            DynamicObject selectRow = iterator.next();
            num ++;
            if(num ==1){
                this.getModel().setValue("mworkorderno",selectRow.get("billno"),rowIndex);
                // Each row runs its own lookup of the card number, and a card with no match leaves
                // workcardno null.
                this.getModel().setValue("workcardno",this.getWorkCardBillno(selectRow.getLong("treeentryentity.workcard.id")),rowIndex);
            }else {
                int[] workcardinfos = this.getModel().batchCreateNewEntryRow("workcardinfo", 1);
                this.getModel().setValue("mworkorderno",selectRow.get("billno"),workcardinfos[0]);
                this.getModel().setValue("workcardno",this.getWorkCardBillno(selectRow.getLong("treeentryentity.workcard.id")),workcardinfos[0]);
            }
        }
    }

    /**
     * 根据工卡id，获取工卡单据编号
     * @param id
     * @return
     */
    private Object getWorkCardBillno(long id) {
        String selectFields = "id,number";
        QFilter[] qFilters = new QFilter("id", "=", id).toArray();
        DynamicObject dobj = QueryServiceHelper.queryOne("mpdm_mrocardroute", selectFields,qFilters );
        return dobj == null ?null:dobj.get("number");
    }

    /**
     * 将表格行集合转成id数组对象
     * @param dynamicProjectsCollection
     * @return
     */
    private Object[] collToIdObjectArray(DynamicObjectCollection dynamicProjectsCollection) {
        // The array keeps collection order and holds only primary keys, the form the in filter
        // takes.
        int size = dynamicProjectsCollection.size();
        Object[] objectArray = new Object[size];
        int i=0;
        for(DynamicObject dobj: dynamicProjectsCollection){
            objectArray[i++] = dobj.getPkValue();
        }
        return objectArray;
    }

    /**
     * 过滤掉已经审核的检修资源计划号
     * @param evt
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // setQFilters replaces any filters already on the list parameter with two conditions:
        // plans referenced by audited pmts_opt bills are excluded, and the shared condition from
        // CommonFilterConditionUtil is added.
        Object[] resobjects = this.getReviewedResNo();
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        List qFilters = new ArrayList();
        qFilters.add(new QFilter("id","not in",resobjects));
        QFilter resourcePlanFilterConditon = CommonFilterConditionUtil.getResourcePlanFilterConditon();
        qFilters.add(resourcePlanFilterConditon);
        formShowParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * 获取检修工卡表单-已经审核状态的单据中 检修资源计划号
     */
    public Object[] getReviewedResNo(){
        // Status C marks the audited bills here. Each result row holds one mmresplanno value, so a
        // plan used by several audited bills appears more than once.
        QFilter filter = new QFilter("billstatus", "=", "C");
        String selectFields ="mmresplanno";
        DynamicObjectCollection idCollection = QueryServiceHelper.query("pmts_opt", selectFields,filter.toArray());
        Object[] resobjects = new Object[idCollection.size()];
        for (int i = 0; i < idCollection.size(); ++i) {
            resobjects[i] = idCollection.get(i).get("mmresplanno");
        }
        return resobjects;
    }

    /**
     * 通过检修工卡打开工单
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event){
        int rowIndex = event.getRowIndex();
        String key = event.getFieldName();
        // Only hyperlinks in the mworkorderno column with a real row index open an order. The cell
        // holds the order's billno, not its id.
        if(StringUtils.equals(key,"mworkorderno") && rowIndex >= 0){
            String workOrderBillno = (String) getModel().getValue("mworkorderno",rowIndex);
            if(workOrderBillno !=null){
                showWorkOrder(workOrderBillno,"pom_mroorder");
            }
        }
    }

    /**
     * 打开检修工单
     * @param workOrderBillno 检修工单编号
     */
    private void showWorkOrder(String  workOrderBillno,String formId){
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        QFilter[] qFilters = new QFilter("billno", "=", workOrderBillno).toArray();
        // The billno is resolved to an id first; when no order has that billno, nothing opens.
        DynamicObject workOrder = QueryServiceHelper.queryOne("pom_mroorder", "id", qFilters);
        if (workOrder != null) {
            long workOrderId = workOrder.getLong("id");
            showParameter.setPkId(workOrderId);
            showParameter.setFormId(formId);
            // The page id joins the current user id and the order id, so user 100 and order 200
            // give 100_200, the same id on every open.
            showParameter.setPageId(Long.toString(RequestContext.get().getCurrUserId()).concat("_").concat(Long.toString(workOrderId)));
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    public void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        // The default detail view is cancelled, so showMMResplanno opens the plan in its own modal
        // view instead.
        event.setCancel(true);
        this.showMMResplanno();
    }

    private void showMMResplanno() {
        DynamicObject mmresplanno = (DynamicObject)this.getModel().getValue("mmresplanno");
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("pmpd_resourceplan");
        String entityId = this.getView().getEntityId();
        EntityMetadataCache.getDataEntityType(entityId);
        // With no plan selected nothing opens. Otherwise the plan opens modally with the view flag
        // set, under app pmpd, with a callback tagged mmresplanno.
        if (mmresplanno != null) {
            baseShowParameter.setPkId(mmresplanno.getPkValue());
            baseShowParameter.setCustomParam("view", Boolean.TRUE);
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, "mmresplanno"));
            baseShowParameter.setAppId("pmpd");
            baseShowParameter.setCustomParam("ServiceAppId","pmpd");
            this.getView().showForm(baseShowParameter);
        }
    }
}
