// Stand-in for the host platform's AbstractBillPlugIn: a form plug-in of a bill form; the events
// are those of AbstractFormPlugin.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
