// Stand-in for the host platform's DynamicObject: one entity or entry row kept in memory. Basedata
// fields may hold the referenced row or only its id; an id is resolved against the in-memory store
// when read. Dotted names ("project.name") walk through basedata references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

/**
 * Values live in one map per row; get takes a name the type lacks from that map, then as name_id
 * giving a basedata row's id, and a bare id gives 0. Basedata ids in the map are loaded from the
 * store on first read and replaced there by the row; set converts non-basedata values by their
 * property and stores a basedata 0 as null. Entry and multi-basedata collections are created on
 * first read.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object get(String name) {
        DynamicProperty prop = type.findProperty(name);
        if (prop == null) {
            if (values.containsKey(name)) {
                return values.get(name);
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            if (name.endsWith("_id") && type.findProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                DynamicObject ref = (DynamicObject) get(name.substring(0, name.length() - 3));
                return ref == null ? 0L : ref.getPkValue();
            }
            if ("id".equals(name)) {
                return 0L;
            }
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        Object value = values.get(name);
        if (prop instanceof EntryProp) {
            if (value == null) {
                value = new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType(), this);
                values.put(name, value);
            }
            return value;
        }
        if (value == null && "mulbasedata".equals(prop.getKind())) {
            value = new DynamicObjectCollection(((BasedataProp) prop).getItemType(), this);
            values.put(name, value);
        }
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)
                && !(value instanceof DynamicObjectCollection)) {
            value = Store.get().load(((BasedataProp) prop).getBaseEntityId(), value);
            values.put(name, value);
        }
        return value == null && !values.containsKey(name) ? prop.getDefaultValue() : value;
    }

    /** The value of the property at this position of the row's type. */
    public Object get(int index) {
        int i = 0;
        for (DynamicProperty p : type.getProperties()) {
            if (i++ == index) {
                return get(p.getName());
            }
        }
        throw new IndexOutOfBoundsException("No property " + index + " on " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.findProperty(name);
        if (prop instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            rows.clear();
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        if (prop != null && !(prop instanceof BasedataProp)) {
            value = prop.convert(value);
        }
        if (prop instanceof BasedataProp && value instanceof Number && ((Number) value).longValue() == 0L) {
            value = null;
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        Object id = type.findProperty("id") == null && !values.containsKey("id") ? null : get("id");
        return id == null ? 0L : id;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The raw stored values, basedata left unresolved (used by the store to copy rows). */
    public Map<String, Object> rawValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
