// Stand-in for the host platform's chat (Yunzhijia) plug-in: no chat service here, so a call of
// its interface is only recorded as a client action {method, params} of the view.
package kd.bos.form.plugin;

import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {
    public void yzjInterface(String method, Map<String, Object> params) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.addAction(method, params);
    }
}
