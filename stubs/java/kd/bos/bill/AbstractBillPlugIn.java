// Stand-in for the host platform's AbstractBillPlugIn: a plug-in of a bill edit form.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
