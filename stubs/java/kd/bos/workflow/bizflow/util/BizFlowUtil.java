// Stand-in for the host platform's BizFlowUtil: the bill relation graph is a client-side view, so
// showing it is recorded as the client action {"showBillRelation", {billNo, pkId, scope}}.
package kd.bos.workflow.bizflow.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class BizFlowUtil {
    public static void showBillRelation(IFormView view, String billNo, String pkId, String scope) {
        Map<String, Object> params = new HashMap<>();
        params.put("billNo", billNo);
        params.put("pkId", pkId);
        params.put("scope", scope);
        view.getService(IClientViewProxy.class).addAction("showBillRelation", params);
    }
}
