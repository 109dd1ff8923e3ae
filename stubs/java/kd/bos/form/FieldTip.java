// Stand-in for the host platform's FieldTip: a tip shown beside a field (recorded by the view).
package kd.bos.form;

public class FieldTip {
    public enum FieldTipType {
        Info, Warning, Error
    }

    private final FieldTipType tipType;
    private final String fieldKey;
    private final String tip;
    private boolean success;

    public FieldTip(FieldTipType tipType, String fieldKey, String tip) {
        this.tipType = tipType;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public FieldTipType getTipType() {
        return tipType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
