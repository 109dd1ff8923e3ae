// Stand-in for the host platform's AbstractBillPlugIn: a plug-in of a bill form, which also hears
// the item clicks of the toolbars it registers on; the host also calls afterCopyData on it when a
// bill is copied.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    public void afterCopyData(EventObject e) {
    }
}
