// Stand-in for the host platform's FieldTip: a tip shown beside a field (recorded by the view); a
// success tip clears the field's tip.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipType {
        Info, Warning, Error
    }

    public enum FieldTipsLevel { Error }

    public enum FieldTipsTypes { others }

    private final Object tipType;
    private final String fieldKey;
    private final String tip;
    private boolean success;

    public FieldTip(FieldTipType tipType, String fieldKey, String tip) {
        this.tipType = tipType;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.tipType = level;
        this.fieldKey = fieldKey;
        this.tip = tip;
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

    @Override
    public String toString() {
        return tipType + " " + fieldKey + ": " + tip;
    }
}
