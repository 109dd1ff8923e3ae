// Stand-in for the host platform's licence service. No licence server is here: it always refuses,
// with its message and the form that tells the user so; no key, setting or date passes it.
package kd.bos.servicehelper.license;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult check(String appNumber, String formId) {
        String msg = "No licence for app " + appNumber + " (" + formId + ").";
        FormShowParameter tip = new FormShowParameter();
        tip.setFormId("bos_licensetip");
        tip.setCustomParam("message", msg);
        return new LicenseCheckResult(false, msg, tip);
    }
}
