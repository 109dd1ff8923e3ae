/*
 * Drives the entry editing of a project material-requirement form: when the project, WBS, task,
 * material or requirement-type fields change, it clears dependent values, fills the row's
 * organisation fields, and recomputes the requirement date from a task or WBS date plus an offset
 * measured against the project's work calendar. Save is intercepted when any requirement date is
 * not a workday in that calendar. The plugin then asks the user, records that it asked in the page
 * cache, and re-issues save from the confirm callback. The page-cache flag "isMaterialDealed" lets
 * only that one re-issued save skip the check. Organisation and calendar data are read through the
 * platform's service helpers, and the row index passed between helpers always addresses the same
 * row of "entryentity".
 */
package kd.pmc.pmts.formplugin.workbench;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Also acts as its own F7 listener, but registerListener attaches it only to the
 * executing-organisation field, so beforeF7Select only filters that picker.
 */
public class FieldChangeBatFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String PLANSTARTDATE = "planstartdate";
    private static final String PLANENDDATE = "planenddate";
    /**
     * Milliseconds in 12 hours (43,200,000) and in 24 hours (86,400,000); BigDecimal keeps the
     * date offset arithmetic in propertyChanged exact before it is turned back into a long.
     */
    public static final BigDecimal HAFL_DAY = BigDecimal.valueOf(1000 * 60 * 60 * 12);
    public static final BigDecimal ONE_DAY = BigDecimal.valueOf(1000L * 60 * 60 * 24);
    // 分录组织字段key
    private static final String ENTRY_ACCOUNTORG = "accountorg";
    private static final String ENTRY_SHIPPINGORG = "shippingorg";
    private static final String ENTRY_EXECUTINGORG = "executingorg";
    // 物料属性编码
    private static final String MATERIAL_ATTR_SELFMADE = "10030";
    private static final String MATERIAL_ATTR_PURCHASED = "10040";
    private static final String MATERIAL_ATTR_OUTSOURCING = "10050";

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setCalValid();
        refreshSuggestSupplyVisibility();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The null check lets the plugin run on layouts that do not place the
        // executing-organisation control.
        BasedataEdit executingOrgEdit = this.getView().getControl(ENTRY_EXECUTINGORG);
        if (executingOrgEdit != null) {
            executingOrgEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only "save" is validated here; "submit" and other operations skip the requirement-date
        // workday check.
        switch (operateKey) {
            case "save":
                this.checkReqdateDate(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A missing or failed result leaves the view as it is, so the user keeps unsaved edits
        // after an error.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                // Reloads the bill after state-changing operations so status and server-filled
                // fields shown on the form are current.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the save and raises a Yes/No confirm listing the rows whose requirement date the
     * calendar reports as a non-workday. With no project, no project calendar or no flagged rows,
     * the save goes ahead untouched. A project without a creating organisation aborts the save
     * with a business exception.
     */
    private void checkReqdateDate(BeforeDoOperationEventArgs args) {
        String isMaterialDealed = (String) this.getView().getPageCache().get("isMaterialDealed");
        // The flag is "true" only while a confirm raised by this method is pending or its
        // re-issued save is running. That save passes through here again and must not prompt a
        // second time.
        if (!"true".equals(isMaterialDealed)) {
            // 添加需求日期的提示
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if (null == project) {
                return;
            }
            DynamicObject pjcale = (DynamicObject) project.get("pjcale");
            if (pjcale == null) {
                return;
            }
            DynamicObject createorg = (DynamicObject) project.get("createorg");
            if (createorg == null) {
                throw new KDBizException(ResManager.loadKDString("创建组织为空。", "FieldChangeBatFormPlugin_0", "mmc-pmts-formplugin"));
            }
            Long createOrgId = (Long) createorg.get("id");
            Long pjcaleId = (Long) pjcale.get("id");
            int size = this.getModel().getEntryEntity("entryentity").size();
            List<String> changeList = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                Date reqdate = (Date) this.getModel().getValue("reqdate", i);
                if (reqdate == null) {
                    continue;
                }
                // Calendar type codes "3" and "4" are the ones treated as non-workdays for the
                // prompt; every other returned type passes.
                String reqDateType = CalendarHelper.getWorkDateType(createOrgId, "A", "C", pjcaleId, reqdate);
                if (StringUtils.equals(reqDateType, "4") || StringUtils.equals(reqDateType, "3")) {
                    // Stores 1-based row numbers for display. For example, flagged rows 0 and 2
                    // become ["1","3"] and appear in the message as "1、3".
                    changeList.add(Integer.toString(i + 1));
                }
            }
            if (changeList.size() > 0) {
                String tips = ResManager.loadKDString("选择“是”，使用当前输入日期继续提交；\r\n选择“否”，使用下一个工作日提交。", "FieldChangeBatFormPlugin_1", "mmc-fmm-formplugin");
                ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isExceed", this);
                // The row list goes to the dialog as JSON custom data, so confirmCallBack gets the
                // same rows back without recomputing them.
                this.getView().showConfirm(ResManager.loadKDString("第%s行需求日期不在日历工作日，是否按当前日期继续保存？", "FieldChangeBatFormPlugin_2",
                                "mmc-pmts-formplugin", new Object[]{String.join("、", changeList)}), tips,
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, startExceed, null, SerializationUtils.toJsonString(changeList));
                // Setting the flag and cancelling happen together: this save stops, and the save
                // re-issued from the callback is let through.
                this.getView().getPageCache().put("isMaterialDealed", "true");
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // "No" moves each listed row to the calendar's next workday, "Yes" keeps the dates; both
        // re-issue save. It reads project, calendar and creating organisation again from the
        // model, since only the row list travels with the dialog.
        if ("isExceed".equals(messageBoxClosedEvent.getCallBackId())) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            DynamicObject pjcale = (DynamicObject) project.get("pjcale");
            DynamicObject createorg = (DynamicObject) project.get("createorg");
            if (createorg == null) {
                throw new KDBizException(ResManager.loadKDString("创建组织为空。", "FieldChangeBatFormPlugin_0", "mmc-pmts-formplugin"));
            }
            Long createOrgId = (Long) createorg.get("id");
            Long pjcaleId = (Long) pjcale.get("id");
            // The first element of the returned "data" array supplies the calendar's overall start
            // and end dates, used to bound the replacement dates.
            JSONObject calendarData = CalendarHelper.getCalendarData(createOrgId, "A", "C", pjcaleId, null, null);
            Date startdate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("startdate");
            Date enddate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("enddate");
            if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                List<String> changeList = SerializationUtils.fromJsonString(messageBoxClosedEvent.getCustomVaule(), List.class);
                for (String seq : changeList) {
                    int rowIndex = Integer.parseInt(seq) - 1;
                    Date reqdate = (Date) this.getModel().getValue("reqdate", rowIndex);
                    // The row number from the list is turned back into a 0-based index, e.g. "3"
                    // becomes 2. When the helper finds no workday, the original date is kept.
                    Date firstReqWorkDate = CalendarHelper.getFirstWorkDate(createOrgId, "A", "C", pjcaleId, reqdate, true);
                    if (firstReqWorkDate == null) {
                        firstReqWorkDate = reqdate;
                    }
                    // A replacement workday outside the calendar's start/end range leaves that
                    // row's date unchanged instead of storing a date the picker would not allow.
                    if (isIllegalDate(startdate, enddate, firstReqWorkDate)) { // 超出日历范围的日期
                        continue;
                    }
                    this.getModel().setValue("reqdate", firstReqWorkDate, rowIndex);
                }
                // The re-issued save reaches checkReqdateDate while the flag is still set, so it
                // is not prompted again.
                this.getView().invokeOperation("save");
            } else if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("save");
            }
            // Cleared whatever button closed the dialog, so the next save started by the user is
            // checked again.
            this.getView().getPageCache().remove("isMaterialDealed");
        }
    }

    /**
     * True when the date falls before startDate or after endDate; both bounds count as inside.
     * With a range of 1–31 of a month, the 31st is legal and the next day is not.
     */
    private boolean isIllegalDate(Date startDate, Date endDate, Date date) {
        return startDate.compareTo(date) > 0 || endDate.compareTo(date) < 0;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取本次更新的字段
        ChangeData[] changeSet = e.getChangeSet();

        // Only the first change is read, so the row logic below handles one changed row per event.
        ChangeData changeData = changeSet[0];

        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        String fieldKey = e.getProperty().getName();

        // Setting the first project (old value null) or clearing it leaves WBS and task alone.
        // Only a switch between two projects clears them, because WBS and task belong to a
        // project.
        if (StringUtils.equals(fieldKey, "project")) {
            if (oldValue == null || newValue == null) {
                // ignore
            } else {
                // beginInit/endInit wrap the clearing so these resets are not handled as field
                // edits; this keeps the entrywbs and entrytask branches below from firing for
                // every row.
                this.getModel().beginInit();

                this.getModel().setValue("wbs", null);
                this.getModel().setValue("task", null);

                int size = this.getModel().getEntryEntity("entryentity").size();
                for (int i = 0; i < size; i++) {
                    this.getModel().setValue("entrywbs", null, i);
                    this.getModel().setValue("entrytask", null, i);
                }
                this.getModel().endInit();
            }
            // Runs even when nothing was cleared, so the date picker limits always follow the
            // current project calendar.
            this.getView().updateView();
            // 设置有效时间
            this.setCalValid();
        } else if (StringUtils.equals(fieldKey, "entrywbs")) {
            if (newValue == null) {
                // ignore
            } else {
                int rowIndex = changeData.getRowIndex();
                DynamicObject taskDyn = (DynamicObject) this.getModel().getValue("entrytask", rowIndex);

                DynamicObject wbsDyn = (DynamicObject) this.getModel().getValue("entrywbs", rowIndex);

                // A task whose own WBS differs from the newly chosen WBS is dropped so the row
                // never pairs a task with a foreign WBS.
                if ((taskDyn != null) && (taskDyn.getLong("wbs.id") != wbsDyn.getLong("id"))) {
                    this.getModel().setValue("entrytask", null, rowIndex);
                }
                // WBS 切换后，收货组织和执行组织是核算组织相关，必须重置
                this.fillOrgForEntryRow(rowIndex);
            }
        } else if (StringUtils.equals(fieldKey, "entrytask")) {
            if (newValue != null) {
                int rowIndex = changeData.getRowIndex();
                DynamicObject taskDyn = (DynamicObject) this.getModel().getValue("entrytask", rowIndex);

                if (taskDyn != null) {
                    // Setting entrywbs to the task's WBS can raise the entrywbs branch. Its task
                    // check then passes because the WBS now matches, so the task is kept.
                    this.getModel().setValue("entrywbs", taskDyn.getDynamicObject("wbs"), rowIndex);
                }
                // 任务节点切换后，收货组织和执行组织也需要重新取值
                this.fillOrgForEntryRow(rowIndex);
            }
        } else if (StringUtils.equals(fieldKey, "requiretypeid")) {
            // The row comes from the entry's current row, not from changeData, which assumes the
            // edit happened on the focused row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");

            DynamicObject requiretype = (DynamicObject) this.getModel().getValue("requiretypeid", rowIndex);

            boolean directdemand = (requiretype == null) ? false : requiretype.getBoolean("orderinvolvedmrp");

            if (directdemand) {
                // 直耗需求
                this.setMaterialProperty(rowIndex);
            }

            boolean isAdvanceDemand = (requiretype == null) ? false : requiretype.getBoolean("isadvancedemand");
            // Advance-demand types clear the planned-cost flag; any other type, and an empty type,
            // set it.
            if (isAdvanceDemand) {
                this.getModel().setValue("plannedcost", Boolean.valueOf(false), rowIndex);
            } else {
                this.getModel().setValue("plannedcost", Boolean.valueOf(true), rowIndex);
            }
            // 需求分类切换后，执行组织也要随之更新
            this.refreshExecutingOrgForRow(rowIndex);
        } else if (StringUtils.equals(fieldKey, "materialplan")) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.setMaterialProperty(rowIndex);
            DynamicObject requiretype = (DynamicObject) this.getModel().getValue("requiretypeid", rowIndex);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Map<Long, Set<Long>> orgmaterials = new HashMap<>(16);
            Set<Long> materialIds = new HashSet<>(16);
            // The requirement-type service is asked per organisation for a set of material ids and
            // answers with a map keyed by organisation id text followed by material id text. For
            // example, org "100" with material "200" is looked up as "100200".
            String billType = "pmts_materialreqlist";
            Long newRequireType = 0L;
            // 重新带出需求类别
            if (newValue != null) {
                materialIds.add(((DynamicObject) newValue).getLong("id"));
                orgmaterials.put(org.getLong("id"), materialIds);
                Map<String, Long> requireTypes = (Map<String, Long>) DispatchServiceHelper.invokeBizService("bd",
                        "sbd", "RequireTypeService", "getRequireType", new Object[]{orgmaterials, billType});
                newRequireType = requireTypes.get(org.getString("id").concat(((DynamicObject) newValue).getString("id")));
            }

            // With no type for the new material, the current type is cleared only if it equals the
            // type the old material would have produced. A type the user picked by hand is kept; a
            // type that came from the old material is removed and the field unlocked.
            if ((newRequireType == null) || (newRequireType == 0L)) {
                // 原来输入过物料，后又修改或清空了物料
                if ((requiretype != null) && (oldValue != null)) {
                    materialIds.add(((DynamicObject) oldValue).getLong("id"));
                    orgmaterials.put(org.getLong("id"), materialIds);
                    Map<String, Long> requireTypes = (Map<String, Long>) DispatchServiceHelper.invokeBizService("bd", "sbd",
                            "RequireTypeService", "getRequireType", new Object[]{orgmaterials, billType});
                    Long oldRequireType = requireTypes.get(org.getString("id").concat(((DynamicObject) oldValue).getString("id")));
                    // materialIds may already hold the new material's id at this point, so both
                    // ids go to the service; only the old material's key is read back.
                    if ((oldRequireType != null) && (oldRequireType != 0L) && (requiretype.get("id").equals(oldRequireType))) {
                        this.getModel().setValue("requiretypeid", null, rowIndex);
                        this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"requiretypeid"});
                    }
                }
            } else {
                // A type found from the material is set and locked so the user cannot override it
                // for this row.
                this.getModel().setValue("requiretypeid", newRequireType, rowIndex);
                this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"requiretypeid"});
            }
            // 物料切换后，执行组织也要随之更新
            this.refreshExecutingOrgForRow(rowIndex);
        } else if (StringUtils.equals(fieldKey, "quantity")) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            BigDecimal quantity = (BigDecimal) this.getModel().getValue("quantity", rowIndex);
            if (quantity != null) {
                // 向下舍位到整数位，若与原值不等 => 非整数
                BigDecimal integerPart = quantity.setScale(0, RoundingMode.DOWN);
                if (quantity.compareTo(integerPart) != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入正整数。", "FieldChangeBatFormPlugin_3", "mmc-pmts-formplugin"));
                    this.getModel().setValue("quantity", oldValue, rowIndex);
                }
            }
        } else if (StringUtils.equals(fieldKey, "materialproperty")) {
            // 切换物料属性时，只有含有采购件/委外件 才显示建议供应字段
            this.refreshSuggestSupplyVisibility();
        } else if (StringUtils.equals(fieldKey, ENTRY_SHIPPINGORG)) {
            // 发货组织改变时，自动带出对应的收货组织
            int rowIndex = changeData.getRowIndex();
            DynamicObject shippingOrg = (DynamicObject) newValue;
            // Any shipping-organisation change, including one made by fillOrgForEntryRow,
            // re-derives the receiving organisation; a cleared value clears it.
            this.fillRecvOrgForEntryRow(rowIndex, shippingOrg);
        } else if (StringUtils.equals(fieldKey, "linetype") && newValue != null) {
            int rowIndex = changeData.getRowIndex();
            DynamicObject linetype = (DynamicObject) newValue;
            DynamicObject serviceAttr = linetype.getDynamicObject("serviceattribute");
            String serviceAttrNumber = serviceAttr != null ? serviceAttr.getString("number") : null;
            // 服务：2001, 服务费用 2002  需要勾上直耗需求
            boolean isServiceOrExpense = "2001".equals(serviceAttrNumber) || "2002".equals(serviceAttrNumber);
            if (isServiceOrExpense) {
                this.getModel().setValue("dirdemand", true, rowIndex);
            }
        }

        // Runs after the branches above, so a task change first fixes WBS and organisations and
        // then recomputes the requirement date from the updated row.
        if (StringUtils.equals(fieldKey, "entrytask") || StringUtils.equals(fieldKey, "reqtimetype")
                || StringUtils.equals(fieldKey, "deviationdays")) {
            int rowIndex = changeData.getRowIndex();
            String reqtimetype = (String) this.getModel().getValue("reqtimetype", rowIndex);
            if (StringUtils.isNotEmpty(reqtimetype)) {
                DynamicObject task = (DynamicObject) this.getModel().getValue("entrytask", rowIndex);
                DynamicObject wbs = (DynamicObject) this.getModel().getValue("entrywbs", rowIndex);
                Timestamp date = null;
                int deviationdays = ((Integer) this.getModel().getValue("deviationdays", rowIndex));

                // A and B read the task's plan start or end, D and E read the WBS's. C sets the
                // offset to zero and leaves no base date, so the requirement date is cleared. An
                // unknown code also leaves it null.
                switch (reqtimetype) {
                    case "A":
                        date = getTimestampFromQuery("pmts_task", PLANSTARTDATE, task, PLANSTARTDATE);

                        break;
                    case "B":
                        date = getTimestampFromQuery("pmts_task", PLANENDDATE, task, PLANENDDATE);

                        break;
                    case "C":
                        // Rows with a base date but no project calendar skip the loop and add the
                        // offset as plain calendar days below.
                        this.getModel().setValue("deviationdays", Integer.valueOf(0), rowIndex);
                        break;
                    case "D":
                        date = getTimestampFromQuery("pmts_wbs", PLANSTARTDATE, wbs, PLANSTARTDATE);

                        break;
                    case "E":
                        date = getTimestampFromQuery("pmts_wbs", PLANENDDATE, wbs, PLANENDDATE);
                        break;
                    default:
                        break;
                }

                if (date != null) {
                    // 若有工作日历
                    DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                    DynamicObject pjcale = null;
                    if (null != project) {
                        pjcale = (DynamicObject) project.get("pjcale");
                    }
                    if (pjcale != null) {
                        Object pjcaleId = pjcale.get("id");

                        DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar", "dateentry,workdate,datetype",
                                new QFilter[]{new QFilter("id", "=", pjcaleId)});

                        // Walks the calendar's date entries to push the target date forward. Entry
                        // type "2" adds half a day and type "3" or "4" adds a full day, so the offset
                        // is counted past those days.
                        DynamicObjectCollection dateentry = (DynamicObjectCollection) calendarObj.get("dateentry");

                        // 初始日期
                        BigDecimal preTime = BigDecimal.valueOf(date.getTime());
                        // 末端时间往后推位移
                        BigDecimal targetTime = ONE_DAY.multiply(BigDecimal.valueOf(deviationdays)).add(preTime);
                        // Entries are taken in collection order. Days ending on or before the base
                        // date are skipped, and the walk stops at the first day starting after the
                        // target. Example: base at day 0 midnight, offset 2, target day 2. Day 0
                        // adds nothing; day 1 of type "3" or "4" moves the target to day 3; day 2 ends at
                        // day 3, which is not past it; day 3 ends at day 4 and stops the walk. The
                        // result is day 3.
                        for (DynamicObject calendarDay : dateentry) {
                            Date workDate = (Date) calendarDay.get("workdate");
                            BigDecimal workTime = BigDecimal.valueOf(workDate.getTime()).add(ONE_DAY);
                            if (workTime.compareTo(preTime) <= 0) {
                                continue;
                            }

                            if (calendarDay.get("datetype").equals("2")) {
                                targetTime = targetTime.add(HAFL_DAY);
                            } else if (calendarDay.get("datetype").equals("4") || calendarDay.get("datetype").equals("3")) {
                                targetTime = targetTime.add(ONE_DAY);
                            }

                            // The target is checked after this entry's addition, so a day ending
                            // exactly at the target is still counted.
                            if (workTime.compareTo(targetTime) > 0) {
                                break;
                            }

                        }

                        // The computed value is stored as the requirement date and the handler
                        // returns, so the plain day addition below is only reached without a
                        // project calendar.
                        Date newTimestamp = new Date(targetTime.longValue());
                        this.getModel().setValue("reqdate", newTimestamp, rowIndex);
                        return;
                    }

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // Adds whole days, and a negative offset moves the date earlier.
                    calendar.add(Calendar.DATE, deviationdays);

                    this.getModel().setValue("reqdate", calendar.getTime(), rowIndex);
                } else {
                    // With no base date, or no time type, the requirement date is cleared rather
                    // than left stale.
                    this.getModel().setValue("reqdate", null, rowIndex);
                }
            } else {
                this.getModel().setValue("reqdate", null, rowIndex);
            }
        }
    }

    /**
     * Looks up the material's planning record by master id and copies its material attribute to
     * the row. The attribute may come as a referenced object with a number or as a plain value. A
     * material with no planning record defaults to self-made, and clearing the material clears the
     * property. Setting materialproperty raises the branch that refreshes the suggested-supply
     * column.
     */
    private void setMaterialProperty(int rowIndex) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("materialplan", rowIndex);
        if (material != null) {
            DynamicObject materialPlan = QueryServiceHelper.queryOne("mpdm_materialplan", "id, number, materialattr", new QFilter[]{
                    new QFilter("masterid", "=", material.getPkValue())
            });
            if (materialPlan != null) {
                Object materialAttrObj = materialPlan.get("materialattr");
                String materialAttr = null;
                if (materialAttrObj instanceof DynamicObject) {
                    materialAttr = ((DynamicObject) materialAttrObj).getString("number");
                } else if (materialAttrObj != null) {
                    materialAttr = materialAttrObj.toString();
                }
                
                // 校验物料属性值
                if (!MATERIAL_ATTR_SELFMADE.equals(materialAttr)
                        && !MATERIAL_ATTR_PURCHASED.equals(materialAttr)
                        && !MATERIAL_ATTR_OUTSOURCING.equals(materialAttr)) {
                    // Unknown or empty attributes become self-made, so the executing-organisation
                    // logic always sees one of the three codes when a material is present.
                    materialAttr = MATERIAL_ATTR_SELFMADE;
                }
                this.getModel().setValue("materialproperty", materialAttr, rowIndex);
            } else {
                this.getModel().setValue("materialproperty", MATERIAL_ATTR_SELFMADE, rowIndex);
            }
        } else {
            this.getModel().setValue("materialproperty", null, rowIndex);
        }
    }

    /**
     * Reads one date column from the row with the given object's id; a null object or a missing
     * row gives null, which clears the requirement date in propertyChanged.
     */
    private Timestamp getTimestampFromQuery(String table, String fields, DynamicObject object, String timestampField) {
        if (object != null) {
            DynamicObject one = QueryServiceHelper.queryOne(table, fields, new QFilter[]{
                    new QFilter("id", "=", object.get("id"))
            });
            if (one != null) {
                return (Timestamp) one.get(timestampField);
            }
        }
        return null;
    }

    /**
     * Limits the requirement-date picker to the project calendar's start and end. Without a
     * project it only shows a tip; without a calendar it leaves the picker limits unchanged.
     */
    private void setCalValid() {
        DynamicObject pj = (DynamicObject) this.getModel().getValue("project");
        if (pj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "FieldChangeBatFormPlugin_4", "mmc-pmts-formplugin"));
            return;
        }
        DynamicObject pjcale = (DynamicObject) pj.get("pjcale");
        if (pjcale == null) {
            return;
        }
        Object pjcaleId = pjcale.get("id");
        DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar", "startdate,enddate",
                new QFilter[]{new QFilter("id", "=", pjcaleId)});
        Date startdate = (Date) calendarObj.get("startdate");
        Date enddate = (Date) calendarObj.get("enddate");
        // The limits apply to the whole reqdate column, so every row shares the range of the one
        // header project.
        DateTimeEdit reqdateEdit = this.getControl("reqdate");
        reqdateEdit.setMinDate(startdate);
        reqdateEdit.setMaxDate(enddate);
    }

    /**
     * Shows one tip for each row whose requirement date lies outside the project calendar's range.
     * It returns quietly without a project, without a calendar, or when the calendar query reports
     * no data, and it throws when the creating organisation is missing.
     */
    private void validTime() {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (project == null) {
            return;
        }
        DynamicObject pjcale = (DynamicObject) project.get("pjcale");
        DynamicObject createorg = (DynamicObject) project.get("createorg");
        if (createorg == null) {
            throw new KDBizException(ResManager.loadKDString("创建组织为空。", "FieldChangeBatFormPlugin_0", "mmc-pmts-formplugin"));
        }

        if (pjcale == null) {
            return;
        }
        Long createOrgId = (Long) createorg.get("id");
        Long pjcaleId = (Long) pjcale.get("id");
        JSONObject calendarData = CalendarHelper.getCalendarData(createOrgId, "A", "C", pjcaleId, null, null);
        // The count check guards the get(0) below, which assumes at least one calendar record.
        if (calendarData == null || calendarData.getIntValue("count") <= 0) {
            return;
        }
        Date startdate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("startdate");
        Date enddate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("enddate");
        int size = this.getModel().getEntryEntity("entryentity").size();
        for (int i = 0; i < size; i++) {
            Date reqdate = (Date) this.getModel().getValue("reqdate", i);
            // Null dates are skipped; both range ends count as inside, as in isIllegalDate.
            if (reqdate != null && (startdate.compareTo(reqdate) > 0 || enddate.compareTo(reqdate) < 0)) {
                this.getView().showTipNotification(ResManager.loadKDString("第%s行需求日期超出项目日历范围，请修改。", "FieldChangeBatFormPlugin_5",
                        "mmc-pmts-formplugin", new Object[]{Integer.toString(i + 1)}));
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "entryentity")) {
            // Any selected row with status B or C cancels the whole deletion, including rows that
            // could be deleted. A tip is shown for each such row because the loop does not stop.
            for (int rowIndex : e.getRowIndexs()) {
                String singleBillStatus = (String) this.getModel().getValue("singlebillstatus", rowIndex);
                if (StringUtils.equals(singleBillStatus, "B") || StringUtils.equals(singleBillStatus, "C")) {
                    this.getView().showTipNotification(ResManager.loadKDString("非暂存状态的数据不允许删除。", "FieldChangeBatFormPlugin_6", "mmc-pmts-formplugin"));
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 填充某行的核算组织、发货组织、执行组织和收货组织
     * 规则：
     * - 核算组织：取WBS的核算组织
     * - 发货组织：优先取任务节点的发货组织，没有则在核算组织具备对应职能时取核算组织
     *
     * @param rowIndex 带填充的行数
     */
    private void fillOrgForEntryRow(int rowIndex) {
        // WBS核算组织
        DynamicObject wbs = (DynamicObject) this.getModel().getValue("entrywbs", rowIndex);
        // The order matters: the accounting organisation from the WBS feeds the shipping fallback,
        // and the shipping result feeds the receiving organisation. refreshExecutingOrgForRow
        // reads the WBS again itself.
        DynamicObject accountingOrg = null;
        if (wbs != null) {
            DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(wbs.getPkValue(), "pmts_wbs", "accountingorg");
            if (wbsFull != null) {
                accountingOrg = wbsFull.getDynamicObject("accountingorg");
            }
        }
        // Cleared together with the WBS, so the row never keeps the accounting organisation of a
        // WBS that was removed.
        this.getModel().setValue(ENTRY_ACCOUNTORG, accountingOrg != null ? accountingOrg.getPkValue() : null, rowIndex);

        // 优先取 任务节点的 发货组织
        DynamicObject task = (DynamicObject) this.getModel().getValue("entrytask", rowIndex);
        DynamicObject shippingOrg = null;
        if (task != null) {
            DynamicObject taskFull = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "pmts_task", ENTRY_SHIPPINGORG);
            if (taskFull != null) {
                shippingOrg = taskFull.getDynamicObject(ENTRY_SHIPPINGORG);
            }
        }
        // 若任务节点没有，则取 WBS对应的核算组织
        if (shippingOrg == null && accountingOrg != null) {
            Long accountingOrgId = (Long) accountingOrg.getPkValue();
            // The WBS accounting organisation is used as the fallback only when it carries
            // function "05"; otherwise shipping stays empty.
            if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "05")) {
                shippingOrg = accountingOrg;
            }
        }
        // This setValue can also raise the shipping-organisation branch, which fills receiving
        // too. The explicit call at the end still sets it when the shipping value did not change.
        this.getModel().setValue(ENTRY_SHIPPINGORG, shippingOrg != null ? shippingOrg.getPkValue() : null, rowIndex);

        // 执行组织
        this.refreshExecutingOrgForRow(rowIndex);

        // 收货组织 - 由发货组织决定
        this.fillRecvOrgForEntryRow(rowIndex, shippingOrg);
    }

    /**
     * 填充某行的收货组织（由发货组织决定）
     * 规则：
     * - 发货组织的关联组织包含发货组织自身时，取发货组织
     * - 否则取第一个关联组织
     * - 没有关联组织时置空
     *
     * @param rowIndex   行索引
     * @param shippingOrg 发货组织
     */
    private void fillRecvOrgForEntryRow(int rowIndex, DynamicObject shippingOrg) {
        // A null shipping organisation clears receiving, so a row never keeps a receiving
        // organisation without a shipping one.
        if (shippingOrg == null) {
            this.getModel().setValue("recvorg", null, rowIndex);
            return;
        }

        Long shippingOrgId = (Long) shippingOrg.getPkValue();
        // 取 发货组织的关联组织
        List<Long> purchaseOrgIds = OrgUnitServiceHelper.getAllToOrg("05", "02", shippingOrgId, true);
        // An empty or null relation list clears receiving rather than keeping an old value.
        if (purchaseOrgIds == null || purchaseOrgIds.isEmpty()) {
            this.getModel().setValue("recvorg", null, rowIndex);
            return;
        }

        // The shipping organisation itself wins when it is among the related ones; otherwise the
        // first listed is taken. For example, shipping 7 with [3,7] gives 7, and with [3,5] gives
        // 3.
        if (purchaseOrgIds.contains(shippingOrgId)) {
            // 包含发货组织自身，直接带出
            this.getModel().setValue("recvorg", shippingOrgId, rowIndex);
        } else {
            // 否则带出第一个
            this.getModel().setValue("recvorg", purchaseOrgIds.get(0), rowIndex);
        }
    }

    /**
     * 刷新某行的执行组织
     * 规则：按物料属性校验 WBS 核算组织的职能，具备时带出核算组织，否则置空
     */
    private void refreshExecutingOrgForRow(int rowIndex) {
        // Any missing link (no WBS, no loaded WBS, no accounting organisation) clears the
        // executing organisation rather than keeping one derived from earlier values.
        DynamicObject wbs = (DynamicObject) this.getModel().getValue("entrywbs", rowIndex);
        if (wbs == null) {
            this.getModel().setValue(ENTRY_EXECUTINGORG, null, rowIndex);
            return;
        }

        // 取 WBS 核算组织
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(wbs.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull == null) {
            this.getModel().setValue(ENTRY_EXECUTINGORG, null, rowIndex);
            return;
        }
        DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
        if (accountingOrg == null) {
            this.getModel().setValue(ENTRY_EXECUTINGORG, null, rowIndex);
            return;
        }

        Long accountingOrgId = (Long) accountingOrg.getPkValue();
        // 获取物料属性
        String materialAttr = (String) this.getModel().getValue("materialproperty", rowIndex);
        // A null material property is not self-made, so such rows take the purchased/outsourcing
        // branch and are checked against function "04".
        boolean isSelfMade = MATERIAL_ATTR_SELFMADE.equals(materialAttr); // 自制

        if (isSelfMade) {
            // 自制：核算组织具备对应职能时带出
            if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "02")) {
                this.getModel().setValue(ENTRY_EXECUTINGORG, accountingOrgId, rowIndex);
            } else {
                this.getModel().setValue(ENTRY_EXECUTINGORG, null, rowIndex);
            }
        } else {
            // 采购件、委外件：核算组织具备对应职能时带出
            if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "04")) {
                // Only the accounting organisation itself can be filled here; when it lacks the
                // function the field is emptied for the user to pick, filtered by beforeF7Select.
                this.getModel().setValue(ENTRY_EXECUTINGORG, accountingOrgId, rowIndex);
            } else {
                this.getModel().setValue(ENTRY_EXECUTINGORG, null, rowIndex);
            }
        }
    }

    /**
     * 根据物料属性 控制 建议供应字段的显示
     * 有采购件/委外件 显示；无则隐藏
     */
    private void refreshSuggestSupplyVisibility() {
        // The column is shown if at least one row is purchased or outsourced. The break only ends
        // this search; the clearing loop below still visits every row.
        int size = this.getModel().getEntryEntity("entryentity").size();
        boolean anyShow = false;

        for (int i = 0; i < size; i++) {
            String materialAttr = (String) this.getModel().getValue("materialproperty", i);
            if (MATERIAL_ATTR_PURCHASED.equals(materialAttr)
                    || MATERIAL_ATTR_OUTSOURCING.equals(materialAttr)) {
                anyShow = true;
                break;
            }
        }
        // Visibility applies to the whole column, while the clearing below is per row, so
        // self-made rows hold no suggested supply even when the column is shown.
        this.getView().setVisible(anyShow, "suggestsupply");

        // 非采购件/委外件的行，建议供应字段要置空
        for (int i = 0; i < size; i++) {
            String materialAttr = (String) this.getModel().getValue("materialproperty", i);
            if (!MATERIAL_ATTR_PURCHASED.equals(materialAttr)
                    && !MATERIAL_ATTR_OUTSOURCING.equals(materialAttr)) {
                // Rows with no material property are cleared as well.
                this.getModel().setValue("suggestsupply", null, i);
            }
        }
    }

    /**
     * 执行组织F7选择前，动态设置过滤条件
     * 规则：自制件 → 按发货组织的关联组织过滤；其他 → 按WBS核算组织的关联组织过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the executing-organisation picker is filtered; the event comes from the
        // registration in registerListener.
        String fieldKey = evt.getProperty().getName();
        if (!ENTRY_EXECUTINGORG.equals(fieldKey)) {
            return;
        }

        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        String materialAttr = (String) this.getModel().getValue("materialproperty", rowIndex);
        boolean isSelfMade = MATERIAL_ATTR_SELFMADE.equals(materialAttr);

        // Self-made rows are filtered by organisations related to the row's shipping organisation,
        // other rows by those related to the WBS accounting organisation. Any missing input leaves
        // the picker unfiltered.
        if (isSelfMade) {
            DynamicObject shippingOrgObj = (DynamicObject) this.getModel().getValue(ENTRY_SHIPPINGORG, rowIndex);
            if (shippingOrgObj == null) {
                return;
            }
            Long shippingOrgId = (Long) shippingOrgObj.getPkValue();
            // This three-argument call differs from the one in fillRecvOrgForEntryRow, which
            // passes true as an extra fourth argument.
            List<Long> purchaseOrgIds = OrgUnitServiceHelper.getAllToOrg("05", "02", shippingOrgId);
            if (purchaseOrgIds != null && !purchaseOrgIds.isEmpty()) {
                // An empty relation list adds no filter, so the picker then lists every
                // organisation instead of none.
                evt.setCustomQFilters(Collections.singletonList(new QFilter("id", "in", purchaseOrgIds)));
            }
        } else {
            DynamicObject wbs = (DynamicObject) this.getModel().getValue("entrywbs", rowIndex);
            if (wbs == null) {
                return;
            }
            DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(wbs.getPkValue(), "pmts_wbs", "accountingorg");
            if (wbsFull == null) {
                return;
            }
            DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
            if (accountingOrg == null) {
                return;
            }
            Long accountingOrgId = (Long) accountingOrg.getPkValue();
            // Uses the "10"/"04" relation from the accounting organisation, matching the "04"
            // function check refreshExecutingOrgForRow applies to non-self-made rows.
            List<Long> produceOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "04", accountingOrgId);
            if (produceOrgIds != null && !produceOrgIds.isEmpty()) {
                evt.setCustomQFilters(Collections.singletonList(new QFilter("id", "in", produceOrgIds)));
            }
        }
    }
}
