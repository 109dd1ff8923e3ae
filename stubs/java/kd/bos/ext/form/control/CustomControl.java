// Stand-in for the host platform's CustomControl: a client-side (script) control; the data sent
// to it is recorded, events it raises come through FormView.raiseCustomEvent. No client.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<Map<String, Object>> sent = new ArrayList<>();

    public void setData(Map<String, Object> data) {
        sent.add(data);
    }

    /** Data of any type is sent to the client as JSON; it is recorded as the client gets it. */
    public void setData(Object data) {
        sent.add(com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(data)));
    }

    /** Everything sent, in order. */
    public List<Map<String, Object>> getSent() {
        return sent;
    }

    /** The last data sent, or null. */
    public Map<String, Object> getData() {
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }
}
