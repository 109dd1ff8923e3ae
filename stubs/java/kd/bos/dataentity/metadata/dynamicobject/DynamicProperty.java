// Stand-in for the host platform's DynamicProperty: a field of an entity, typed by the JSON metadata
// kind (text, combo, int, long, decimal, boolean, date, basedata, mulbasedata).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The metadata kind: text, combo, int, long, decimal, boolean, date, basedata, mulbasedata, entry. */
    public String getKind() {
        return kind;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value an unset field reads as. */
    public Object getDefaultValue() {
        switch (kind) {
            case "decimal": return BigDecimal.ZERO;
            case "int": return 0;
            case "long": return 0L;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }

    /** Converts a value set from outside to this field's stored form; basedata stays as given. */
    public Object convert(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        switch (kind) {
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim().isEmpty() ? "0" : value.toString().trim());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "date":
                return value instanceof Date ? value : new Date(((Number) value).longValue());
            case "text":
            case "combo":
                return value.toString();
            default:
                return value;
        }
    }
}
