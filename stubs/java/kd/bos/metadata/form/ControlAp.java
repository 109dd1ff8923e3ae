// Stand-in for the host platform's ControlAp: control metadata built at runtime; createControl
// gives the control description that a container's addControls takes.
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> extends kd.bos.metadata.AbstractElement {
    private String id;
    private String key;
    private LocaleString name;
    private Style style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("key", key);
        if (name != null) {
            map.put("name", name.toString());
        }
        if (style != null) {
            map.put("s", style.toMap());
        }
        return map;
    }
}
