/*
 * Limits the deliverier F7 on this bill to members of the bill's project team and clears stale
 * picks when the project changes. beforeF7Select reads the header project, asks
 * PmtsProjectTeamUtils for its person ids and adds an id-in filter. With no project or a null list
 * the F7 stays unfiltered. A project change sets deliverier to null on every entryentity row, so
 * no row keeps a person chosen under the old project.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmts.common.util.PmtsProjectTeamUtils;

public class ProDeliveryF7SelectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit user = this.getControl("deliverier");
        user.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if(StringUtils.equals("deliverier",name)){
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            if(project!=null) {
                List<Long> userList = PmtsProjectTeamUtils.getPersonByProject(project.getLong("id"));
                if (userList != null) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", userList));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(StringUtils.equals(e.getProperty().getName(),"project")){
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for(int i=0;i< entryRowCount;i++){
                this.getModel().setValue("deliverier",null,i);
            }
        }
    }
}
