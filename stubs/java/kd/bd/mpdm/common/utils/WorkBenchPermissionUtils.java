// Stand-in for the manufacturing master data app's WorkBenchPermissionUtils: a form embedded in a
// workbench opens with the workbench's right instead of its own function-permission check.
package kd.bd.mpdm.common.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class WorkBenchPermissionUtils {
    public static void skipPermission(IFormView ownerView, FormShowParameter showParameter) {
        showParameter.setHasRight(true);
    }
}
