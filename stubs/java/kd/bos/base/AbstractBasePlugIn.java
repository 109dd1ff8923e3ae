// Stand-in for the host platform's AbstractBasePlugIn: a plug-in of a base data edit form.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
