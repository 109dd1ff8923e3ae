/*
 * Drives the form that starts a task scheduling run. When the form opens, it fills in the
 * organization, scheme, data date and project, taking them from custom show parameters when the
 * caller passed them. When the calculate operation runs, it checks the project rows and checks the
 * data date against each project's calendar. It then builds a pmts_taskschedule_log record with
 * one entry per project, plus one pmts_taskschedule_detail record and one realtime job per
 * project, saves them and dispatches the jobs. Finally it opens the log in a new tab. getOrgIds
 * supplies both the default organization and the organization picker filter.
 */
package kd.pmc.pmts.formplugin.base;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;

/**
 * Acts as its own F7 listener, so beforeF7Select below receives the picker events for every
 * control it is registered on.
 */
public class TaskScheduleUiPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	public static final String SCHEDULING_ORG = "org";
    public static final String SCHEDULING_DATE = "plandate";
    public static final String PROJECT = "project";
    public static final String SCHEDULING_SCHEME = "scheduling_scheme";
    public static final String SCHEDULING_ENTRY = "entryentity";
    public static final String PROJECT_ORG = "createorg";
    public static final String SCHEME_ORG = "org";
	/**
	 * Operation key checked in beforeDoOperation; no other operation triggers a calculation.
	 */
	private static final String START_CAL = "calculate";
	private static final String PMTS_TASKSCHEME = "pmts_taskscheme";

	private static final String MRP_MUTEX_GROUP_ID = "taskscheduling";
	private static final String MRP_CACULATE_lOG = "mrp_caculate_log";
	private static final String MRP_TASK_LOG = "mrp_task_log";
	private static final String CONFIRM_EXEC = "confirm_exec";
	private static final String CACULATELOG_CACHE = "caculateLog_cache";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit org = this.getControl(SCHEDULING_ORG);
		// The organization and scheme controls are registered, so beforeF7Select runs for both.
		org.addBeforeF7SelectListener(this);
		BasedataEdit scheme = this.getControl(SCHEDULING_SCHEME);
		scheme.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 组织
		if (Objects.nonNull(formShowParameter.getCustomParam("orgId"))) {
			model.setValue(SCHEDULING_ORG, formShowParameter.getCustomParam("orgId"));
		} else {
			// Default choice: the current request organization if it is among the permitted
			// organizations, otherwise any element of the set. If the set is empty, the
			// organization stays blank.
			Set ids = this.getOrgIds();
			long orgId = RequestContext.get().getOrgId();
			if (!ids.isEmpty()) {
				if (ids.contains(orgId)) {
					model.setValue(SCHEDULING_ORG, orgId);
				} else {
					model.setValue(SCHEDULING_ORG, ids.iterator().next());
				}
			}
		}
		// 计划方案
        if (Objects.nonNull(formShowParameter.getCustomParam("sechemId"))) {
            model.setValue(SCHEDULING_SCHEME, formShowParameter.getCustomParam("sechemId"));
        }
        // 数据日期
        if (Objects.nonNull(formShowParameter.getCustomParam("datatime"))) {
        	// The datatime parameter must hold epoch milliseconds as a Long, otherwise the cast
        	// throws. Without it, the date defaults to now, including the time of day.
        	long datatime = (long) formShowParameter.getCustomParam("datatime");
        	Calendar cinst = Calendar.getInstance();
        	cinst.setTimeInMillis(datatime);
        	model.setValue(SCHEDULING_DATE,cinst.getTime());
            
        } else {
        	model.setValue(SCHEDULING_DATE,new Date());
        }
        // 项目
        if (Objects.nonNull(formShowParameter.getCustomParam("projectId"))) {
            // Writes the project into row 0 of the project entry.
            model.setValue(PROJECT, formShowParameter.getCustomParam("projectId"),0);
            
        }
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		FormOperate op = (FormOperate)e.getSource();
		String key = op.getOperateKey();
		if(START_CAL.equals(key)){
			// The finally block always hides the loading mask, even if beforeCalculate throws. The
			// operation itself is not cancelled here.
			this.getView().showLoading(new LocaleString(ResManager.loadKDString("计算准备中，请稍候。", "TaskScheduleUiPlugin_0", "mmc-pmts-formplugin", new Object[0])));
			try {
				this.beforeCalculate(e);
			} finally {
				this.getView().hideLoading();
			}
		}
	}
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change item is read. A cleared scheme resets plantype and makes it
        // optional; a scheme with isbytype set makes plantype mandatory.
        Object newValue = changeSet[0].getNewValue();
        String field = e.getProperty().getName();
        switch (field) {
            case SCHEDULING_SCHEME:
            	// 获得控件
                BasedataEdit planType = this.getControl("plantype");
                if (Objects.isNull(newValue)) {
                    this.getModel().setValue("plantype", 0);
                    planType.setMustInput(false);
                }else{
                	// 获得方案对象
                    DynamicObject scObj = (DynamicObject) newValue;
                    // 是否按项目类型进行
                    if(scObj.getBoolean("isbytype")){
                    	planType.setMustInput(true);
                    }else{
                    	planType.setMustInput(false);
                    }
                    
                }
                this.getView().updateView("isbytype");
                break;
            default:
                break;
        }
    }
	
	private void beforeCalculate(BeforeDoOperationEventArgs e) {
		// A scheme must already be selected, because a blank value makes getPkValue throw a
		// NullPointerException.
		DynamicObject schedulingScheme = (DynamicObject)this.getModel().getValue(SCHEDULING_SCHEME);
		schedulingScheme.getPkValue().toString();
		// 启动计算
		excuteTaskSchedule(schedulingScheme.getPkValue());
	}
	
	/**
	 * Validates, then calculates. Every early return happens before anything is saved, so a
	 * rejected run leaves no log, detail or job behind. The org and scheme primary keys must be
	 * Long values for the casts to succeed.
	 */
	private void excuteTaskSchedule(Object pkId) {
		// 组织
		DynamicObject orgObj = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
		long orgId = (long) orgObj.getPkValue();
		// 方案
		DynamicObject scmObj = (DynamicObject) this.getModel().getValue(SCHEDULING_SCHEME);
		long scmId = (long) scmObj.getPkValue();
		// 日期	
		Date datatime = (Date) this.getModel().getValue(SCHEDULING_DATE);
		// 项目
		DynamicObjectCollection entrys = this.getModel().getEntryEntity(SCHEDULING_ENTRY);
		// Rejects an empty entry list and any row without a project, using the same message.
		if(entrys.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("项目信息不能为空", "TaskScheduleUiPlugin_3", "mmc-pmts-formplugin", new Object[0]));
			return;
		}
		for (DynamicObject entry : entrys) {
            if (Objects.isNull(entry.get(PROJECT))) {
            	this.getView().showErrorNotification(ResManager.loadKDString("项目信息不能为空", "TaskScheduleUiPlugin_3", "mmc-pmts-formplugin", new Object[0]));
                return;
            }
        }
       Date plandate = (Date) this.getModel().getValue(SCHEDULING_DATE);
       
       // 该entryentity是表单上录入的数据
       DynamicObjectCollection entryentity = this.getModel().getEntryEntity(SCHEDULING_ENTRY);
       List<Long> projectIds = entryentity.stream()
               .filter(item -> item.get(PROJECT) != null)
               .map(item -> ((DynamicObject) item.get(PROJECT)).getLong("id"))
               .collect(Collectors.toList());

       // 查询项目编号以及项目所绑的日历信息,以及日历子表的开始日期结束日期
       DynamicObjectCollection pmpd_projectCollection = QueryServiceHelper.query("pmpd_project",
               "id, name, pjcale, pjcale.startdate, pjcale.enddate",
               new QFilter[]{new QFilter("id", "in", projectIds)});

       // 遍历项目，进行日期合法性判断
       for (DynamicObject project : pmpd_projectCollection) {
           if (project.get("pjcale") != null) {
               Date startDate = project.getDate("pjcale.startdate");
               Date endDate = project.getDate("pjcale.enddate");
               // 只有当项目日历信息存在时才进行判断
               if (startDate != null && endDate != null) {
                   // Both bounds are inclusive days, so a data date at any time of the calendar's
                   // last day is inside: with a calendar ending at 31 Dec 00:00, 31 Dec 15:00 is
                   // accepted and 1 Jan 00:00 rejected. Projects with no calendar, or with a
                   // missing date, skip the check.
                   Calendar dayAfterEnd = Calendar.getInstance();
                   dayAfterEnd.setTime(endDate);
                   dayAfterEnd.add(Calendar.DATE, 1);
                   boolean isOutsideRange = plandate.before(startDate) || !plandate.before(dayAfterEnd.getTime());
                   if (isOutsideRange) {
                       this.getView().showErrorNotification(ResManager.loadKDString("数据日期超出项目日历有效期，请重新选择。", "TaskScheduleUiPlugin_5", "mmc-pmts-formplugin", new Object[0]));
                       return; // 停止执行后续操作
                   }
               }
           }
       }
       
       
		// 开始执行计算
		DynamicObject tslObj = excute(orgId, scmId, datatime, entrys);
		if(Objects.nonNull(tslObj)) {
			this.showTSLogForm(tslObj.getPkValue());
		}
	}
	
	/**
     * 显示计算日志单据
     * 
     * @param pkValue 单据id
     */
    private void showTSLogForm(Object pkValue) {
        // Opens the log bill in edit status. Its primary key is passed both as the bill pk and as
        // a custom parameter named after the form.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("pmts_taskschedule_log");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(pkValue);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("pmts_taskschedule_log", pkValue);
        this.getView().showForm(formShowParameter);
    }
	
	/**
	 * Builds the log header first, then, for each project row, one log entry, one detail record
	 * and one job. It saves the log, then the details, and dispatches the jobs only after both
	 * saves return. When the scheme no longer exists it saves nothing and returns null.
	 */
	private DynamicObject excute(long orgId,long scmId,Date datatime,DynamicObjectCollection entrys) {
		// 获取计划项目类型
		long planTypeid = 0;
		if(Objects.nonNull(this.getModel().getValue("plantype"))) {
			DynamicObject tyObj = (DynamicObject) this.getModel().getValue("plantype");
			planTypeid = tyObj.getLong("id");
		}
		// 准备数据
		List<DynamicObject> detailobjs = new ArrayList<DynamicObject>(8);
		List<JobInfo> jobs = new ArrayList<JobInfo>(8);
		// 数据操作的初始化
		DynamicObject tslObj = BusinessDataServiceHelper.newDynamicObject("pmts_taskschedule_log");
		MainEntityType mEntity = MetadataServiceHelper.getDataEntityType("pmts_taskschedule_log");
		EntryProp entryProp = (EntryProp)mEntity.getProperties().get("entryentity");
		DynamicObjectType entrytype = entryProp.getDynamicCollectionItemPropertyType();
		// 填充数据
		Long id = this.genLongId("pmts_taskschedule_log");
		tslObj.set("id",id);
		// The code rule is evaluated with the log object and the organization id as a string.
		String number = CodeRuleServiceHelper.getNumber("pmts_taskschedule_log", tslObj, String.valueOf(orgId));
		tslObj.set("number",number);
		tslObj.set("scheme",scmId);
		tslObj.set("org",orgId);
		tslObj.set("datatime",datatime);
		tslObj.set("excutor",RequestContext.get().getCurrUserId());
		// 设置计算状态
		tslObj.set("calstatus","1");
		tslObj.set("starttime",new Date());
		tslObj.set("status","A");
		tslObj.set("enable","1");
		DynamicObjectCollection tslEntrys = tslObj.getDynamicObjectCollection("entryentity");
		for(int i=0; i< entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObject tslEntry = newDynamicObject(entrytype);
			if(Objects.isNull(entry.get(PROJECT))) {
				continue;
			}
			DynamicObject pjObj =entry.getDynamicObject(PROJECT);
			long pjId = (long) pjObj.getPkValue();
			tslEntry.set("project", entry.getDynamicObject(PROJECT));
			// 开始执行项目计划计算
			PmtsTaskScheduleParamter pmtsParam = new PmtsTaskScheduleParamter();
			// 获取计划参数信息
			DynamicObject taskSecheme = BusinessDataServiceHelper.loadSingle(scmId, PMTS_TASKSCHEME);
			if(Objects.isNull(taskSecheme)) {
				this.getView().showErrorNotification(ResManager.loadKDString("当前计划方案不存在，请检查数据。", "TaskScheduleUiPlugin_4", "mmc-pmts-formplugin", new Object[0]));
				return null;
			}
			// 计算明细
			DynamicObject detailObj = newDynamicObject("pmts_taskschedule_detail");
			long detailid = this.genLongId("pmts_taskschedule_detail");
			detailObj.set("id",detailid);
			detailObj.set("project", pjId);
			detailObj.set("org",orgId);
			pmtsParam.setDatatime(datatime.getTime());
			pmtsParam.setPlanparam(taskSecheme.getLong("id"));
			// 按小时计算
			if(Objects.nonNull(taskSecheme.get("caltype")) && StringUtils.equals(taskSecheme.getString("caltype"),"2")) {
				pmtsParam.setCalbyhour(true);
			}
			pmtsParam.setProjectid(pjId);
			pmtsParam.setOrgid(orgId);
			// 延误检查方式
			pmtsParam.setDelaytype(taskSecheme.getString("calendargroup"));
			pmtsParam.setLogictype(taskSecheme.getString("logicgroup"));
			// 是否使用预期时间
			pmtsParam.setIsusehopetime(taskSecheme.getBoolean("isexpectdate"));
			pmtsParam.setCrossgroup(taskSecheme.getString("crossgroup"));
			// 设置计算日志
			pmtsParam.setStartTime(System.currentTimeMillis());
			pmtsParam.setCallogid(id);
			pmtsParam.setPlanTypeid(planTypeid);
			
			// 设置调度任务参数信息
			JobInfo jobInfo = new JobInfo();
			jobInfo.setRunByLang(Lang.get());
			// 应用标识
			jobInfo.setAppId("pmts");

			// The job runs in real time as the current user and in the current language.
			// PmtsTaskScheduleParamter travels in the params map under the key "params".
			jobInfo.setJobType(JobType.REALTIME);
	        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
	        jobInfo.setName("PmtsTask Schedule");
	        jobInfo.setRunByLang(Lang.get());
	        String objid = UUID.randomUUID().toString();
	        jobInfo.setId(objid);
	        // The task id comes from the T_SCH_TASK sequence and is stored on both the detail and
	        // the log entry, which ties each record to its dispatched task.
	        String taskId = String.valueOf(this.genDBLongId("T_SCH_TASK"));
	        jobInfo.setTaskId(taskId);
	        jobInfo.setTaskClassname("kd.pmc.pmts.business.task.taskschedule.schedule.steps.PmtsTaskScheduleExcutor");
	        Map<String, Object> params = new HashMap<String, Object>();
	        params.put("params", pmtsParam);
	        jobInfo.setParams(params);
	        jobs.add(jobInfo);
	        // 明细编号：日志编号_序号
	        StringBuilder numBd = new StringBuilder();
	        // Detail number is the log number, an underscore and the row index padded to two
	        // digits. For the third row of log N this gives N_03, and row 100 gives N_100. Skipped
	        // rows still consume an index.
	        DecimalFormat df = new DecimalFormat("00");
	        numBd.append(number).append("_").append(df.format(i + 1));
	        // 设置详情数据
	        detailObj.set("number", numBd.toString());
	        detailObj.set("calclog", id);
	        detailObj.set("taskid",taskId);
	        detailObj.set("status","A");
			detailObj.set("enable","1");
	        detailobjs.add(detailObj);
	        // The detail's primary key is the detailid set above, so the entry points to the
	        // detail before either one is saved.
	        tslEntry.set("detail", detailObj.getPkValue());
	        tslEntry.set("taskid", taskId);
	        tslEntrys.add(tslEntry);
		}
		SaveServiceHelper.save(new DynamicObject[] {tslObj});
		SaveServiceHelper.save(detailobjs.toArray(new DynamicObject[detailobjs.size()]));
		// 启动任务
		for (JobInfo job :  jobs) {
			// A new dispatcher proxy is created for each job.
			JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();
			jobDispatcherProxy.dispatch(job);
		}
		return tslObj;
	}
    
    /**
	 * 通过ORM按实体类型创建动态对象
	 * 
	 * @param type 实体类型
	 * @return 新建的动态对象
	 */
	private DynamicObject newDynamicObject(DynamicObjectType type){
		ORM orm =ORM.create();
		return orm.newDynamicObject(type);
	}
	
	/**
	 * 通过ORM按实体标识创建动态对象
	 * 
	 * @param entityId 实体标识
	 * @return 新建的动态对象
	 */
	private DynamicObject newDynamicObject(String entityId){
		ORM orm =ORM.create();
		return orm.newDynamicObject(entityId);
	}

	/**
	 * Ids come from the ORM for entity keys; genDBLongId uses the DB sequence by name.
	 */
	private long genLongId(String type) {
		ORM orm = ORM.create();
		return orm.genLongId(type);
	}
	
	/**
	 * 通过数据库生成long类型ID
	 * @param type ID类型
	 * @return long类型
	 */
	private  long genDBLongId(String type) {
		 return DB.genLongId(type);
	}
	
	 /**
     * 组织只能选择当前用户有权限的组织，计划方案只能选择可用的方案。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfe) {
        if (bfe.getProperty().getName().equals(SCHEDULING_ORG)) {
			bfe.addCustomQFilter(new QFilter("id", "in", getOrgIds()));
		}
		if (bfe.getProperty().getName().equals(SCHEDULING_SCHEME)) {
			bfe.addCustomQFilter(new QFilter("enable", "=", "1"));
		}
    }
    
    /**
     * Collects the organizations in the structure view numbered ProjectManageSchemeDefault that
     * are enabled, control units and not frozen. It then intersects them with the user's permitted
     * organizations for this form. If the user has all-organization permission, it returns the
     * whole set. For example, structure {1,2,3} with permissions {2,4} gives {2}, while
     * permissions {4} give an empty set.
     */
    private Set getOrgIds() {
		QFilter[] filters = new QFilter[]{new QFilter("org.enable", "=", Boolean.TRUE), new QFilter("isctrlunit", "=", Boolean.TRUE), new QFilter("isfreeze", "=", Boolean.FALSE), new QFilter("view.number", "=", "ProjectManageSchemeDefault")};
		DataSet ds = QueryServiceHelper.queryDataSet("queryorg", "bos_org_structure", "org", filters, null);
		// Keeps the first failure so that an error from closing the DataSet is attached as
		// suppressed rather than replacing it.
		Throwable primaryError = null;

		try {
			Set<Object> ids = new HashSet<>(16);
			if (!ds.hasNext()) {
				// An empty query result returns an empty set; the finally block still closes the
				// DataSet.
				return ids;
			} else {
				for (Row row : ds) {
					ids.add(row.get("org"));
				}

				Set<Object> orgIds = new HashSet<>(8);
				HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), (Long)null, "pmts_taskschedule_ui", "47150e89000000ac");
				if (!hasPermOrgResult.hasAllOrgPerm()) {
					for (Long permOrgId : hasPermOrgResult.getHasPermOrgs()) {
						long orgId = permOrgId;
						if (ids.contains(orgId)) {
							orgIds.add(orgId);
						}
					}

					return orgIds;
				}

				return ids;
			}
		} catch (Throwable error) {
			primaryError = error;
			throw error;
		} finally {
			if (ds != null) {
				if (primaryError != null) {
					try {
						ds.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					ds.close();
				}
			}

		}
	}
}
