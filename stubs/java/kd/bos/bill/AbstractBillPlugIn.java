// Stand-in for the host platform's AbstractBillPlugIn: the form plug-in of a bill form, which also
// hears the item clicks of the toolbars it registers on.
package kd.bos.bill;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin implements ItemClickListener {
}
