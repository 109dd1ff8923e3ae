/*
 * Keeps a material requirement bill form consistent as fields change, checks its required date on
 * submit and filters the executing-organization picker. propertyChanged dispatches on the changed
 * field key: a new project clears WBS and task and resets the date picker bounds, and a new
 * material or requirement type re-derives material property, requirement type and executing
 * organization. A WBS, task, time-type or offset change refills the organizations and recomputes
 * reqdate, walking the project calendar. Submit asks for confirmation when reqdate is not a
 * working day, and the page-cache flag "isMaterialDealed" lets the resubmission from
 * confirmCallBack pass without asking again.
 */
package kd.pmc.pmts.formplugin.workbench;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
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
import kd.mmc.fmm.common.errorcode.FMMErrorCode;

/**
 * 物料需求编辑插件
 */
public class FieldChangeFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Model field keys shared by the getValue/setValue calls below, so a renamed field only needs
     * changing here.
     */
    private final static String WBS = "wbs";
    private final static String TASK = "task";
    private final static String REQDATE = "reqdate";
    private final static String PLANSTARTDATE = "planstartdate";
    private final static String PLANENDDATE = "planenddate";
    private final static String PLANCOST = "plannedcost";
    private static final String ACCOUNTINGORG = "accountorg";
    private static final String SHIPPINGORG = "shippingorg";
    private static final String EXECUTINGORG = "executingorg";
    private static final String MATERIALPROPERTY = "materialproperty";
    /**
     * 物料属性常量
     */
    private static final String MATERIAL_ATTR_SELFMADE = "10030"; // 自制
    private static final String MATERIAL_ATTR_PURCHASED = "10040"; // 外购
    private static final String MATERIAL_ATTR_OUTSOURCING = "10050"; // 委外

    /**
     * Half a day and a whole day in milliseconds (43,200,000 and 86,400,000), used as BigDecimal
     * steps when reqdate is moved across calendar entries; both products fit in an int before
     * widening.
     */
    public final static BigDecimal HAFL_DAY = BigDecimal.valueOf(12*60*60*1000);
    public final static BigDecimal ONE_DAY = BigDecimal.valueOf(24*60*60*1000);
    /**
     * Once the bill data is loaded, the reqdate picker is limited to the project calendar and
     * suggestsupply is shown or hidden for the loaded material property.
     */
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setCalValid();
        refreshSuggestSupplyVisibility();
    }

    /**
     * Only the executing-organization control gets this class as its F7 listener, so
     * beforeF7Select fires for that field alone; the null check avoids a failure when the control
     * is absent from the layout.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit executingOrgEdit = getView().getControl(EXECUTINGORG);
        if (executingOrgEdit != null) {
            executingOrgEdit.addBeforeF7SelectListener(this);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }
    /**
     * Submit runs the working-day check, which may cancel it and show a confirm. Unsubmit drops
     * the flag, so the next submit checks again.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "submit":
                checkReqdateDate(args);
                break;
            case "unsubmit":
                getView().getPageCache().remove("isMaterialDealed");
                break;
            default:

        }
    }

    /**
     * Asks once per submit round: when the page-cache flag is "true", the check is skipped so a
     * submit started from confirmCallBack is not cancelled again. The check only runs when a
     * project with a calendar and a reqdate are present.
     */
    private void checkReqdateDate(BeforeDoOperationEventArgs args) {
        String isMaterialDealed = (String) getView().getPageCache().get("isMaterialDealed");
        if (!"true".equals(isMaterialDealed)) {
            Date reqdate = (Date)this.getModel().getValue(REQDATE);
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            DynamicObject pjcale;
            if (null != project) {
                pjcale = (DynamicObject)project.get("pjcale");
                if (pjcale != null && reqdate != null) {
                    DynamicObject createorg = (DynamicObject) project.get("createorg");
                    if (createorg == null) {
                        throw new KDBizException(ResManager.loadKDString("创建组织为空。",
                            "FieldChangeFormPlugin_1", "mmc-pmts-formplugin", new Object[0]));
                    } else {
                        Long createOrgId = (Long) createorg.get("id");
                        Long pjcaleId = (Long) pjcale.get("id");
                        // The working-day type is looked up in the project calendar of the
                        // project's creating organization; types "3" and "4" are treated as a
                        // non-working day and trigger the confirmation.
                        String reqDateType = CalendarHelper.getWorkDateType(createOrgId, "A", "C", pjcaleId, reqdate);
                        Date firstReqWorkDate = null;
                        boolean reqRestDate = false;
                        if (reqDateType != null) {
                            reqRestDate = reqDateType.equals("4") || reqDateType.equals("3");
                        }
                        if (reqRestDate) {
                            // The next working date is taken from the calendar; if none comes
                            // back, reqdate itself is passed on so the confirm still has a value
                            // to carry.
                            firstReqWorkDate = CalendarHelper.getFirstWorkDate(createOrgId, "A", "C", pjcaleId, reqdate
                                , Boolean.TRUE);
                        }
                        if (reqRestDate) {
                            if (firstReqWorkDate == null) {
                                firstReqWorkDate = reqdate;
                            }
                            // The submit is cancelled here and resumed from confirmCallBack. The
                            // proposed date travels as Date.toString() in the confirm's custom
                            // value and is parsed back there with the matching English pattern.
                            args.setCancel(true);
                            String tips = ResManager.loadKDString("选择否，不在日历工作日的日期将会修改为下一个工作日。", "FieldChangeFormPlugin_4", "mmc-fmm-formplugin", new Object[0]);
                            ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isExceed", this);
                            this.getView().showConfirm(ResManager.loadKDString("需求日期不在日历工作日，是否按当前日期继续提交？",
                                "FieldChangeFormPlugin_2", "mmc-pmts-formplugin", new Object[0]), tips, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, startExceed, null, firstReqWorkDate.toString());
                            // Setting the flag after the confirm is shown makes the next submit,
                            // started from the callback, skip this check.
                            this.getView().getPageCache().put("isMaterialDealed", "true");
                        }
                    }
                }
            }
        }
    }

    /**
     * Yes resubmits with reqdate unchanged. No moves reqdate to the proposed working day before
     * resubmitting, but only when that day lies inside the first calendar period. Any other
     * result, such as Cancel, does not resubmit. In every case the flag is cleared afterward, so
     * the next manual submit is checked again.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        DynamicObject pjcale;
        Date startdate;
        Date enddate;
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        pjcale = (DynamicObject)project.get("pjcale");
        DynamicObject createorg = (DynamicObject)project.get("createorg");
        if (createorg == null) {
            throw new KDBizException(ResManager.loadKDString("创建组织为空。",
                "FieldChangeFormPlugin_1", "mmc-pmts-formplugin", new Object[0]));
        }
        Long createOrgId = (Long)createorg.get("id");
        Long pjcaleId = (Long)pjcale.get("id");
        // The calendar range is read from the first entry of the returned data array, the same one
        // validTime uses.
        JSONObject calendarData = CalendarHelper.getCalendarData(createOrgId, "A", "C", pjcaleId, null, null);
        startdate = ((JSONObject)calendarData.getJSONArray("data").get(0)).getDate("startdate");
        enddate = ((JSONObject)calendarData.getJSONArray("data").get(0)).getDate("enddate");
        if ("isExceed".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                String firstReqWorkDateText = messageBoxClosedEvent.getCustomVaule();
                // This pattern is the format Date.toString() produces, and Locale.ENGLISH matches
                // its English day and month names. A parse failure is rethrown as a business
                // exception.
                SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
                Date firstReqWorkDate = null;
                try {
                    firstReqWorkDate = fmt.parse(firstReqWorkDateText);
                } catch (ParseException e) {
                    throw new KDBizException(e, FMMErrorCode.DEFAULT_VALUE_ERROR, new Object[] {e.getMessage()});
                }
                // If the proposed date falls outside the calendar range, reqdate is left as
                // entered, and the submit still runs.
                if (!this.isIllegalDate(startdate, enddate, firstReqWorkDate)) {
                    this.getModel().setValue(REQDATE, firstReqWorkDate);
                }
                this.getView().invokeOperation("submit");
            } else if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("submit");
            }
            this.getView().getPageCache().remove("isMaterialDealed");
        }

    }

    /**
     * True when date is before startDate or after endDate; both bounds themselves count as legal.
     */
    private boolean isIllegalDate(Date startDate, Date endDate, Date date) {
        return startDate.compareTo(date) > 0 || endDate.compareTo(date) < 0;
    }
    /**
     * Only the first entry of the change set is read, so old and new values are those of the first
     * changed row.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        String fieldKey = e.getProperty().getName();
        // WBS and task are cleared only when one non-null value replaces another, not when the
        // field is first filled or emptied; a new WBS likewise clears only the task.
        if (StringUtils.equals(fieldKey, "project") && oldValue != null && newValue != null) {
            this.getModel().setValue(WBS, null);
            this.getModel().setValue(TASK, null);
            setCalValid();
        } else if (StringUtils.equals(fieldKey, WBS) && oldValue != null && newValue != null) {
            this.getModel().setValue(TASK, null);
        }

        if (StringUtils.equals(fieldKey, "project")) {
            setCalValid();
        }

        // If the requirement type has orderinvolvedmrp set, the material property is re-read from
        // the material's plan. plannedcost is set on every type change, and the executing
        // organization is recomputed because it depends on the material property.
        if (StringUtils.equals(fieldKey, "requiretypeid")) {
            DynamicObject requiretype = (DynamicObject)this.getModel().getValue("requiretypeid");
            boolean directdemand = requiretype != null && requiretype.getBoolean("orderinvolvedmrp");
            if (directdemand) {
                setMaterialProperty();
            }
            // 预算标记根据需求类型是否为预付款需求来判断，预付款需求类型的预算标记标志为否
            boolean isAdvanceDemand = requiretype != null && requiretype.getBoolean("isadvancedemand");
            if (isAdvanceDemand) {
                this.getModel().setValue(PLANCOST, Boolean.valueOf(false));
            } else {
                this.getModel().setValue(PLANCOST, Boolean.valueOf(true));
            }
            // 切换需求类型后刷新执行组织
            refreshExecutingOrgByMrpAndMaterialAttr();
        } else if (StringUtils.equals(fieldKey, "materialplan")) {
            setMaterialProperty();
            // 物料变更时自动设置需求类型
            // 取不到时若修改前的需求类型是原物料的默认需求类型，则清空并恢复可编辑，否则不处理
            DynamicObject requiretype = (DynamicObject) this.getModel().getValue("requiretypeid");
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            Map<Long, Set<Long>> orgmaterials = new HashMap(16);
            Set<Long> materialIds = new HashSet(16);
            String billType = "pmts_materialreqlist";
            Long newRequireType = 0L;
            if (newValue != null) {
                materialIds.add(((DynamicObject)newValue).getLong("id"));
                orgmaterials.put(org.getLong("id"), materialIds);
                // RequireTypeService answers with a map keyed by org id string concatenated with
                // material id string, e.g. org "100" and material "200" give key "100200". A
                // missing key yields null, which is handled as "no default type".
                Map<String, Long> requireTypes = (Map)DispatchServiceHelper.invokeBizService("bd", "sbd", "RequireTypeService",
                    "getRequireType", new Object[] {orgmaterials, billType});
                newRequireType = requireTypes.get(org.getString("id").concat(((DynamicObject)newValue).getString("id")));
            }

            // A default type for the new material is written and the field locked. Otherwise the
            // current type is cleared and unlocked only if it equals the old material's default,
            // so a type the user picked by hand survives the material change.
            if (newRequireType != null && newRequireType != 0L) {
                this.getModel().setValue("requiretypeid", newRequireType);
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"requiretypeid"});
            } else if (requiretype != null && oldValue != null) {
                // materialIds may already hold the new material's id here, so this second lookup
                // is made with both ids in the set and reads only the old material's key.
                materialIds.add(((DynamicObject)oldValue).getLong("id"));
                orgmaterials.put(org.getLong("id"), materialIds);
                Map<String, Long> requireTypes = (Map)DispatchServiceHelper.invokeBizService("bd", "sbd", "RequireTypeService",
                    "getRequireType", new Object[] {orgmaterials, billType});
                Long oldRequireType = requireTypes.get(org.getString("id").concat(((DynamicObject)oldValue).getString("id")));
                if (oldRequireType != null && oldRequireType != 0L && requiretype.get("id").equals(oldRequireType)) {
                    this.getModel().setValue("requiretypeid", null);
                    this.getView().setEnable(Boolean.valueOf(true), new String[] {"requiretypeid"});
                }
            }
            // 物料变更后刷新执行组织
            refreshExecutingOrgByMrpAndMaterialAttr();
        } else if (StringUtils.equals(fieldKey, "quantity")) {
            // Only the fractional part is checked. For 3.5, setScale(0, DOWN) gives 3, the two
            // differ and an info tip asks for a whole number; for 4.00 the integer part is 4,
            // compareTo returns 0 and the same tip is shown as a success.
            BigDecimal quantity = (BigDecimal)this.getModel().getValue("quantity");
            if (quantity != null) {
                BigDecimal integerPart = quantity.setScale(0, RoundingMode.DOWN);
                FieldTip tip = new FieldTip(FieldTip.FieldTipType.Info, "quantity",
                    ResManager.loadKDString("请输入正整数",
                        "FieldChangeFormPlugin_0", "mmc-pmts-formplugin", new Object[0]));
                if (quantity.compareTo(integerPart) != 0) {
                    this.getView().showFieldTip(tip);
                } else {
                    tip.setSuccess(true);
                    this.getView().showFieldTip(tip);
                }
            }
        } else if (StringUtils.equals(fieldKey, MATERIALPROPERTY)) {
            // 物料属性变化后刷新建议供应方式的可见性（外购/委外显示，自制隐藏）
            refreshSuggestSupplyVisibility();
        } else if (StringUtils.equals(fieldKey, SHIPPINGORG)) {
            // A changed shipping organization only refreshes the receiving organization; the
            // executing organization is left to the F7 filter.
            DynamicObject shippingOrg = (DynamicObject) newValue;
            // 执行组织由 beforeF7Select 在选择时控制，这里不自动填充
            // 根据发货组织填充接收组织
            fillRecvOrgFromTrustCustody(shippingOrg);
        } else if (StringUtils.equals(fieldKey, "linetype")) {
                // dirdemand is set to true for the two service-attribute numbers and is never
                // reset to false here.
                if (newValue != null) {
                    DynamicObject linetype = (DynamicObject) newValue;
                    // 判断 serviceattribute 是否属于服务或是费用类
                    DynamicObject serviceAttr = linetype.getDynamicObject("serviceattribute");
                    String serviceAttrNumber = serviceAttr != null ? serviceAttr.getString("number") : null;
                    boolean isServiceOrExpense = ("2001".equals(serviceAttrNumber) || "2002".equals(serviceAttrNumber));
                    if (isServiceOrExpense) {
                        this.getModel().setValue("dirdemand", true);
                    }
                }
        } else if (StringUtils.equals(fieldKey, WBS)
            || StringUtils.equals(fieldKey, TASK) || StringUtils.equals(fieldKey, "reqtimetype")
            || StringUtils.equals(fieldKey, "deviationdays")) {
            // WBS 或 任务变化，自动填充核算组织，以及发货组织
            if (StringUtils.equals(fieldKey, WBS) 
                || StringUtils.equals(fieldKey, TASK)) {
                // Organizations are refilled only for WBS or task changes; the reqdate
                // recomputation below runs for all four keys.
                fillOrgFromWbsAndTask();
            }
            
            // An empty time type clears reqdate; otherwise the base date comes from the task or
            // WBS plan dates, and deviationdays is added to it.
            String reqtimetype = (String) this.getModel().getValue("reqtimetype");
            if (StringUtils.isNotEmpty(reqtimetype)) {
                DynamicObject task = (DynamicObject) this.getModel().getValue(TASK);
                DynamicObject wbs = (DynamicObject) this.getModel().getValue(WBS);
                Timestamp date = null;
                // The offset is read before the switch, so for type "C" the old value is held in
                // deviationdays although the field is then reset to 0.
                int deviationdays  = (int) this.getModel().getValue("deviationdays");

                switch (reqtimetype) {
                    case "A":
                        // 任务计划开始时间
                        date = getTimestampFromQuery("pmts_task", PLANSTARTDATE, task, PLANSTARTDATE);
                        break;
                    case "B":
                        // 任务计划结束时间
                        date = getTimestampFromQuery("pmts_task", PLANENDDATE, task, PLANENDDATE);
                        break;
                    case "C":
                        // 偏移天数置为0
                        getModel().setValue("deviationdays", 0);
                        break;
                    case "D":
                        // WBS计划开始时间
                        date = getTimestampFromQuery("pmts_wbs", PLANSTARTDATE, wbs, PLANSTARTDATE);
                        break;
                    case "E":
                        // WBS计划结束时间
                        date = getTimestampFromQuery("pmts_wbs", PLANENDDATE, wbs, PLANENDDATE);
                        break;
                    default:
                        break;
                }
                // With a project calendar the offset is counted on the calendar; without one,
                // deviationdays calendar days are simply added to the base date.
                if (date != null) {
                    DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                    DynamicObject pjcale = null;
                    if (null != project) {
                        pjcale = (DynamicObject) project.get("pjcale");
                    }
                    if (pjcale != null) {
                        Object pjcaleId = pjcale.get("id");
                        // The calendar and its date entries are loaded from cache by id; each
                        // entry carries a workdate and a datetype.
                        DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar",
                            "dateentry,workdate,datetype", new QFilter[]{new QFilter("id","=",
                                pjcaleId)});
                        DynamicObjectCollection dateentry = (DynamicObjectCollection) calendarObj
                            .get("dateentry");
                        BigDecimal preTime = BigDecimal.valueOf(date.getTime());
                        // The target starts as base date plus the offset in whole days. Each later
                        // calendar entry of type "2" then pushes it half a day further, and each
                        // of type "3" or "4" a whole day, until an entry ends past the target.
                        BigDecimal targetTime = ONE_DAY.multiply(BigDecimal.valueOf(deviationdays)).add(preTime);
                        // Entries are walked in collection order without sorting, so the early
                        // break only gives the intended result when they are in ascending date
                        // order. Example: a Monday 00:00 base and 2 days give a Wednesday target.
                        // If Tuesday is type "4", the target becomes Thursday, and the loop stops
                        // at Thursday's entry, whose end on Friday is past Thursday.
                        for (DynamicObject calendarDay : dateentry) {
                            // 工作日期时间戳
                            Date workDate = (Date) calendarDay.get("workdate");
                            // workTime is the end of the entry's day (workdate plus one day);
                            // entries ending at or before the base date are skipped.
                            BigDecimal workTime = BigDecimal.valueOf(workDate.getTime()).add(ONE_DAY);
                            // 比较工作日历的天数是否大于 需求日期的天数
                            if(workTime.compareTo(preTime) <= 0){
                                continue;
                            }
                            if(calendarDay.get("datetype").equals("2")){
                                // 加半天
                                targetTime = targetTime.add(HAFL_DAY);
                            } else
                            if(calendarDay.get("datetype").equals("4") || calendarDay.get("datetype").equals("3")){
                                // 休息日 加一天
                                targetTime = targetTime.add(ONE_DAY);
                            }

                            if(workTime.compareTo(targetTime) > 0){
                                break;
                            }
                        }
                        // The shifted millisecond total becomes the new reqdate; longValue drops
                        // nothing because only whole and half days were added.
                        Date newTimestamp = new Date(targetTime.longValue());
                        getModel().setValue(REQDATE, newTimestamp);
                    }else{
                        // 更新需求日期
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        calendar.add(Calendar.DATE, deviationdays);
                        this.getModel().setValue(REQDATE, calendar.getTime());
                    }
                    // After reqdate is recomputed it is checked against the calendar range; an
                    // out-of-range date only raises an error notification and is kept.
                    validTime();
                } else {
                    this.getModel().setValue(REQDATE, null);
                }
            } else {
                this.getModel().setValue(REQDATE, null);
            }
        }
    }

    /**
     * 设置物料属性字段值，从物料计划信息中获取
     */
    private void setMaterialProperty() {
        // Null material clears the property. A material with no plan row, or with an attribute
        // outside the three known values, gets MATERIAL_ATTR_SELFMADE.
        DynamicObject material = (DynamicObject) this.getModel().getValue("materialplan");
        if (material != null) {
            // 查询对应的物料计划信息，获取materialattr
            DynamicObject materialPlan = QueryServiceHelper.queryOne("mpdm_materialplan",
                "id, number, materialattr", new QFilter[]{new QFilter("masterid", "=", material.getPkValue())});

            if (materialPlan != null) {
                Object materialAttrObj = materialPlan.get("materialattr");
                String materialAttr = null;
                // 处理materialattr是基础资料对象（DynamicObject）或字符串的情况
                if (materialAttrObj instanceof DynamicObject) {
                    materialAttr = ((DynamicObject) materialAttrObj).getString("number");
                } else if (materialAttrObj != null) {
                    materialAttr = materialAttrObj.toString();
                }
                // 映射到常量值：自制 10030、外购 10040、委外 10050
                if (MATERIAL_ATTR_SELFMADE.equals(materialAttr) || MATERIAL_ATTR_PURCHASED.equals(materialAttr)
                    || MATERIAL_ATTR_OUTSOURCING.equals(materialAttr)) {
                    // 已经是常量值，直接使用
                } else {
                    // 默认值为自制
                    materialAttr = MATERIAL_ATTR_SELFMADE;
                }
                // Writing materialproperty fires propertyChanged for that key, which refreshes the
                // suggestsupply visibility.
                this.getModel().setValue(MATERIALPROPERTY, materialAttr);
            } else {
                // 未找到物料计划信息，默认为自制
                this.getModel().setValue(MATERIALPROPERTY, MATERIAL_ATTR_SELFMADE);
            }
        } else {
            this.getModel().setValue(MATERIALPROPERTY, null);
        }
    }

    /**
     * fields and timestampField are the same column in every call here. Returns null when no
     * object is given or no row matches its id, and the caller then clears reqdate.
     */
    private Timestamp getTimestampFromQuery(String table, String fields, DynamicObject object,
                                            String timestampField) {
        if (object != null) {
            DynamicObject one = QueryServiceHelper.queryOne(table, fields, new QFilter[] {
                new QFilter("id", "=", object.get("id"))});

            if (one != null) {
                return (Timestamp) one.get(timestampField);
            } else {
                return null;
            }
        }
        return null;
    }
    /**
     * Without a project only a tip is shown. Without a calendar the picker keeps its current
     * bounds; otherwise reqdate can only be picked between the calendar's start and end dates.
     */
    private void setCalValid() {
        DynamicObject pj = (DynamicObject)this.getModel().getValue("project");
        if (pj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目。",
                "FieldChangeFormPlugin_3", "mmc-pmts-formplugin", new Object[0]));
        } else {
            DynamicObject pjcale = (DynamicObject)pj.get("pjcale");
            if (pjcale == null) {
                return;
            }

            Object pjcaleId = pjcale.get("id");
            DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar",
                "startdate,enddate", new QFilter[]{new QFilter("id","=", pjcaleId)});
            Date startdate = (Date)calendarObj.get("startdate");
            Date enddate = (Date)calendarObj.get("enddate");
            DateTimeEdit reqdateEdit = this.getControl(REQDATE);
            reqdateEdit.setMinDate(startdate);
            reqdateEdit.setMaxDate(enddate);
        }

    }

    /**
     * Throws when the project has no creating organization, even if it has no calendar. The range
     * check is skipped when the calendar service returns no data or a zero count.
     */
    private void validTime(){
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        if(project == null){
            return ;
        }
        DynamicObject pjcale = (DynamicObject)project.get("pjcale");
        DynamicObject createorg = (DynamicObject)project.get("createorg");
        if (createorg == null) {
            throw new KDBizException(ResManager.loadKDString("创建组织为空。",
                "FieldChangeFormPlugin_1", "mmc-pmts-formplugin", new Object[0]));
        }
        if (pjcale != null) {
            Long createOrgId = (Long)createorg.get("id");
            Long pjcaleId = (Long)pjcale.get("id");
            JSONObject calendarData = CalendarHelper.getCalendarData(createOrgId, "A", "C", pjcaleId,
                null, null);
            if (calendarData != null && calendarData.getIntValue("count") > 0) {
                Date startdate = ((JSONObject)calendarData.getJSONArray("data").get(0)).getDate("startdate");
                Date enddate = ((JSONObject)calendarData.getJSONArray("data").get(0)).getDate("enddate");
                Date reqdate = (Date)this.getModel().getValue(REQDATE);
                // Being outside the range only shows an error notification; reqdate is not changed
                // or cleared.
                if(reqdate != null &&
                    (startdate.compareTo(reqdate) > 0 || enddate.compareTo(reqdate) < 0 ) ){
                    this.getView().showErrorNotification(ResManager.loadKDString("需求日期超出项目日历范围，请修改。",
                        "MateriaReqlListSubmitValidator_0", "mmc-pmts-opplugin", new Object[0]));
                    return ;
                }
            }
        }
    }

    /**
     * 根据WBS和任务填充核算组织和发货组织
     * 如果任务的发货组织有值，则使用任务的发货组织
     * 如果任务的发货组织没有值，且核算组织具备组织职能05，则发货组织=核算组织
     */
    private void fillOrgFromWbsAndTask() {
        // 获取WBS的核算组织
        DynamicObject wbs = (DynamicObject) getModel().getValue(WBS);
        // The accounting organization is always overwritten, and with null when there is no WBS or
        // the WBS has none, so a stale value never remains.
        DynamicObject accountingOrg = null;
        if (wbs != null) {
            DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(wbs.getPkValue(), "pmts_wbs", "accountingorg");
            if (wbsFull != null) {
                accountingOrg = wbsFull.getDynamicObject("accountingorg");
            }
        }
        getModel().setValue(ACCOUNTINGORG, accountingOrg != null ? accountingOrg.getPkValue() : null);
        
        // 获取任务的发货组织
        DynamicObject task = (DynamicObject) getModel().getValue(TASK);
        DynamicObject shippingOrg = null;
        if (task != null) {
            DynamicObject taskFull = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "pmts_task", "shippingorg");
            if (taskFull != null) {
                shippingOrg = taskFull.getDynamicObject("shippingorg");
            }
        }
        
        // 任务没有发货组织时，核算组织具备组织职能05则作为发货组织
        if (shippingOrg == null && accountingOrg != null) {
            Long accountingOrgId = (Long) accountingOrg.getPkValue();
            // 检查核算组织是否具备组织职能05
            if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "05")) {
                shippingOrg = accountingOrg;
            }
        }
        // The shipping organization is written before the executing organization is refreshed. The
        // receiving organization is then filled from the same object, not re-read from the model.
        getModel().setValue(SHIPPINGORG, shippingOrg != null ? shippingOrg.getPkValue() : null);
        
        // 刷新执行组织
        refreshExecutingOrgByMrpAndMaterialAttr();
        
        // 根据发货组织填充接收组织（委托保管）
        fillRecvOrgFromTrustCustody(shippingOrg);
    }

    /**
     * 根据发货组织填充接收组织（委托保管）
     * 如果发货组织在委托方组织中，则接收组织=发货组织
     * 否则接收组织=委托方组织（取第一个）
     * @param shippingOrg 发货组织
     */
    private void fillRecvOrgFromTrustCustody(DynamicObject shippingOrg) {
        // Example: if the lookup returns [7, 9], shipping organization 9 gives receiving
        // organization 9, while shipping organization 5 gives 7, the first entry. An empty or null
        // result clears the receiving organization.
        if (shippingOrg == null) {
            getModel().setValue("recvorg", null);
            return;
        }
        
        Long shippingOrgId = (Long) shippingOrg.getPkValue();
        
        // 根据发货组织查询委托保管中的接收组织（委托方）
        List<Long> purchaseOrgIds = OrgUnitServiceHelper.getAllToOrg("05", "02", shippingOrgId, true);
        if (purchaseOrgIds == null || purchaseOrgIds.isEmpty()) {
            // 没有委托保管中的接收组织数据，清空接收组织
            getModel().setValue("recvorg", null);
            return;
        }
        
        // 如果发货组织在委托方组织中，则接收组织=发货组织
        if (purchaseOrgIds.contains(shippingOrgId)) {
            getModel().setValue("recvorg", shippingOrgId);
        } else {
            // 否则取委托保管中的接收组织（委托方）作为接收组织（取第一个）
            getModel().setValue("recvorg", purchaseOrgIds.get(0));
        }
    }

    /**
     * 根据WBS核算组织和物料属性刷新执行组织
     * 自制：核算组织具备组织职能02时，执行组织=核算组织
     * 非自制：核算组织具备组织职能04时，执行组织=核算组织
     */
    private void refreshExecutingOrgByMrpAndMaterialAttr() {
        // 获取WBS字段，查询核算组织
        DynamicObject wbs = (DynamicObject) getModel().getValue(WBS);
        // Each early return clears the executing organization, so a missing WBS, WBS row or
        // accounting organization never leaves an old value.
        if (wbs == null) {
            getModel().setValue(EXECUTINGORG, null);
            return;
        }
        
        // 查询WBS的核算组织
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(wbs.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull == null) {
            getModel().setValue(EXECUTINGORG, null);
            return;
        }
        DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
        if (accountingOrg == null) {
            getModel().setValue(EXECUTINGORG, null);
            return;
        }
        Long accountingOrgId = (Long) accountingOrg.getPkValue();
        
        // 获取物料属性
        String materialAttr = (String) getModel().getValue(MATERIALPROPERTY);
        // A null or unset material property counts as not self-made and takes the "04" function
        // check.
        boolean isSelfMade = MATERIAL_ATTR_SELFMADE.equals(materialAttr);
        
        if (isSelfMade) {
            // 自制：执行组织=核算组织
            if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "02")) {
                getModel().setValue(EXECUTINGORG, accountingOrgId);
            } else {
                getModel().setValue(EXECUTINGORG, null);
            }
        } else {
            // 非自制：执行组织=核算组织
            if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "04")) {
                getModel().setValue(EXECUTINGORG, accountingOrgId);
            } else {
                getModel().setValue(EXECUTINGORG, null);
            }
        }
    }

    /**
     * 刷新建议供应方式的可见性
     * 物料属性为外购/委外时显示，自制时隐藏
     */
    private void refreshSuggestSupplyVisibility() {
        // Only the purchased and outsourcing values show suggestsupply; self-made, null or any
        // other value hides it.
        String materialAttr = (String) getModel().getValue(MATERIALPROPERTY);
        // 外购和委外类型显示建议供应方式，自制类型隐藏
        boolean show = MATERIAL_ATTR_PURCHASED.equals(materialAttr) || MATERIAL_ATTR_OUTSOURCING.equals(materialAttr);
        
        getView().setVisible(show, "suggestsupply");
        
        // 如果字段不可见，清空字段值
        if (!show) {
            // A hidden suggestsupply is also emptied, so no value stays behind on self-made
            // materials.
            getModel().setValue("suggestsupply", null);
        }
    }

    /**
     * 执行组织 F7 选择过滤
     * 根据物料属性（自制 / 非自制）过滤可选组织：
     * 自制：按发货组织查询关联组织
     * 非自制：按WBS核算组织查询关联组织
     * @param evt F7 选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Every missing input or empty lookup returns without a filter, so the picker then lists
        // organizations unfiltered.
        String fieldKey = evt.getProperty().getName();
        if (!EXECUTINGORG.equals(fieldKey)) {
            return;
        }
        
        String materialAttr = (String) getModel().getValue(MATERIALPROPERTY);
        boolean isSelfMade = MATERIAL_ATTR_SELFMADE.equals(materialAttr);
        
        if (isSelfMade) {
            // 自制：根据发货组织查询关联组织
            DynamicObject shippingOrgObj = (DynamicObject) getModel().getValue(SHIPPINGORG);
            if (shippingOrgObj == null) {
                return;
            }
            Long shippingOrgId = (Long) shippingOrgObj.getPkValue();
            
            // The self-made branch looks up related organizations from the shipping organization
            // with the "05"/"02" pair and restricts the picker to those ids.
            List<Long> purchaseOrgIds = OrgUnitServiceHelper.getAllToOrg("05", "02", shippingOrgId);
            if (purchaseOrgIds == null || purchaseOrgIds.isEmpty()) {
                return;
            }
            
            // 设置 F7 选择过滤条件
            evt.setCustomQFilters(Collections.<QFilter>singletonList(
                new QFilter("id", "in", purchaseOrgIds)));
        } else {
            // 非自制：根据WBS核算组织查询关联组织
            DynamicObject wbs = (DynamicObject) getModel().getValue(WBS);
            if (wbs == null) {
                return;
            }
            // 查询WBS的核算组织
            DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(wbs.getPkValue(), "pmts_wbs", "accountingorg");
            if (wbsFull == null) {
                return;
            }
            DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
            if (accountingOrg == null) {
                return;
            }
            Long accountingOrgId = (Long) accountingOrg.getPkValue();
            
            // For non-self-made material the related organizations come from the WBS accounting
            // organization with the "10"/"04" pair.
            List<Long> produceOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "04", accountingOrgId);
            if (produceOrgIds == null || produceOrgIds.isEmpty()) {
                return;
            }
            
            // 设置 F7 选择过滤条件
            evt.setCustomQFilters(Collections.<QFilter>singletonList(
                new QFilter("id", "in", produceOrgIds)));
        }
    }


}
