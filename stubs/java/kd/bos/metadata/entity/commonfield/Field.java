// Stand-in for the host platform's field metadata base.
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

public class Field {
    private String id;
    private String key;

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

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        return map;
    }
}
