/*
 * Limits the user F7 to members of the bill's project team and clears it when the project changes.
 * beforeF7Select takes the header project's person ids from PmtsProjectTeamUtils and adds an id-in
 * filter, and leaves the F7 unfiltered when no project is set or the list is null. A project
 * change sets user to null on every entryentity row, so no row keeps someone picked under the
 * previous project.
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

public class ProDocF7SelectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit user = this.getControl("user");
        user.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if(StringUtils.equals("user",name)){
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
                this.getModel().setValue("user",null,i);
            }
        }
    }

}
