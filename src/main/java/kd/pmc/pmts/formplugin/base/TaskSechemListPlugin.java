/*
 * List plugin for task schemes: before the list opens, it checks the pmts license against the
 * list's bill form id and cancels the opening with the check result's message and form when no
 * license is held.
 */
package kd.pmc.pmts.formplugin.base;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.pmc.pmts.common.util.BaseDataLicenseCheck;

public class TaskSechemListPlugin extends AbstractListPlugin {
	
    public void preOpenForm(PreOpenFormEventArgs e){
        ListShowParameter ls = (ListShowParameter) e.getFormShowParameter();
        String formId = ls.getBillFormId();
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmts",formId);
        if(!lr.getHasLicense()) {
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }

}
