/*
 * Serves the task schedule log list. Before the list data is built, every log still at calstatus
 * "1" is reloaded and its rows are refreshed from the scheduler. Each such log is then either
 * closed with end time, total cost and status "4" or given a progress percentage, and all of them
 * are saved so the list shows current values. The stop button ends every unfinished scheduler task
 * of the selected running log and sets the log's status to "3". Opening the list is cancelled when
 * the pmts license check fails for its bill form.
 */
package kd.pmc.pmts.formplugin.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.pmc.pmts.business.helper.TaskScheduleDetailHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.common.util.BaseDataLicenseCheck;

public class TaskScheduleLogListPlugin extends AbstractListPlugin {
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Stop works on the single current row; when no row is selected it only shows a warning.
        if(evt.getItemKey().equals("stop")){
            BillList list = this.getControl("billlistap");
            ListSelectedRow row = list.getCurrentSelectedRowInfo();
            if(Objects.isNull(row)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要操作的行。", 
                    "TaskScheduleLogListPlugin_0", "mmc-pmts-formplugin", new Object[0]));
                return;
            }
            Object pk = row.getPrimaryKeyValue();
            DynamicObject logObj = BusinessDataServiceHelper.loadSingle(pk, "pmts_taskschedule_log");
            // Only a log at calstatus "1" can be stopped; any other status is reported as already
            // finished.
            if(!logObj.getString("calstatus").equals("1")){
                this.getView().showErrorNotification(ResManager.loadKDString("当前任务已执行完毕，无法终止运算。", 
                    "TaskScheduleLogListPlugin_1", "mmc-pmts-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection entrys = logObj.getDynamicObjectCollection("entryentity");
            if(entrys.isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("当前无项目运算。", 
                    "TaskScheduleLogListPlugin_2", "mmc-pmts-formplugin", new Object[0]));
                return;
            }
            for(DynamicObject entry : entrys){
                String taskid = entry.getString("taskid");
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskid);
                // Tasks that have already ended or are gone are skipped, so stopTask is only
                // sent to unfinished ones.
                if(taskInfo == null || taskInfo.isTaskEnd()){
                    continue;
                }
                ScheduleServiceHelper.stopTask(taskid);
            }
            // Status "3" is written after every unfinished task has been sent a stop, and the log
            // is saved through SaveServiceHelper.
            logObj.set("calstatus", "3");
            SaveServiceHelper.save(new DynamicObject[] {logObj});
        }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // Only logs still at status "1" are loaded, and only with the fields from getSelects, so
        // finished logs are never re-queried here.
        DynamicObject[] logObjs = BusinessDataServiceHelper.load("pmts_taskschedule_log", this.getSelects(), new QFilter("calstatus", "=", "1").toArray());
        for(DynamicObject logObj : logObjs){
            DynamicObjectCollection entryentity = logObj.getDynamicObjectCollection("entryentity");
            // iscomplete stays true only while every row's task reports COMPLETED, so a single
            // failed or running task keeps the log open.
            boolean iscomplete = true;
            long maxEndtime = 0;
            int mark = 0;
            BigDecimal totalPS = new BigDecimal(entryentity.size());
            BigDecimal currPS = BigDecimal.ZERO;
            for(DynamicObject entry : entryentity){
                String taskId = entry.getString("taskid");
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                setEntryStatusAndDetail(taskInfo,entry,logObj);
                if(taskInfo == null || !StringUtils.equals(taskInfo.getStatus(), "COMPLETED")){
                    iscomplete = false;
                }
                long endTime = 0;
                // As in the edit form, ended tasks add to currPS, and the first one seeds
                // maxEndtime, which ends up as the latest end time.
                if(taskInfo != null && taskInfo.isTaskEnd()){
                    currPS = currPS.add(BigDecimal.ONE);
                    endTime = taskInfo.getEndTime();
                    if(mark == 0){
                        maxEndtime = endTime;
                    }
                    if(endTime > maxEndtime){
                        maxEndtime = endTime;
                    }
                    mark++;
                }
            }
            int progress = 0;
            // A fully completed log gets 100, an endtime at the latest task end and a totalcost in
            // milliseconds from starttime; for example, start 1000 with ends 3000 and 5000 gives
            // 4000. A log without rows has no task end, so its endtime and totalcost are left as
            // they are.
            if(iscomplete){
                progress = 100;
                if(maxEndtime > 0){
                    long totalCost = maxEndtime - logObj.getDate("starttime").getTime();
                    Calendar c=Calendar.getInstance();
                    c.setTimeInMillis(maxEndtime);
                    logObj.set("endtime", c.getTime());
                    logObj.set("totalcost", totalCost);
                }
                logObj.set("calstatus", "4");
            }else {
                // Otherwise progress is the ended share at two decimals; for example, 1 of 4 ended
                // gives 0.25 and so 25.
                progress = currPS.divide(totalPS,2,RoundingMode.DOWN).multiply(new BigDecimal(100)).intValue();
            }
            logObj.set("calculatepro", progress);
        }
        // All loaded logs are saved, whether or not they changed, before the list reads them.
        SaveServiceHelper.save(logObjs);
    }
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The license is checked against the list's bill form id, not the list form's own id.
        ListShowParameter  ls = (ListShowParameter)e.getFormShowParameter();
        String formId = ls.getBillFormId();
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmts", formId);
        if(!lr.getHasLicense()){
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }
    /**
     * Fills the entry's detail link, result and cost from the task state.
     */
    private void setEntryStatusAndDetail(TaskInfo taskInfo,DynamicObject entry,DynamicObject logObj){
        DynamicObject pjObj = entry.getDynamicObject("project");
        // This applies the same mapping as the edit form's row refresh, but to the loaded entry
        // object, which is saved along with its log.
        if(Objects.isNull(taskInfo) || Objects.isNull(logObj) || Objects.isNull(pjObj)){
            entry.set("calresult", "2");
        }else {
            String status = taskInfo.getStatus();
            // The detail log id is looked up by the log id and project id.
            PmtsTaskRunTimeInfo rInfo = new PmtsTaskRunTimeInfo(logObj.getLong("id"), pjObj.getLong("id"));
            long dtlId = TaskScheduleDetailHelper.getDetailid(rInfo);
                entry.set("detail", dtlId);
                if(StringUtils.equals(status,"COMPLETED")){
                    entry.set("calresult","3");
                    long cost = taskInfo.getEndTime()-taskInfo.getDispachTime();
                    entry.set("cost", cost);
                }else if(StringUtils.equals(status,"FAILED")){
                    entry.set("calresult", "2");
                    long cost = taskInfo.getEndTime()-taskInfo.getDispachTime();
                    entry.set("cost", cost);
                }else if(StringUtils.equals(status,"RUNNING")){
                    // Result "1" means running, and the cost is then run time minus dispatch time;
                    // completed and failed tasks use end time minus dispatch time instead.
                    entry.set("calresult", "1");
                    long cost = taskInfo.getRunTime()-taskInfo.getDispachTime();
                    entry.set("cost", cost);
                }else{
                    // Any other status gets result "2" and leaves cost untouched.
                    entry.set("calresult", "2");
                }
        }
        
    }
    
    /**
     * Fields loaded for the running logs.
     */
    private String getSelects(){
        // Only these header and entry fields are loaded, so any field the refresh reads or writes
        // must be listed here.
        return "calstatus,starttime,endtime,totalcost,calculatepro,entryentity.cost,entryentity.project,entryentity.calresult,entryentity.taskid,entryentity.detail";
    }
}
