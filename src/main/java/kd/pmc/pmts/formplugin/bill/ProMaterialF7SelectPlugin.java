/*
 * Limits the applicant F7 to the project team, clears applicant when the project changes, and
 * locks batch-generated drafts. After loading, and again after unsubmit or unaudit, batDataDeal
 * checks isbat and billstatus. A batch bill in status A switches the view to read-only, shows a
 * tip and hides bar_modify, so such bills are maintained in the project material requirement list.
 * Applicant is a header field here, so a project change clears a single value rather than entry
 * rows.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmts.common.util.PmtsProjectTeamUtils;

public class ProMaterialF7SelectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit user = this.getControl("applicant");
        user.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.batDataDeal();
    }

    private void batDataDeal() {
        Boolean isBat = (Boolean)this.getModel().getValue("isbat");
        String billStatus = (String)this.getModel().getValue("billstatus");
        if (isBat && StringUtils.equals(billStatus,"A")){
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().showTipNotification(ResManager.loadKDString("批量生成数据需要在项目物料需求清单中进行批量维护。",
                    "ProMaterialF7SelectPlugin_0", "mmc-pmts-formplugin",new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
        }
    }


    /**
     * 当反审核和撤回时，判断是否还是合并单据
     * @param args 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // These operations can change billstatus, so the batch lock is checked again once they
        // finish.
        if (StringUtils.equals(args.getOperateKey(),"unsubmit") || StringUtils.equals(args.getOperateKey(),"unaudit")){
            this.batDataDeal();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if(StringUtils.equals("applicant",name)){
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            if(project!=null){
                List<Long> userList = PmtsProjectTeamUtils.getPersonByProject(project.getLong("id"));
                if(userList!=null){
                    // With no project selected, or a null team list, the F7 stays unfiltered.
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id","in",userList));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(StringUtils.equals(e.getProperty().getName(),"project")){
            this.getModel().setValue("applicant",null);
        }
    }
}
