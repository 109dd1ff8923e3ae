/*
 * Drives a batch material-request bill whose entry grid holds material lines tied to a project,
 * WBS and task. registerListener hooks the F7 lookups and the grid hyperlink. beforeF7Select
 * narrows each lookup by the header project, WBS, material or current row; on rows with source
 * type A or B it replaces the material lookup with a source-bill list, and the chosen row comes
 * back through closedCallBack into fillEntrySourceBillInfo. propertyChanged keeps header and rows
 * consistent: a WBS change opens a confirm answered in confirmCallBack, a task change is copied
 * down to every row, and source-type or material changes clear dependent row fields. The lifecycle
 * hooks apply the parameter-driven must-input rules and, when the form is opened with the
 * from_prjdelivery custom parameter, lock or narrow ship type and source type on every row. The
 * fillingFromSourceBill flag and the skpWbsConfirm page-cache key are the shared state that keep
 * these handlers from reacting to their own writes.
 */
package kd.pmc.pmts.formplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manusys.ManuSysParamUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.business.helper.MaterialRequestListHelper;
import kd.pmc.pmts.common.util.PmtsProjectTeamUtils;

/**
 * The plugin is its own F7 listener and hyperlink listener, so every lookup opened on a registered
 * field and every hyperlink click in the grid arrive back in this class.
 */
public class MaterialRequestBatPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * True only while fillEntrySourceBillInfo writes the values of a chosen source row.
     * propertyChanged reads it so that a material set on an A or B row by that fill is not
     * rejected and cleared again. It is reset in a finally block, so a failing fill cannot leave
     * manual edits blocked.
     */
    private boolean fillingFromSourceBill = false;

    @Override
    public void registerListener(EventObject e) {
        // Each control is looked up and null-checked before a listener is attached, so a field
        // missing from the layout simply gets no filter.
        super.registerListener(e);
        BasedataEdit materialplan = this.getView().getControl("materialplan");
        if (materialplan != null) {
            materialplan.addBeforeF7SelectListener(this);
        }
        BasedataEdit requiretypeid = this.getView().getControl("requiretypeid");
        if (requiretypeid != null) {
            requiretypeid.addBeforeF7SelectListener(this);
        }
        BasedataEdit wbs = this.getView().getControl("wbs");
        if (wbs != null) {
            wbs.addBeforeF7SelectListener(this);
        }
        BasedataEdit task = this.getView().getControl("task");
        if (task != null) {
            task.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryWbs = this.getView().getControl("entrywbs");//分录wbs F7过滤
        if (entryWbs != null) {
            entryWbs.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryTask = this.getView().getControl("entrytask");//分录task  f7过滤
        if (entryTask != null) {
            entryTask.addBeforeF7SelectListener(this);
        }
        BasedataEdit baseunit = this.getView().getControl("baseunit");//分录基本单位 f7过滤
        if (baseunit != null) {
            baseunit.addBeforeF7SelectListener(this);
        }

        //申请人 F7过滤
        BasedataEdit applicant = getControl("applicant");
        if (applicant != null) {
            applicant.addBeforeF7SelectListener(this);
        }

        //申请单位、需求组织、申请部门 F7过滤
        BasedataEdit purchaseorg = getControl("purchaseorg");
        if (purchaseorg != null) {
            purchaseorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit recvorg = getControl("recvorg");
        if (recvorg != null) {
            recvorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit applicantdep = getControl("applicantdep");
        if (applicantdep != null) {
            applicantdep.addBeforeF7SelectListener(this);
        }


        // This grid lookup has no null check, so the form must contain entryentity. The hyperlink
        // listener routes clicks on sourcebillno to hyperLinkClick.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        addClickListeners(new String[]{"sourcebillno"});

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Dispatches on the key of the field whose lookup is opening, and each branch changes the
        // list parameter before it is shown. Registered fields that match no branch get no extra
        // filter.
        String fieldKey = arg.getProperty().getName();
        // The cast assumes every registered field opens as a list lookup.
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();

        if(StringUtils.equals(fieldKey,"materialplan") || StringUtils.equals(fieldKey,"requiretypeid")){
            if(StringUtils.equals(fieldKey,"materialplan")){
                // The material lookup detours only when a grid row is selected. With no selection
                // the index is -1, and the status and enable filter below applies instead.
                int rowIndex = getSelectEntryRowIndex();
                if(rowIndex >= 0){
                    Object sourceTypeObj = this.getModel().getValue("sourcetype", rowIndex);
                    if(isContractOrSaleSourceType(sourceTypeObj)){
                        BasedataEdit materialplanEdit = this.getControl("materialplan");
                        // isF7Click separates a click on the lookup button from other ways of
                        // opening the lookup. Only that click cancels the default list and opens
                        // the source-bill list. Either way the method returns here, so A and B
                        // rows never get the status filter.
                        if(materialplanEdit.isF7Click()){
                            arg.setCancel(true);
                            this.showSourceBillList(rowIndex);
                        }
                        return;
                    }
                }
            }
            // Both the materialplan and requiretypeid lookups list only records with status C and
            // enable 1.
            QFilter qFilter = new QFilter("status", "=", "C");
            qFilter.and(new QFilter("enable", "=", "1"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        }else if(StringUtils.equals(fieldKey,"wbs")){
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            if (project != null) {
                QFilter qFilter = new QFilter("projectnum", "=", project.get("id"));
                showParameter.getListFilterParameter().setFilter(qFilter);
                // versionId is read as a string from the form's custom parameters. A blank value
                // becomes 0L, and a non-numeric value makes Long.parseLong throw
                // NumberFormatException.
                String versionId = this.getView().getFormShowParameter().getCustomParam("versionId");
                QFilter vfilter = new QFilter("version.id", "=", StringUtils.isBlank(versionId) ? 0L : Long.parseLong(versionId));
                // The lookup's tree is filtered by both project and version, but its list only by
                // project.
                showParameter.getTreeFilterParameter().setQFilters(Arrays.asList(qFilter,vfilter));
            }
        }else if(StringUtils.equals(fieldKey,"task")){
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            DynamicObject wbs = (DynamicObject)this.getModel().getValue("wbs");
            if (project != null) {
                showParameter.getListFilterParameter().setFilter(new QFilter("projectnum", "=", project.get("id")));
            }
            if (wbs != null) {
                // When a header WBS is set, setFilter is called a second time, so the WBS
                // condition is the one left on the list.
                showParameter.getListFilterParameter().setFilter(new QFilter("wbs", "=", wbs.get("id")));
            }
        }else if(StringUtils.equals(fieldKey,"baseunit")){
            //物料单位 f7过滤，基本单位、多计量单位
            DynamicObject material = (DynamicObject) getModel().getValue("materialplan");
            if(material == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "MaterialRequestBatPlugin_0", "mmc-pmts-formplugin", new Object[0]));
                arg.setCancel(true);
            }else{
                Object masterMaterial = material.get("masterid");
                DynamicObject baseunit = material.getDynamicObject("baseunit");
                QFilter qFilter = new QFilter("materialid", "=", masterMaterial);
                // Units come from the material's multi-unit records, matched on its masterid
                // rather than its own id, plus the material's base unit. Example: multi-unit rows
                // with unit ids 11 and 12 and base unit 10 give the filter id in [11, 12, 10].
                DynamicObjectCollection multiUnits = QueryServiceHelper.query("bd_multimeasureunit", "measureunitid", new QFilter[]{qFilter});
                List<Long> unitIds = multiUnits.stream().map(x -> x.getLong("measureunitid")).collect(Collectors.toList());
                if (baseunit != null) {
                    unitIds.add(baseunit.getLong("id"));
                }
                qFilter = new QFilter("id", "in", unitIds);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }else if(StringUtils.equals(fieldKey,"entrywbs")){
            // Same filters as the header wbs branch, but applied to the row-level WBS lookup; the
            // row's own values play no part.
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            if (project != null) {
                QFilter qFilter = new QFilter("projectnum", "=", project.get("id"));
                showParameter.getListFilterParameter().setFilter(qFilter);

                String versionId = this.getView().getFormShowParameter().getCustomParam("versionId");
                QFilter vfilter = new QFilter("version.id", "=", StringUtils.isBlank(versionId) ? 0L : Long.parseLong(versionId));
                showParameter.getTreeFilterParameter().setQFilters(Arrays.asList(qFilter, vfilter));
            }
        }else if(StringUtils.equals(fieldKey,"entrytask")){
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            if (project != null) {
                showParameter.getListFilterParameter().setFilter(new QFilter("projectnum", "=", project.get("id")));
            }
            // entrytask reads the WBS of the current entry row. As in the header task branch, the
            // WBS filter is set after the project filter and takes its place.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entryWbs = (DynamicObject)this.getModel().getValue("entrywbs",rowIndex);
            if (entryWbs != null) {
                showParameter.getListFilterParameter().setFilter(new QFilter("wbs", "=", entryWbs.get("id")));
            }
        } else if (StringUtils.equals(fieldKey, "applicant")) {
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            if (project != null) {
                // 获取项目成员列表
                List<Long> userList = PmtsProjectTeamUtils.getPersonByProject(project.getLong("id"));
                if (userList != null) {
                    // 根据userList，过滤申请人
                    arg.addCustomQFilter(new QFilter("id", "in", userList));
                }
            }
            // Single selection is forced whether or not a project filter was added.
            showParameter.setMultiSelect(false);
        } else if (StringUtils.equals(fieldKey, "purchaseorg") || StringUtils.equals(fieldKey, "recvorg") || StringUtils.equals(fieldKey, "applicantdep")) {

            // Organisation and department lookups get no filter here; they are only limited to a
            // single selection.
            showParameter.setMultiSelect(false);

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Values set inside this handler fire propertyChanged again for those fields, so the
        // branches chain. For example, a task change sets wbs, and that in turn opens the WBS
        // confirm unless skpWbsConfirm is set.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "wbs")) {
            // skpWbsConfirm is present only while confirmClearTask puts the old WBS back, so the
            // restore itself does not open a second confirm.
            if(!"true".equals(this.getView().getPageCache().get("skpWbsConfirm"))){
                // The new WBS is already in the model when the confirm shows. Rows are updated, or
                // the old value is restored, only once the user answers.
                showWbsModifyConfirm(e);
            }

        } else if (StringUtils.equals(name, "task")) {
            DynamicObject taskDyn = (DynamicObject) this.getModel().getValue("task");
            if (taskDyn != null) {
                // The header WBS follows the chosen task. This setValue is itself a WBS change and
                // goes through the confirm branch above.
                this.getModel().setValue("wbs", taskDyn.getDynamicObject("wbs"));
            }

            //同步修改下面的行上的wbs任务
            int size = this.getModel().getEntryEntity("entryentity").size();
            for (int i = 0; i < size; i++) {
                this.getModel().setValue("entrytask",this.getModel().getValue("task"),i);
            }

        } else if (StringUtils.equals(e.getProperty().getName(), "project")) {
            //删除下方的申请人字段 根据不同项目 过滤的数据会不同
            int size = this.getModel().getEntryEntity("entryentity").size();
            for (int i = 0; i < size; i++) {
                this.getModel().setValue("applicant",null,i);
            }

            //项目与头的task不匹配时清空头的wbs
            DynamicObject taskDyn = (DynamicObject) this.getModel().getValue("task");
            DynamicObject proDyn = (DynamicObject) this.getModel().getValue("project");
            // wbs is cleared when the project is removed, or when the header task belongs to
            // another project. Example: task projectnum.id 5 against project id 7 clears wbs, and
            // that clear also goes through the WBS confirm.
            if (proDyn == null || (taskDyn != null && taskDyn.getLong("projectnum.id") != proDyn.getLong("id"))) {
                this.getModel().setValue("wbs", null);
            }
        }
        // 物料变更时，校验来源类型或清空相关字段
        else if (StringUtils.equals(name, "materialplan")) {
            // The row index is taken from the first entry of the change set.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject material = (DynamicObject) this.getModel().getValue("materialplan", rowIndex);
            if(material != null){
                Object sourceType = this.getModel().getValue("sourcetype", rowIndex);
                // On A or B rows, a material entered directly is rejected by clearing it again.
                // Values written by fillEntrySourceBillInfo pass, because fillingFromSourceBill is
                // true during that fill. The clear re-enters this branch with a null material,
                // which then empties the row's unit, quantities, dates and source links.
                if(!fillingFromSourceBill && isContractOrSaleSourceType(sourceType)){
                    this.getModel().setValue("materialplan", null, rowIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("来源类型为项目销售合同或项目销售订单时，请根据F7选择物料。", "MaterialRequestBatPlugin_7", "mmc-pmts-formplugin", new Object[0]));
                    return;
                }
            }else{
                // A cleared material empties everything derived from it or from the source row, so
                // the next pick starts clean.
                this.getModel().setValue("baseunit", null, rowIndex);
                this.getModel().setValue("quantity", null, rowIndex);
                this.getModel().setValue("reqdate", null, rowIndex);
                this.getModel().setValue("planshipqty", null, rowIndex);
                this.getModel().setValue("shipdate", null, rowIndex);
                this.getModel().setValue("sourcebillno", null, rowIndex);
                this.getModel().setValue("sourceseq", null, rowIndex);
                this.getModel().setValue("sourcebillid", null, rowIndex);
                this.getModel().setValue("sourceentryid", null, rowIndex);
            }
        }else if(StringUtils.equals(name, "dirdemand")){
            // executingorg becomes mandatory only when the system parameter is on and the new
            // dirdemand value is exactly Boolean.TRUE. Any other value, including null, makes it
            // optional.
            boolean wtoMustInput = ManuSysParamUtils.isWtoMustInputEnabled();
            boolean isDirectDemand = Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue());
            setMustInput("executingorg", wtoMustInput && isDirectDemand);
        }else if(StringUtils.equals(name, "sourcetype")){
            // 来源类型改变时，清空关联字段并重置发运分类
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Clearing materialplan first triggers its own branch, which clears most of the same
            // fields; the explicit clears below also cover shiptype.
            this.getModel().setValue("materialplan", null, rowIndex);
            this.getModel().setValue("sourcebillno", null, rowIndex);
            this.getModel().setValue("sourcebillid", null, rowIndex);
            this.getModel().setValue("sourceseq", null, rowIndex);
            this.getModel().setValue("sourceentryid", null, rowIndex);
            this.getModel().setValue("planshipqty", null, rowIndex);
            this.getModel().setValue("shipdate", null, rowIndex);
            this.getModel().setValue("reqdate", null, rowIndex);
            this.getModel().setValue("baseunit", null, rowIndex);
            this.getModel().setValue("quantity", null, rowIndex);
            this.getModel().setValue("shiptype", null, rowIndex);
            // shiptype is enabled again before the check, so a row switched back to a blank source
            // type can be edited again.
            this.getView().setEnable(true, rowIndex, new String[]{"shiptype"});
            Object newSourceType = this.getModel().getValue("sourcetype", rowIndex);
            // Any non-blank source type sets shiptype to A and locks it. fillEntrySourceBillInfo
            // may later replace that value with one derived from shipment data.
            if(!StringUtils.isBlank(newSourceType)){
                this.getModel().setValue("shiptype", "A", rowIndex);
                this.getView().setEnable(false, rowIndex, new String[]{"shiptype"});
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only the confirmcleartask id raised by showWbsModifyConfirm is handled; other ids are
        // left to the base class.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // customVaule carries the JSON built in showWbsModifyConfirm, with the previous WBS key
        // under oldvalue.
        String customVaule = e.getCustomVaule();
        switch (callBackId) {
            case "confirmcleartask":
                confirmClearTask(result, customVaule);
                break;
            default:
                break;
        }
    }

    /**
     * On Yes, the new header WBS is kept and pushed down: project is taken from the WBS, a task
     * under another WBS is dropped, and every row's entrywbs gets the header WBS. On any other
     * answer the previous WBS is restored.
     */
    private void confirmClearTask(MessageBoxResult result, String customVaule) {
        if (MessageBoxResult.Yes.equals(result)) {
            DynamicObject wbsDyn = (DynamicObject) this.getModel().getValue("wbs");
            if (wbsDyn != null) {
                // Setting project runs the project branch of propertyChanged. That branch clears
                // row applicants and may clear wbs when the task points at another project, which
                // is why wbs and task are read again from the model below.
                this.getModel().setValue("project", wbsDyn.getDynamicObject("projectnum"));
                DynamicObject taskDyn = (DynamicObject) this.getModel().getValue("task");
                if (taskDyn != null && taskDyn.getLong("wbs.id") != wbsDyn.getLong("id")) {
                    this.getModel().setValue("task", null);
                }
            }

            //同步修改下面的行上的wbs
            int size = this.getModel().getEntryEntity("entryentity").size();
            for (int i = 0; i < size; i++) {
                // Each row takes whatever header WBS is left after the project update, including
                // null.
                this.getModel().setValue("entrywbs",this.getModel().getValue("wbs"),i);
            }

            // Read again because the steps above may have changed the task. A null WBS also clears
            // the task.
            DynamicObject taskDyn = (DynamicObject) this.getModel().getValue("task");
            if (wbsDyn == null || (taskDyn != null && taskDyn.getLong("wbs.id") != wbsDyn.getLong("id"))) {
                this.getModel().setValue("task", null);
            }
        } else {
            // For No or Cancel with a payload, the old value is put back. After the JSON round
            // trip the key comes back as some Number type, so it is compared through longValue; 0
            // stands for a previously empty WBS and is restored as null.
            if(!Objects.isNull(customVaule)){
                Map callBackParams = SerializationUtils.fromJsonString(customVaule, Map.class);
                Object oldvalue = callBackParams.get("oldvalue");
                //标记变更前是否走过确认，防止多次弹框；变更前wbs值为null，即之前为空,则变更后保存也为空
                this.getView().getPageCache().put("skpWbsConfirm", "true");
                // The finally block removes the flag even if the restore throws, so later WBS
                // edits still get the confirm.
                try {
                    if (oldvalue instanceof Number && ((Number)oldvalue).longValue() == 0) {
                        this.getModel().setValue("wbs", null);
                    } else {
                        this.getModel().setItemValueByID("wbs", oldvalue);
                    }
                } finally {
                    this.getView().getPageCache().remove("skpWbsConfirm");
                }
            }
        }
    }

    private void showWbsModifyConfirm(PropertyChangedArgs e) {
        // One confirm is shown per change entry, each carrying its own old value. The answer
        // arrives later in confirmCallBack under the listener id confirmcleartask.
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {

            ConfirmCallBackListener cb = new ConfirmCallBackListener("confirmcleartask", this);
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            Map<String, Object> callBackParams = new HashMap<>();
            // A missing old value is sent as 0L, which confirmClearTask reads as restoring an
            // empty WBS.
            callBackParams.put("oldvalue", oldValue == null ? 0L : oldValue.getPkValue());
            this.getView().showConfirm(
                    ResManager.loadKDString("切换WBS后，分录行所有WBS将同步切换，是否修改？", "MaterialRequestBatPlugin_1", "mmc-pmts-formplugin", new Object[0]),
                    "", MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    cb, null, SerializationUtils.toJsonString(callBackParams));
        }
    }

    /**
     * 新增时，获取自定义参数项目，带出到头的项目上
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Must-input rules are applied here and again in afterBindData, so they hold for both new
        // and loaded bills.
        super.afterCreateNewData(e);

        // 根据系统参数控制WBS、WBS任务、发运组织必填
        setFieldMustInputByParam();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object fromPrjDelivery = customParams.get("from_prjdelivery");
        // All prefill is skipped unless from_prjdelivery is exactly Boolean.TRUE; a string "true"
        // does not match.
        if(!Boolean.TRUE.equals(fromPrjDelivery)){
            return;
        }
        Object project = customParams.get("newadd_param_project");
        if (project != null) {
            // Setting project on the new bill runs the project branch of propertyChanged.
            this.getModel().setValue("project", project);
        }
        Object shiptype = customParams.get("shiptype");
        // 回填发运分类到分录行
        if(shiptype != null){
            // Only rows present at creation get the ship type here; rows added later get it in
            // afterAddRow.
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            for(int i = 0; i < rowCount; i++){
                this.getModel().setValue("shiptype", shiptype, i);
            }
        }
    }

    /**
     * 绑定数据后，根据发运分类控制分录行来源类型字段
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据系统参数控制WBS、WBS任务、发运组织必填
        setFieldMustInputByParam();

        Object fromPrjDelivery = this.getView().getFormShowParameter().getCustomParams().get("from_prjdelivery");
        if(Boolean.TRUE.equals(fromPrjDelivery)){
            // Every row has shiptype locked when the form comes from project delivery, whatever
            // the ship type parameter is.
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            for(int i = 0; i < rowCount; i++){
                this.getView().setEnable(false, i, new String[]{"shiptype"});
            }
            Object shiptype = this.getView().getFormShowParameter().getCustomParams().get("shiptype");
            if("B".equals(shiptype)){
                // 发运分类为B时，分录行来源类型不可编辑
                for(int i = 0; i < rowCount; i++){
                    this.getView().setEnable(false, i, new String[]{"sourcetype"});
                }
            }else{
                // 否则来源类型只保留销售合同、销售订单
                ComboEdit sourceTypeCombo = (ComboEdit)this.getView().getControl("sourcetype");
                List<ComboItem> items = new ArrayList<>();
                ComboItem contractItem = new ComboItem();
                contractItem.setValue("A");
                contractItem.setCaption(new LocaleString(ResManager.loadKDString("销售合同", "MaterialRequestBatPlugin_5", "mmc-pmts-formplugin", new Object[0])));
                items.add(contractItem);
                ComboItem saleItem = new ComboItem();
                saleItem.setValue("B");
                saleItem.setCaption(new LocaleString(ResManager.loadKDString("销售订单", "MaterialRequestBatPlugin_6", "mmc-pmts-formplugin", new Object[0])));
                items.add(saleItem);
                sourceTypeCombo.setComboItems(items);
            }
        }
    }

    /**
     * 新增分录行后，分录task和wbs默认值
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (StringUtils.equals(e.getEntryProp().getName(), "entryentity")) {
            // The new row's index is read from the event, so a row inserted in the middle of the
            // grid gets the header WBS and task, not the last row.
            int insertRow = e.getRowDataEntities()[0].getRowIndex();
            // These writes fire entrywbs and entrytask changes, which have no branch in
            // propertyChanged.
            this.getModel().setValue("entrywbs", this.getModel().getValue("wbs"), insertRow);
            this.getModel().setValue("entrytask", this.getModel().getValue("task"), insertRow);
            // 从项目发运打开时，新增行发运分类置灰
            Object fromPrjDelivery = this.getView().getFormShowParameter().getCustomParams().get("from_prjdelivery");
            if(Boolean.TRUE.equals(fromPrjDelivery)){
                Object shiptype = this.getView().getFormShowParameter().getCustomParams().get("shiptype");
                if(shiptype != null){
                    this.getModel().setValue("shiptype", shiptype, insertRow);
                }
                // shiptype is locked even when no shiptype parameter was passed.
                this.getView().setEnable(false, insertRow, new String[]{"shiptype"});
                if("B".equals(shiptype)){
                    // 发运分类为B时，分录行来源类型不可编辑
                    this.getView().setEnable(false, insertRow, new String[]{"sourcetype"});
                }
            }
        }
    }

    /**
     * 数据加载后，重新设置分录中单据的状态，并回填来源序号
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The statuses of all linked single bills are read in one query instead of one query per
        // row.
        List<Long> idList = entryEntity.stream().map(x -> x.getLong("singlebill.id"))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(idList)) {
            DynamicObjectCollection reqColl = QueryServiceHelper
                    .query("pmts_materialreqlist", "id, billstatus", new QFilter[]{new QFilter("id", "in", idList)});
            if (CollectionUtils.isNotEmpty(reqColl)) {
                // toMap would throw on a duplicate key; here the keys are primary-key ids returned
                // by the query.
                Map<Long, String> billStatusMap = reqColl.stream()
                        .collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("billstatus")));
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject bill = (DynamicObject) this.getModel().getValue("singlebill", i);
                    // Rows whose bill was not found keep the singlebillstatus they were stored
                    // with.
                    if (bill != null && billStatusMap.containsKey(bill.getLong("id"))) {
                        this.getModel().setValue("singlebillstatus", billStatusMap.get(bill.getLong("id")), i);
                    }
                }
            }
        }
        // fillEntrySourceSeq makes one helper call per row that has a source link.
        fillEntrySourceSeq();
        // Writing singlebillstatus and sourceseq marks the model as changed. Resetting the flag
        // keeps these refreshes after loading from counting as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 复制单据后，根据数量初始化剩余数量
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copy starts with remainqty equal to quantity on each row; rows with a null quantity
        // keep the copied remainqty.
        super.afterCopyData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            Object quantity = this.getModel().getValue("quantity", i);
            if(quantity != null){
                this.getModel().setValue("remainqty", quantity, i);
            }
        }
    }

    private void fillEntrySourceSeq(){
        // Refreshes each row's sourceseq from the current source entry, found by source type and
        // entry id.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for(int i = 0; i < entryEntity.size(); i++){
            Object sourceEntryIdObj = this.getModel().getValue("sourceentryid", i);
            Object sourceTypeObj = this.getModel().getValue("sourcetype", i);
            // Rows without an entry id or a source type are skipped, since the helper needs both.
            if(sourceEntryIdObj == null || sourceTypeObj == null || StringUtils.isBlank(sourceTypeObj)){
                continue;
            }
            // The cast assumes sourceentryid is stored as a Long.
            Long entryId = (Long)sourceEntryIdObj;
            Map<Long, Map<String, Object>> resultMap = MaterialRequestListHelper.querySourceBillInfoByType(
                    (String)sourceTypeObj, Collections.singletonList(entryId));
            Map<String, Object> infoMap = resultMap.get(entryId);
            // If the source entry is not found, the stored sourceseq is kept.
            if(infoMap != null){
                this.getModel().setValue("sourceseq", infoMap.get("sourceseq"), i);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action ids use a full-width colon and must match the id the source-bill list was
        // opened with exactly. resolveSourceBillInfo turns the selected rows into a map of row
        // field values.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "sourcetype：A":
            case "sourcetype：B":
                ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                Map<String, Object> infoMap = MaterialRequestListHelper.resolveSourceBillInfo(rows, actionId);
                // fillEntrySourceBillInfo ignores a null map.
                fillEntrySourceBillInfo(infoMap);
                break;
            default:
                break;
        }
    }

    private void showSourceBillList(int rowIndex){
        Object sourceTypeObj = this.getModel().getValue("sourcetype", rowIndex);
        Object projectObj = this.getModel().getValue("project");
        // A project is required before any source list opens; without one an error is shown and
        // nothing opens.
        if(StringUtils.isBlank(projectObj)){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择项目。", "MaterialRequestBatPlugin_3", "mmc-pmts-formplugin", new Object[0]));
            return;
        }
        String sourceType = (String)sourceTypeObj;
        DynamicObject project = (DynamicObject)projectObj;
        // The map carries the source type, the project, the view and this plugin's class name for
        // the helper.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("sourcetype", sourceType);
        paramMap.put("project", project);
        paramMap.put("view", this.getView());
        paramMap.put("callBackListener", this.getClass().getName());
        // Only A and B open a list. The only caller, beforeF7Select, has already checked
        // isContractOrSaleSourceType, so the default case is not reached from there.
        switch (sourceType){
            case "A":
                MaterialRequestListHelper.showContractF7DemandSource(paramMap);
                break;
            case "B":
                MaterialRequestListHelper.showSaleOrderF7DemandSource(paramMap);
                break;
            default:
                break;
        }
    }

    private void fillEntrySourceBillInfo(Map<String, Object> infoMap){
        if(infoMap == null){
            return;
        }
        fillingFromSourceBill = true;
        try{
            // The target row is worked out again from the grid selection when the callback runs;
            // it is not passed on from showSourceBillList.
            int row = getSelectEntryRowIndex();
            this.getModel().setValue("sourcebillno", infoMap.get("sourcebillno"), row);
            this.getModel().setValue("sourcebillid", infoMap.get("sourcebillid"), row);
            this.getModel().setValue("sourceseq", infoMap.get("sourceseq"), row);
            this.getModel().setValue("sourceentryid", infoMap.get("sourceentryid"), row);
            this.getModel().setValue("planshipqty", infoMap.get("planshipqty"), row);
            this.getModel().setValue("shipdate", infoMap.get("shipdate"), row);
            // reqdate is filled with the source ship date as well.
            this.getModel().setValue("reqdate", infoMap.get("shipdate"), row);
            Object requireType = infoMap.get("requiretypeid");
            // requiretypeid is overwritten only when the helper returns a base-data object;
            // otherwise the row keeps its current type.
            if(requireType instanceof DynamicObject){
                this.getModel().setValue("requiretypeid", requireType, row);
            }
            this.getModel().setValue("baseunit", infoMap.get("baseunit"), row);
            this.getModel().setValue("quantity", infoMap.get("quantity"), row);
            // materialplan is written while the flag is still true, so propertyChanged accepts it
            // on an A or B row instead of clearing it.
            this.getModel().setValue("materialplan", infoMap.get("materialplan"), row);

            // 根据交运信息解析并填充发运分类
            String shipmentInvoice = (String)infoMap.get("shipmentinvoice");
            String shipType = MaterialRequestListHelper.resolveShipTypeByShipmentInvoice(shipmentInvoice);
            // When no ship type can be derived from the shipment data, the A value locked by the
            // sourcetype change stays.
            if(shipType != null){
                this.getModel().setValue("shiptype", shipType, row);
                this.getView().setEnable(false, row, new String[]{"shiptype"});
            }
        }finally{
            fillingFromSourceBill = false;
        }
    }

    /**
     * 获取选中行
     */
    protected int getSelectEntryRowIndex() {
        // Returns the first element of the grid's selection array, or -1 when nothing is selected.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * 超链接点击事件，查看来源单据
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        switch (fieldName) {
            // Only the sourcebillno column opens anything; clicks on other hyperlink columns are
            // ignored.
            case "sourcebillno":
                showSourceBill(hyperLinkClickEvent.getRowIndex());
                break;
            default:
                break;
        }
    }

    /**
     * 查看来源单据，根据分录中的来源单据id和来源类型联查
     */
    private void showSourceBill(int rowindex) {
        // The row is the one whose link was clicked, whatever the grid selection.
        Object sourcebillid = this.getModel().getValue("sourcebillid", rowindex);
        String sourceBillEntity = MaterialRequestListHelper.getSourceBillEntity(
                this.getModel().getValue("sourcetype", rowindex));
        // Nothing opens when the row has no source bill id or its source type maps to no entity.
        if (sourcebillid != null && StringUtils.isNotBlank(sourceBillEntity)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(sourceBillEntity);
            showParameter.setPkId(sourcebillid);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The source bill opens in a new main tab in view status, so it cannot be edited from
            // here.
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * 根据系统参数设置wbs、wbs任务、发运组织是否必填，执行组织不必填
     */
    private void setFieldMustInputByParam(){
        // executingorg is made optional here and becomes mandatory only later, through the
        // dirdemand branch of propertyChanged.
        boolean wtoMustInput = ManuSysParamUtils.isWtoMustInputEnabled();
        // WBS/WBS任务/发运组织：受系统参数控制
        setMustInput("entrywbs", wtoMustInput);
        setMustInput("entrytask", wtoMustInput);
        setMustInput("shippingorg", wtoMustInput);
        // 执行组织：不用必填
        setMustInput("executingorg", false);
    }

    private void setMustInput(String key, boolean must){
        // Each key is assumed to be a base-data field; keys missing from the layout are
        // skipped.
        BasedataEdit edit = this.getView().getControl(key);
        if(edit == null){
            return;
        }
        edit.setMustInput(must);
    }

    /**
     * 判断来源类型为项目销售合同(A)或项目销售订单(B)
     */
    private boolean isContractOrSaleSourceType(Object sourceType){
        if(sourceType == null){
            return false;
        }
        // Compares the string form, so any object whose toString gives A or B counts; null and
        // every other code return false.
        String type = sourceType.toString();
        return "A".equals(type) || "B".equals(type);
    }
}
