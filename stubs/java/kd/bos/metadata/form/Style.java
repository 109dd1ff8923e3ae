// Stand-in for the host platform's Style of a control.
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

public class Style {
    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        if (margin != null) {
            map.put("mt", margin.getTop());
        }
        return map;
    }
}
