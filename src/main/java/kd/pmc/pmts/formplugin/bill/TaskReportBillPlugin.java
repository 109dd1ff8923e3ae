/*
 * Drives the task report bill form. It checks toolbar clicks against the report type and
 * recomputes totals and progress ratios when the actual or remaining period or hour fields change.
 * It also keeps each activity row's start and end dates consistent with that row's quantity and
 * unit. New rows in entryentity get a generated document number; when the linked pmts_task already
 * holds a document with that number, its name and type are copied in and locked. Row deletions are
 * gathered in the page cache under deleterows and handed to the Submit operation as a variable, so
 * beforeDeleteRow must run before beforeDoOperation for the list to reach the operation.
 */
package kd.pmc.pmts.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.form.FieldTip;
import kd.bos.form.FieldTip.FieldTipsLevel;
import kd.bos.form.FieldTip.FieldTipsTypes;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务报告单-插件
 */
public class TaskReportBillPlugin extends AbstractBillPlugIn {
    /**
     * Shared error text for the period checks, loaded once per plugin instance through ResManager
     * under its resource key.
     */
    private final String MORETHANZERO = ResManager.loadKDString("实际工期必须大于0。", "TaskReportBillPlugin_0", "mmc-pmts-formplugin");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on the advcontoolbarap toolbar routes its item clicks to beforeItemClick,
        // which holds the draw, save and submit checks.
        Toolbar entrybar=this.getControl("advcontoolbarap");
        entrybar.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    private void initReportBillData() {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // bar_draw only needs a project and returns early, so the report-type checks below apply
        // only to save and submit.
        if (evt.getItemKey().equalsIgnoreCase("bar_draw")) {
            //检查项目
            checkProject(evt);
            return;
        }else if (evt.getItemKey().equalsIgnoreCase("bar_save")||evt.getItemKey().equalsIgnoreCase("bar_submit")) {
            //检查字段实际工期与实际工时
            String reporttype=(String)getModel().getValue("reporttype");
            // With no report type chosen, nothing is checked and the click goes ahead.
            if(reporttype==null){
                return;
            }
            switch (reporttype){
                // Type 1 has no numeric field to check here. Type 2 checks actualperiod and type 3
                // checks actualhour, and each of them cancels the click when the value is not
                // positive.
                case "1":
                    break;
                case "2":
                    checkPeriod(evt);
                    break;
                case "3":
                    //检查字段
                    checkHour(evt);
                    break;
            }
        }
    }

    /**
     * A null hour counts as zero, so an empty field fails the check. The tip is shown either way:
     * with success set to true it clears an earlier error on actualhour, and on failure the click
     * is also cancelled so the save or submit does not proceed.
     */
    private void checkHour(BeforeItemClickEvent evt) {
        //实际工时
        BigDecimal achour = Objects.isNull(getModel().getValue("actualhour")) ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("actualhour");
        FieldTip achptips = new FieldTip(FieldTipsLevel.Error, FieldTipsTypes.others, "actualhour",
                ResManager.loadKDString("实际工期必须大于0。", "TaskReportBillPlugin_1", "mmc-pmts-formplugin"));
        if (achour.compareTo(BigDecimal.ZERO) <= 0) {
            achptips.setSuccess(false);
            getView().showFieldTip(achptips);
            evt.setCancel(true);
        } else {
            achptips.setSuccess(true);
            getView().showFieldTip(achptips);
        }
    }

    /**
     * Applies the same rule as checkHour to actualperiod: a null or non-positive value shows the
     * error tip and cancels the click, and a positive value shows the tip as a success to clear
     * it.
     */
    private void checkPeriod(BeforeItemClickEvent evt) {
        //实际工期
        BigDecimal acperiod = Objects.isNull(getModel().getValue("actualperiod")) ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("actualperiod");
        FieldTip acptips = new FieldTip(FieldTipsLevel.Error, FieldTipsTypes.others, "actualperiod",
                MORETHANZERO);
        if (acperiod.compareTo(BigDecimal.ZERO) <= 0) {
            acptips.setSuccess(false);
            getView().showFieldTip(acptips);
            evt.setCancel(true);
        } else {
            acptips.setSuccess(true);
            getView().showFieldTip(acptips);
        }
    }

    /**
     * Only the presence of a project is checked; cancelling stops the draw action.
     */
    private void checkProject(BeforeItemClickEvent evt) {
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        if (project == null) {
            //项目号不能为空。
            String msg = ResManager.loadKDString("项目号不能为空。", "TaskReportBillPlugin_3", "mmc-pmts-formplugin");
            getView().showTipNotification(msg);
            evt.setCancel(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Routes each changed field to its handler and ignores fields not listed. For
        // actualpercent, the new value (null taken as zero) goes straight to setActualEndDate.
        switch (name) {
            case "actualhour":
                actualhourChange(e);
                break;
            case "needhour":
                needhourChange(e);
                break;
            case "actualperiod":
                actualperiodChange(e);
                break;
            case "needperiod":
                needperiodChange(e);
                break;
            case "actualpercent":
                BigDecimal acprecent = Objects.isNull(e.getChangeSet()[0].getNewValue()) ? BigDecimal.ZERO : (BigDecimal) e.getChangeSet()[0].getNewValue();
                setActualEndDate(acprecent);
                break;
            case "actqty":
            case "acteenddate":
                actHoursEntryEndOrQtyChange(e);
                break;
            case "actestartdate":
                actHoursEntryStartDateChange(e);
                break;
        }
    }

    /**
     * 【实际工时总量】、【实际结束日期】、【实际工时单位】都有值时：【实际开始日期】=【实际结束日期】 - 【实际工时总量】 * 【实际工时单位】
     * 算出的日期年份小于1970年或大于9999年时，提示：请录入符合实际情况的活动实际工时总量。
     * 并且该输入的字段数据要恢复成之前的数据。
     *
     * @param e
     */
    private void actHoursEntryEndOrQtyChange(PropertyChangedArgs e) {
        // Only the first change in the set is used; it gives the entry row whose fields are read.
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal actqty = Objects.isNull(getModel().getValue("actqty", rowIndex)) ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("actqty", rowIndex);
        Date acteenddate = (Date) getModel().getValue("acteenddate", rowIndex);
        DynamicObject actunit = (DynamicObject) getModel().getValue("actunit", rowIndex);
        // Quantity, end date and unit must all be set, and a zero quantity also stops here, so in
        // these cases no date is touched.
        if (actqty.compareTo(BigDecimal.ZERO) == 0 || acteenddate == null || actunit == null) {
            return;
        }

        long millis = this.toMillis(actqty, actunit.getLong("id"));
        // A zero span comes from a unit id other than 8, 9 or 10, or from a quantity that rounds
        // to zero milliseconds; the start date is then left as it is.
        if (millis == 0L) {
            return;
        }
        // Example: an end date at 10:00 with quantity 2 and the 3600000 factor gives 7200000 ms,
        // so the start becomes 08:00 on the same day.
        Date actestartdate = new Date(acteenddate.getTime() - millis);
        Calendar instance = Calendar.getInstance();
        instance.setTime(actestartdate);
        int year = instance.get(Calendar.YEAR);
        // The year is read in the default time zone; a result before 1970 or after 9999 is
        // rejected.
        if (year >= 1970 && year <= 9999) {
            // Wrapping setValue in beginInit and endInit writes the derived date as an
            // initialisation step, so the start-date handler is not triggered in turn. updateView
            // then refreshes the cell.
            getModel().beginInit();
            getModel().setValue("actestartdate", actestartdate, rowIndex);
            getModel().endInit();
            getView().updateView("actestartdate", rowIndex);
        } else {
            // For an out-of-range result, the edited field (actqty or acteenddate) is put back to
            // its old value on the same row and an error notification is shown.
            getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue(), rowIndex);
            String msg = ResManager.loadKDString("请录入符合实际情况的活动实际工时总量。", "TaskReportBillPlugin_4", "mmc-pmts-formplugin");
            getView().showErrorNotification(msg);
        }
    }

    /**
     * Mirrors actHoursEntryEndOrQtyChange: the new start date plus quantity times the unit span
     * gives the end date. For example, a start at 08:00 with quantity 30 and the 60000 factor
     * gives 1800000 ms, so the end is 08:30.
     */
    private void actHoursEntryStartDateChange(PropertyChangedArgs e) {
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal actqty = Objects.isNull(getModel().getValue("actqty", rowIndex)) ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("actqty", rowIndex);
        Date actestartdate = (Date) getModel().getValue("actestartdate", rowIndex);
        DynamicObject actunit = (DynamicObject) getModel().getValue("actunit", rowIndex);
        if (actqty.compareTo(BigDecimal.ZERO) == 0 || actestartdate == null || actunit == null) {
            return;
        }

        long millis = this.toMillis(actqty, actunit.getLong("id"));
        if (millis == 0L) {
            return;
        }
        Date acteenddate = new Date(actestartdate.getTime() + millis);
        Calendar instance = Calendar.getInstance();
        instance.setTime(acteenddate);
        int year = instance.get(Calendar.YEAR);
        if (year >= 1970 && year <= 9999) {
            getModel().beginInit();
            getModel().setValue("acteenddate", acteenddate, rowIndex);
            getModel().endInit();
            getView().updateView("acteenddate", rowIndex);
        } else {
            // Only actestartdate reaches this method, so it is the start date that is restored
            // when the end date would fall outside 1970 to 9999.
            getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue(), rowIndex);
            String msg = ResManager.loadKDString("请录入符合实际情况的活动实际工时总量。", "TaskReportBillPlugin_4", "mmc-pmts-formplugin");
            getView().showErrorNotification(msg);
        }
    }

    /**
     * Converts a quantity in the unit with the given id into milliseconds. Ids other than 8, 9 and
     * 10 give 0, which both callers treat as "leave the dates alone".
     */
    private long toMillis(final BigDecimal actqty, final long unitId) {
        BigDecimal millisPerUnit;
        if (unitId == 8L /*"秒"*/) {
            millisPerUnit = BigDecimal.valueOf(1000L/*毫秒*/);
        } else if (unitId == 9L/*"分钟"*/) {
            millisPerUnit = BigDecimal.valueOf(60000L/*分钟转换到毫秒则是 60*1000 毫秒*/);
        } else if (unitId == 10L/*"小时"*/) {
            millisPerUnit = BigDecimal.valueOf(3600000L/*小时转换到毫秒则是 60*60*1000 毫秒*/);
        } else {
            return 0L;
        }
        // Rounds half up to whole milliseconds: 1.5 with factor 1000 gives 1500, and 0.0004 gives
        // 0. longValue keeps only the low 64 bits if the product exceeds the long range.
        return actqty.multiply(millisPerUnit).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /**
     * 填写类型为工期时，剩余工期值改变
     */
    private void needperiodChange(PropertyChangedArgs e) {
        // A null remaining or actual period counts as zero. The total period is rewritten as
        // remaining plus actual before the plan period is checked.
        BigDecimal ndperiod = Objects.isNull(e.getChangeSet()[0].getNewValue()) ? BigDecimal.ZERO : (BigDecimal) e.getChangeSet()[0].getNewValue();
        BigDecimal atperiod = Objects.isNull(getModel().getValue("actualperiod")) ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("actualperiod");
        //总工期
        getModel().setValue("totalperiod", ndperiod.add(atperiod));
        BigDecimal planperiod = (BigDecimal) getModel().getValue("planperiod");
        //进度比例=（计划工期-剩余工期）/计划工期
        if (!Objects.isNull(planperiod) && BigDecimal.ZERO.compareTo(planperiod) < 0) {
            BigDecimal calperiod = planperiod.subtract(ndperiod);
            BigDecimal periodpc = calperiod.divide(planperiod, 4, RoundingMode.HALF_UP);
            getModel().setValue("periodprecent", periodpc);
            //判断实际完成日期
            setActualEndDate(periodpc.multiply(new BigDecimal(100)));
        } else {
            // With no plan period, or a non-positive one, the ratio and end date are left
            // unchanged and planperiod gets an error tip.
            FieldTip plptips = new FieldTip(FieldTipsLevel.Error, FieldTipsTypes.others, "planperiod",
                    MORETHANZERO);
            plptips.setSuccess(false);
            getView().showFieldTip(plptips);
        }
    }

    private void actualperiodChange(PropertyChangedArgs e) {
        BigDecimal acperiod = Objects.isNull(e.getChangeSet()[0].getNewValue()) ? BigDecimal.ZERO : (BigDecimal) e.getChangeSet()[0].getNewValue();
        FieldTip acptips = new FieldTip(FieldTipsLevel.Error, FieldTipsTypes.others, "actualperiod",
                MORETHANZERO);
        // A non-positive actual period only shows the error. The total is updated only for a
        // positive value, so the last total stays in the other case.
        if (acperiod.compareTo(BigDecimal.ZERO) <= 0) {
            acptips.setSuccess(false);
            getView().showFieldTip(acptips);
        } else {
            acptips.setSuccess(true);
            getView().showFieldTip(acptips);
            BigDecimal ndpr = Objects.isNull(getModel().getValue("needperiod")) ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("needperiod");
            //总工期= 剩余工期+实际工期
            getModel().setValue("totalperiod", acperiod.add(ndpr));
        }
    }

    /**
     * 填写类型为工时时，剩余工时值改变
     */
    private void needhourChange(PropertyChangedArgs e) {
        // Total hours are actual plus remaining, with null taken as zero. The total is written
        // before the zero check, so it is refreshed even when no ratio can be computed.
        BigDecimal ndhour = Objects.isNull(e.getChangeSet()[0].getNewValue()) ? BigDecimal.ZERO : (BigDecimal) e.getChangeSet()[0].getNewValue();
        BigDecimal athour = Objects.isNull(getModel().getValue("actualhour")) ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("actualhour");
        //总工时
        getModel().setValue("totalhour", athour.add(ndhour));
        //总工时为0时不计算进度
        if (athour.add(ndhour).compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        //计算工时进度
        BigDecimal hourpc = athour.divide(athour.add(ndhour), 4, RoundingMode.HALF_UP);
        // The ratio is actual over total at four decimals; for example, actual 3 and remaining 1
        // give 0.7500. The zero-total return above keeps this division from dividing by zero.
        getModel().setValue("hourprecent", hourpc);
        //判断实际完成日期
        setActualEndDate(hourpc.multiply(new BigDecimal(100)));
    }

    private void actualhourChange(PropertyChangedArgs e) {
        //实际工时
        BigDecimal achour = Objects.isNull(e.getChangeSet()[0].getNewValue()) ? BigDecimal.ZERO : (BigDecimal) e.getChangeSet()[0].getNewValue();
        FieldTip achptips = new FieldTip(FieldTipsLevel.Error, FieldTipsTypes.others, "actualhour",
                ResManager.loadKDString("实际工期必须大于0。", "TaskReportBillPlugin_1", "mmc-pmts-formplugin"));
        // Unlike needhourChange, the total and ratio here are recomputed only for a positive new
        // actual hour; otherwise only the error tip is shown.
        if (achour.compareTo(BigDecimal.ZERO) <= 0) {
            achptips.setSuccess(false);
            getView().showFieldTip(achptips);
        } else {
            achptips.setSuccess(true);
            getView().showFieldTip(achptips);
            //剩余工时
            BigDecimal ndhour = Objects.isNull(getModel().getValue("needhour")) ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("needhour");
            //总工时
            getModel().setValue("totalhour", achour.add(ndhour));
            //计算工时进度
            BigDecimal hourpc = achour.divide(achour.add(ndhour), 4, RoundingMode.HALF_UP);
            getModel().setValue("hourprecent", hourpc);
            //判断实际完成日期
            setActualEndDate(hourpc.multiply(new BigDecimal(100)));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only rows of entryentity are filled in; rows of other entries get just the base
        // handling.
        if (!"entryentity".equals(entryName)) {
            return;
        }
        if (e.getRowDataEntities().length > 0) {
            int rowindex = e.getRowDataEntities()[0].getRowIndex();
            DynamicObject task = (DynamicObject) this.getModel().getValue("task");
            // Without a linked task no document number is built, since getDocNumber reads the
            // task's number.
            if (task == null) {
                return;
            }
            String number = getDocNumber(rowindex);
            //设置文档编码
            getModel().setValue("docnumber", number, rowindex);
            // The current user is set, by id, as the uploader of the new row.
            getModel().setItemValueByID("uploadperson", RequestContext.get().getCurrUserId(), rowindex);
            // Loads the linked pmts_task only if one of its documententry rows has the generated
            // number. A null result means no row does, and the new row keeps just its number and
            // uploader.
            QFilter qFilter = new QFilter("id", "=", task.get("id"));
            qFilter.and(new QFilter("documententry.docnumber", "=", number));
            task = BusinessDataServiceHelper.loadSingle("pmts_task",
                    "documententry.docnumber,documententry.docname,documententry.doctype",
                    qFilter.toArray());
            if (task == null) {
                return;
            }
            DynamicObjectCollection docentrys = task.getDynamicObjectCollection("documententry");
            // The matching document row is found again by number, ignoring case. Its name and type
            // are copied, the upload date is set to now, and the three document fields are locked
            // on this row.
            for (DynamicObject entry : docentrys) {
                if (entry.getString("docnumber").equalsIgnoreCase(number)) {
                    getModel().setValue("docnumber", number, rowindex);
                    getModel().setValue("docname", entry.get("docname"), rowindex);
                    getModel().setValue("doctype", entry.get("doctype"), rowindex);
                    getModel().setValue("uploaddate", new Date(), rowindex);
                    getView().setEnable(Boolean.FALSE, rowindex, new String[]{"docnumber", "docname", "doctype"});
                    return;
                }
            }

        }
    }

    private void initData() {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Required fields are set after data binding, so they follow the task bound to the form.
        this.initMustInput();
    }

    /**
     * 填写为进度时，实际完成为必填
     * 填写为工期时，实际工期、剩余工期为必填
     * 填写为工时时，实际工时、剩余工时为必填
     */
    public void initMustInput() {
        //查询关联的任务单的维度值
        DynamicObject task = (DynamicObject) this.getModel().getValue("task");
        if (task == null) {
            return;
        }
        // percenttype decides the required fields: 1 makes actualpercent required, 2 makes
        // actualperiod and needperiod required, and 3 makes actualhour and needhour required. Any
        // other value sets nothing.
        String type = task.getString("percenttype");
        switch (type) {
            case "1":
                //进度
                DecimalEdit actualpercent = this.getView().getControl("actualpercent");
                actualpercent.setMustInput(true);
                break;
            case "2":
                //工期
                DecimalEdit actualperiod = this.getView().getControl("actualperiod");
                actualperiod.setMustInput(true);
                DecimalEdit needperiod = this.getView().getControl("needperiod");
                needperiod.setMustInput(true);
                break;
            case "3":
                //工时
                DecimalEdit actualhour = this.getView().getControl("actualhour");
                actualhour.setMustInput(true);
                DecimalEdit needhour = this.getView().getControl("needhour");
                needhour.setMustInput(true);
                break;
        }
    }

    /**
     * 判断实际完成日期（百分比100% -->当前日期）
     *
     * @param percent
     */
    private void setActualEndDate(BigDecimal percent) {
        // compareTo ignores scale, so 100 and 100.00 both match. Any other value clears
        // actualenddate.
        if (percent.compareTo(new BigDecimal(100)) == 0) {
            getModel().setValue("actualenddate", new Date());
        } else {
            getModel().setValue("actualenddate", null);
        }
        //刷新界面
        this.getView().updateView("actualenddate");
    }

    /**
     * 查询TASK从列表选中的数据
     */
    private DynamicObject getSelectTask() {
        // Reads the taskids custom parameter as a JSON map and loads pmts_task by the map's first
        // key. Returns null when the parameter is absent.
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        //获取选中的任务参数
        Object taskPk = showParameter.getCustomParam("taskids");
        if (taskPk == null) {
            return null;
        }
        String ids = taskPk.toString();
        Map dataMap = SerializationUtils.fromJsonString(ids, Map.class);
        return BusinessDataServiceHelper.loadSingle(dataMap.keySet().iterator().next(), "pmts_task");
    }

    /**
     * 计算编码
     *
     * @param rowindex
     * @return
     */
    private String getDocNumber(int rowindex) {
        String number = "";
        StringBuilder docnumber = new StringBuilder();
        //编码规则：任务编号-WD-6位顺序号，已存在则顺延
        DynamicObject task = (DynamicObject) this.getModel().getValue("task");
        // The number is the task number in upper case, then -WD-, then the row position plus one
        // padded to six digits. For example, task ab1 at row index 0 gives AB1-WD-000001.
        docnumber.append(StringUtils.upperCase(task.getString("number")))
                .append("-WD-")
                .append(String.format("%06d", rowindex + 1));
        number = docnumber.toString();
        // Collects the docnumber of every row in entryentity, to test the candidate number against
        // them.
        int size = this.getModel().getEntryEntity("entryentity").size();
        List<String> docNumbers = new ArrayList<>(10);
        for (int i = 0; i < size; i++) {
            docNumbers.add(String.valueOf(getModel().getValue("docnumber", i)));
        }
        // On a clash, the position is bumped and the method calls itself again until a free number
        // appears. For example, if AB1-WD-000003 exists when index 2 is tried, AB1-WD-000004 is
        // tried next.
        if (!docNumbers.isEmpty() && docNumbers.contains(docnumber.toString())) {
            rowindex += 1;
            number = getDocNumber(rowindex);
        }
        return number;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When the model is dirty and its change description contains the localized entry text,
        // the changed flag is cleared, so such changes are not counted as unsaved at close.
        if (this.getModel().getDataChanged()) {
            String changeDesc = this.getModel().getChangeDesc();
            if (changeDesc.contains(ResManager.loadKDString("单据体", "TaskReportBillPlugin_2", "mmc-pmts-formplugin"))) {
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if (e.getEntryProp() == null) {
            return;
        }
        String entryName = e.getEntryProp().getName();
        if (!"entryentity".equals(entryName)) {
            return;
        }
        List<Map<Object, String>> deleterows = null;
        // The deleterows list lives in the page cache as JSON, and each call appends to it, so it
        // accumulates across several deletions.
        if (Objects.isNull(this.getPageCache().get("deleterows"))) {
            deleterows = new ArrayList<>();
        } else {
            deleterows = (List) SerializationUtils.fromJsonStringToList(this.getPageCache().get("deleterows"), Object.class);
        }
        for (int i : e.getRowIndexs()) {
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", i);
            // Only rows with a positive id are recorded, each as a one-entry map from id to
            // docnumber.
            if (row.getLong("id") > 0) {
                Map<Object, String> param = new HashMap<>();
                param.put(row.get("id"), row.getString("docnumber"));
                deleterows.add(param);
            }
        }
        this.getPageCache().put("deleterows", SerializationUtils.toJsonString(deleterows));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only Submit carries the list, passed as the deleterows option variable; the value is
        // null if no row was ever recorded.
        if (e.getSource() instanceof Submit) {
            Submit submit = (Submit) e.getSource();
            submit.getOption().setVariableValue("deleterows", this.getPageCache().get("deleterows"));
        }
    }

}
