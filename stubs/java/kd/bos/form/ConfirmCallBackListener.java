// Stand-in for the host platform's ConfirmCallBackListener: which plug-in hears the answer to a
// confirmation, under which callback id.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    private String className;

    /** A listener naming the plug-in of the view by its class name. */
    public ConfirmCallBackListener(String callBackId, String className) {
        this(callBackId, (IFormPlugin) null);
        this.className = className;
    }

    /** The class name of the plug-in that hears the answer, when the listener names it so. */
    public String getClassName() {
        return className;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
