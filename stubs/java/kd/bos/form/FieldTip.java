// Stand-in for the host platform's FieldTip: a tip shown at a field; a success tip clears the
// field's error tip.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel { Error }

    public enum FieldTipsTypes { others }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String tip;
    private boolean success;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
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
        return level + "/" + type + " " + fieldKey + ": " + tip;
    }
}
