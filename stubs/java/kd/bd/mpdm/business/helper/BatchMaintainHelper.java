// Stand-in for the manufacturing master data app's BatchMaintainHelper: a form's designer metadata
// in map form ({items: [{key, type, items}]}): its fields, and the entry field groups the form
// metadata's "fieldGroups" section names (group key -> field keys).
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMeta;

public class BatchMaintainHelper {
    public static Map<String, Object> loadDesignerMetadata(String formId, String localeId, boolean withEntity) {
        FormMeta meta = FormMeta.get(formId);
        List<Map<String, Object>> items = new ArrayList<>();
        addFields(meta.getEntityType(), items);
        JSONObject groups = meta.getString("fieldGroups") == null ? new JSONObject() : JSON.parseObject(meta.getString("fieldGroups"));
        for (String group : groups.keySet()) {
            items.add(item(group, "EntryFieldGroupAp", groups.getJSONArray(group).toJavaList(String.class)));
        }
        Map<String, Object> designer = new HashMap<>();
        designer.put("key", formId);
        designer.put("items", items);
        return designer;
    }

    private static void addFields(DynamicObjectType type, List<Map<String, Object>> items) {
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addFields(((EntryProp) p).getDynamicCollectionItemPropertyType(), items);
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                items.add(item(p.getName(), "FieldAp", null));
            }
        }
    }

    private static Map<String, Object> item(String key, String type, List<String> children) {
        Map<String, Object> item = new HashMap<>();
        item.put("key", key);
        item.put("type", type);
        item.put("items", children);
        return item;
    }
}
