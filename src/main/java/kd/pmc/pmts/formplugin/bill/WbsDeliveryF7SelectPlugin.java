/*
 * Limits the delivery-user lookup on the deliverable list to the members of the selected project's
 * team. When the project changes, it clears the delivery user on every entry row.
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

/**
 * 交付物清单-交付人选择
 */
public class WbsDeliveryF7SelectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Hooking the deliveryuser lookup makes beforeF7Select run before the lookup list opens.
        BasedataEdit user = this.getControl("deliveryuser");
        user.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals("deliveryuser", name)) {
            //选择用户列表
            DynamicObject project = (DynamicObject) this.getModel().getValue("projectnum");
            if (project != null) {
                //项目团队包含的人员列表
                List<Long> userList = PmtsProjectTeamUtils.getPersonByProject(project.getLong("id"));
                // With no project, or a null team list, no filter is added and the lookup stays
                // unfiltered.
                if (userList != null) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", userList));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (StringUtils.equals(e.getProperty().getName(), "projectnum")) {
            //项目发生改变，将原有的交付人清空操作
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            // Every row is cleared, since users picked for the previous project may not belong to
            // the new project's team.
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("deliveryuser", null, i);
            }
        }
    }
}
