// Stand-in for the host platform's form metadata: one JSON file per form or entity under
// metadata/<number>.json on the class path (format in README and ../shared/DESIGN.md).
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class FormMeta {
    private static final Map<String, FormMeta> CACHE = new HashMap<>();
    private static final List<String> STANDARD_OPS = java.util.Arrays.asList(
            "save", "submit", "audit", "unsubmit", "unaudit", "delete", "new", "refresh", "close");

    private final String number;
    private final JSONObject json;
    private MainEntityType entityType;

    private FormMeta(String number, JSONObject json) {
        this.number = number;
        this.json = json;
    }

    public static synchronized FormMeta get(String number) {
        FormMeta meta = CACHE.get(number);
        if (meta == null) {
            InputStream in = FormMeta.class.getResourceAsStream("/metadata/" + number + ".json");
            if (in == null) {
                throw new IllegalArgumentException("No metadata for " + number);
            }
            meta = new FormMeta(number, JSON.parseObject(read(in)));
            CACHE.put(number, meta);
        }
        return meta;
    }

    private static String read(InputStream in) {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getNumber() {
        return number;
    }

    /** bill | base | dynamic | report */
    public String getType() {
        return json.getString("type");
    }

    /** The data entity behind the form: "entity" when given, else the form itself. */
    public String getEntityNumber() {
        String entity = json.getString("entity");
        return entity == null ? number : entity;
    }

    public List<String> getPlugins() {
        return strings("plugins");
    }

    public List<String> getListPlugins() {
        return strings("listPlugins");
    }

    /** The operation plug-ins the "opPlugins" section binds to an operation type of the entity. */
    public List<String> getOpPlugins(String opType) {
        JSONObject ops = json.getJSONObject("opPlugins");
        JSONArray arr = ops == null ? null : ops.getJSONArray(opType);
        return arr == null ? Collections.<String>emptyList() : arr.toJavaList(String.class);
    }

    public String getString(String key) {
        return json.getString(key);
    }

    private List<String> strings(String key) {
        JSONArray arr = json.getJSONArray(key);
        return arr == null ? Collections.<String>emptyList() : arr.toJavaList(String.class);
    }

    /** The caption the "captions" section gives a field or entry of this entity; null when none. */
    public String getCaption(String name) {
        JSONObject captions = json.getJSONObject("captions");
        return captions == null ? null : captions.getString(name);
    }

    /** Control key to control type, as the "controls" section declares. */
    public String getControlType(String key) {
        JSONObject controls = json.getJSONObject("controls");
        return controls == null ? null : controls.getString(key);
    }

    /** The operation key a toolbar item or button runs. */
    public String getItemOperation(String itemKey) {
        JSONObject items = json.getJSONObject("items");
        String op = items == null ? null : items.getString(itemKey);
        return op == null ? itemKey : op;
    }

    /** The type of an operation: as declared, else its own key for a standard one, else donothing. */
    public String getOperationType(String opKey) {
        JSONObject ops = json.getJSONObject("operations");
        String type = ops == null ? null : ops.getString(opKey);
        if (type != null) {
            return type;
        }
        return STANDARD_OPS.contains(opKey) ? opKey : "donothing";
    }

    /** True when the form has this operation: a standard one or one the metadata declares. */
    public boolean hasOperation(String opKey) {
        JSONObject ops = json.getJSONObject("operations");
        JSONObject items = json.getJSONObject("items");
        return STANDARD_OPS.contains(opKey) || ops != null && ops.containsKey(opKey)
                || items != null && items.containsValue(opKey);
    }

    /**
     * Gives new data the "defaults" section's values: basedata field -> {field: value, ...} naming
     * the row it starts with (left empty when no stored row has those values).
     */
    public void applyDefaults(DynamicObject data) {
        JSONObject defaults = json.getJSONObject("defaults");
        if (defaults == null) {
            return;
        }
        for (String name : defaults.keySet()) {
            if (!(defaults.get(name) instanceof JSONObject)) {
                // a plain field starts with the value given
                data.set(name, defaults.get(name));
                continue;
            }
            JSONObject values = defaults.getJSONObject(name);
            List<QFilter> filters = new java.util.ArrayList<>();
            for (String field : values.keySet()) {
                filters.add(new QFilter(field, "=", values.get(field)));
            }
            BasedataProp p = (BasedataProp) data.getDataEntityType().findProperty(name);
            List<DynamicObject> rows = Store.get().find(p.getBaseEntityId(), filters.toArray(new QFilter[0]));
            data.set(name, rows.isEmpty() ? null : rows.get(0));
        }
    }

    public synchronized MainEntityType getEntityType() {
        if (!getEntityNumber().equals(number)) {
            return get(getEntityNumber()).getEntityType();
        }
        if (entityType == null) {
            entityType = "bill".equals(getType()) ? new BillEntityType(number) : new MainEntityType(number);
            fill(entityType, json);
        }
        return entityType;
    }

    private static void fill(DynamicObjectType type, JSONObject spec) {
        type.addProperty(new DynamicProperty("id", "long"));
        if (!(type instanceof MainEntityType)) {
            type.addProperty(new DynamicProperty("seq", "int"));
        }
        JSONObject fields = spec.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                type.addProperty(property(name, fields.getString(name)));
            }
        }
        JSONObject entries = spec.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(name);
                DynamicObjectType rowType = new DynamicObjectType(name);
                fill(rowType, entry);
                type.addProperty(new EntryProp(name, rowType, entry.getIntValue("defaultRows"), entry.getBooleanValue("tree")));
            }
        }
    }

    private static DynamicProperty property(String name, String spec) {
        int colon = spec.indexOf(':');
        if (colon > 0) {
            return new BasedataProp(name, spec.substring(0, colon), spec.substring(colon + 1));
        }
        return new DynamicProperty(name, spec);
    }
}
