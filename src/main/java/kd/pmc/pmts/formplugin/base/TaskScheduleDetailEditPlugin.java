/*
 * Cancels opening this form, showing the license check's message and replacement form, when the
 * pmts license check fails for the id of the form being shown.
 */
package kd.pmc.pmts.formplugin.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.pmc.pmts.common.util.BaseDataLicenseCheck;

public class TaskScheduleDetailEditPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        BillShowParameter bsp = (BillShowParameter) e.getFormShowParameter();
        String formId = bsp.getFormId();
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmts", formId);
        if (!lr.getHasLicense()) {
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }
}
