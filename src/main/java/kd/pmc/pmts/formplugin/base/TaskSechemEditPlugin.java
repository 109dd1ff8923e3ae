/*
 * Edit plugin for the task scheme: a new record defaults its organization to the current request
 * organization. Before the form opens, a failed pmts license check for the bill's form id cancels
 * the opening and shows the message and form from the check result.
 */
package kd.pmc.pmts.formplugin.base;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.pmc.pmts.common.util.BaseDataLicenseCheck;

public class TaskSechemEditPlugin extends AbstractBasePlugIn {
	
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("org", RequestContext.get().getOrgId());
    }
	
	public void preOpenForm(PreOpenFormEventArgs e){
        // Assumes the form is shown through a BillShowParameter; any other show parameter type
        // makes this cast throw.
        BillShowParameter bsp = (BillShowParameter) e.getFormShowParameter();
        String formId = bsp.getFormId();
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmts",formId);
        if(!lr.getHasLicense()) {
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }

}
