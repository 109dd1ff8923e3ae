// Stand-in for the host platform's DecimalEdit: the control of a decimal field; records whether
// the field was made mandatory.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
