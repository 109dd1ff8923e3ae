// Stand-in for the host platform's RadioField: one radio of a group, carrying its item value.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class RadioField extends Field {
    private String group;
    private String items;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("group", group);
        map.put("items", items);
        return map;
    }
}
