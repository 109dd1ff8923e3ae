// Stand-in for the host platform's FieldAp: the layout of a field control built at runtime.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field field;
    private LocaleString width;
    private LocaleString height;
    private int fieldStyle;
    private boolean fireUpdEvt;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /**
     * Width, height, style and fireUpdEvt have setters only in this stub; the platform's FieldAp
     * also has getters for them.
     */
    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("type", "fieldap");
        map.put("w", width == null ? null : width.toString());
        map.put("h", height == null ? null : height.toString());
        map.put("fs", fieldStyle);
        map.put("fireupdevt", fireUpdEvt);
        if (field != null) {
            map.put("field", field.toMap());
        }
        return map;
    }
}
