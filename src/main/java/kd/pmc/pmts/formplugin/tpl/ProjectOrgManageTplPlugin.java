/*
 * Bill form plugin that overrides listener registration, new-data creation and base-data F7
 * selection. None of the three overrides changes the view or the model.
 */
package kd.pmc.pmts.formplugin.tpl;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class ProjectOrgManageTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
