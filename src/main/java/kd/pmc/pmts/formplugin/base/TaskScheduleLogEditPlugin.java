/*
 * Keeps an open task schedule log in step with the scheduler tasks listed in its entry rows. After
 * the data is bound, and again on each progress bar tick, every row's task is queried. The row's
 * result, cost and detail link are rewritten, and the share of finished tasks becomes the progress
 * percentage. When that percentage reaches 100, the header gets its end time, total cost and
 * status "4" and is saved through the save operation. Clicking a row's detail link opens the
 * matching detail log read-only in a new tab.
 */
package kd.pmc.pmts.formplugin.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.pmc.pmts.business.helper.TaskScheduleDetailHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.common.util.BaseDataLicenseCheck;

public class TaskScheduleLogEditPlugin extends AbstractFormPlugin implements ProgresssListener, HyperLinkClickListener{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The progress bar ticks drive onProgress and the detail column links drive
        // hyperLinkClick, so both listeners must be registered here.
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
        EntryGrid stGrid = this.getControl("entryentity");
        stGrid.addHyperClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // This is the same pmts license check as the detail form; when no license is held, opening
        // is cancelled with the check's message and replacement form.
        BillShowParameter  bsp = (BillShowParameter)e.getFormShowParameter();
        String formId = bsp.getFormId();
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmts", formId);
        if(!lr.getHasLicense()){
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.start();
        DynamicObjectCollection tslEntrys = this.getModel().getEntryEntity("entryentity");
        // With no rows there is nothing to wait for, so the bar is set full and nothing is saved.
        if(tslEntrys.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("当前无可运算项目", 
                "TaskScheduleLogEditPlugin_0", "mmc-pmts-formplugin", new Object[0]));
            bar.setPercent(100);
            return;
        }
        // totalPS counts every row, while currPS counts each row once whose task has ended, failed
        // or was returned without an id.
        BigDecimal totalPS = new BigDecimal(tslEntrys.size());
        long maxEndtime = 0;
        int mark = 0;
        BigDecimal currPS = BigDecimal.ZERO;
        for(int i = 0; i < tslEntrys.size(); i++){
            long endTime = 0;
            String taskId = tslEntrys.get(i).getString("taskid");
            // Each row is refreshed from the scheduler before it is counted, so the grid and the
            // percentage come from the same query.
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            setEntryStatusAndDetail(taskInfo,i);
            if(taskInfo != null && taskInfo.isTaskEnd()){
                currPS = currPS.add(BigDecimal.ONE);
                endTime = taskInfo.getEndTime();
                // The first ended task seeds maxEndtime and later ones can only raise it, which
                // leaves the latest end time among ended tasks.
                if(mark == 0){
                    maxEndtime = endTime;
                }
                if(endTime > maxEndtime){
                    maxEndtime = endTime;
                }
                mark++;
            }
            // An unknown task, or one not yet counted as ended that has failed or has no id, also
            // adds to currPS once, so it does not hold the percentage below 100.
            else if(taskInfo == null || taskInfo.isFailure() || Objects.isNull(taskInfo.getId())){
                currPS = currPS.add(BigDecimal.ONE);
            }
        }
        // The share is rounded down, so 100 means every row: for example, 2 of 3 rows counted
        // gives 2/3 = 0.66 at two decimals, and times 100 that is 66; 3 of 3 gives 1.00 and so 100.
        int progress = currPS.divide(totalPS,2,RoundingMode.DOWN).multiply(new BigDecimal(100)).intValue();
        bar.setPercent(progress);
        this.getModel().setValue("calculatepro", progress);
        if(progress == 100){
            Date  sttime = (Date) this.getModel().getValue("starttime");
            // If no counted row has ended, maxEndtime stays 0 and the existing endtime and
            // totalcost are left as they are.
            if(maxEndtime > 0){
                // totalcost is the number of milliseconds from the log's start time to the latest
                // task end; for example, start 1000 with ends 3000 and 5000 gives endtime 5000 and
                // totalcost 4000.
                long totalCost = maxEndtime - sttime.getTime();
                Calendar c=Calendar.getInstance();
                c.setTimeInMillis(maxEndtime);
                this.getModel().setValue("endtime", c.getTime());
                this.getModel().setValue("totalcost", totalCost);
            }
            this.getModel().setValue("calculatepro", progress);
            // Status "4" marks the log as finished; the list plugin only refreshes logs that are
            // still at status "1".
            this.getModel().setValue("calstatus", "4");
            OperationServiceHelper.executeOperate("save", "pmts_taskschedule_log", 
                new DynamicObject[] { this.getModel().getDataEntity() }, null);
            // The values were just saved, so the model is flagged unchanged and the form does not
            // treat them as unsaved edits.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // This runs on each progress bar tick and repeats the afterBindData pass, except that only
        // ended tasks add to currPS here.
        DynamicObjectCollection tslEntrys = this.getModel().getEntryEntity("entryentity");
        if(tslEntrys.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("当前无可运算项目", 
                "TaskScheduleLogEditPlugin_0", "mmc-pmts-formplugin", new Object[0]));
            e.setProgress(100);
            return;
        }
        BigDecimal totalPS = new BigDecimal(tslEntrys.size());
        long maxEndtime = 0;
        int mark = 0;
        BigDecimal currPS = BigDecimal.ZERO;
        for(int i = 0; i < tslEntrys.size(); i++){
            long endTime = 0;
            String taskId = tslEntrys.get(i).getString("taskid");
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            setEntryStatusAndDetail(taskInfo,i);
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
        int progress = currPS.divide(totalPS,2,RoundingMode.DOWN).multiply(new BigDecimal(100)).intValue();
        e.setProgress(progress);
        this.getModel().setValue("calculatepro", progress);
        // At 100 the header is finished the same way as in afterBindData and is saved through the
        // save operation.
        if(progress == 100){
            Date  sttime = (Date) this.getModel().getValue("starttime");
            long totalCost = maxEndtime - sttime.getTime();
            Calendar c=Calendar.getInstance();
            c.setTimeInMillis(maxEndtime);
            this.getModel().setValue("endtime", c.getTime());
            this.getModel().setValue("totalcost", totalCost);
            this.getModel().setValue("calculatepro", progress);
            this.getModel().setValue("calstatus", "4");
            OperationServiceHelper.executeOperate("save", "pmts_taskschedule_log",new  DynamicObject[] { this.getModel().getDataEntity() });
            this.getModel().setDataChanged(false);
        }
        // The changed flag is cleared on every tick, since the row and progress values set above
        // would otherwise mark the form as edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * Fills the row's detail link, result and cost from the task state.
     */
    private void setEntryStatusAndDetail(TaskInfo taskInfo,int i){
        DynamicObject pjObj = (DynamicObject)this.getModel().getValue("project",i);
        DynamicObject logObj =  this.getModel().getDataEntity();
        // Without a log or a project the detail id cannot be looked up, so the row is only marked
        // with result "2".
        if(Objects.isNull(taskInfo) || Objects.isNull(logObj) || Objects.isNull(pjObj)){
            this.getModel().setValue("calresult", "2",i);
        }else {
            String status = taskInfo.getStatus();
            // The detail log is found by the pair of log id and project id, and its id fills the
            // row's detail link.
            PmtsTaskRunTimeInfo rInfo = new PmtsTaskRunTimeInfo(logObj.getLong("id"), pjObj.getLong("id"));
            long dtlId = TaskScheduleDetailHelper.getDetailid(rInfo);
            this.getModel().setValue("detail", dtlId,i);
            // Result codes are "3" for completed, "2" for failed or any unlisted status, and "1"
            // for running. A finished task's cost is end time minus dispatch time, and a running
            // task's cost is run time minus dispatch time.
            if(StringUtils.equals(status,"COMPLETED")){
                this.getModel().setValue("calresult", "3", i);
                long cost = taskInfo.getEndTime()-taskInfo.getDispachTime();
                this.getModel().setValue("cost", cost, i);
            }else if(StringUtils.equals(status,"FAILED")){
                this.getModel().setValue("calresult", "2", i);
                long cost = taskInfo.getEndTime()-taskInfo.getDispachTime();
                this.getModel().setValue("cost", cost, i);
            }else if(StringUtils.equals(status,"RUNNING")){
                this.getModel().setValue("calresult", "1", i);
                long cost = taskInfo.getRunTime()-taskInfo.getDispachTime();
                this.getModel().setValue("cost", cost, i);
            }else {
                this.getModel().setValue("calresult", "2", i);
            }
        }
        // These row updates are display refreshes, so the model is kept flagged as unchanged.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent he) {
        // Only the detail column opens a form, and the row's detail reference supplies the primary
        // key.
        if(he.getFieldName().equals("detail")){
            DynamicObject dtlObj = (DynamicObject)this.getModel().getValue("detail",he.getRowIndex());
            showDetailLog(dtlObj.getPkValue());
        }
    }
    

    /**
     * Opens the detail log in a new tab, read-only.
     */
    private void showDetailLog(Object pkValue){
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("pmts_taskschedule_detail");
        param.setPkId(pkValue);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    
}
