// Stand-in for the host platform's MessageBoxResult: the answer to a confirmation (the OK button
// of OKCancel answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel;

    /** The button's value (Yes 6, No 7, Cancel 2). */
    public int getValue() {
        return this == Yes ? 6 : this == No ? 7 : 2;
    }
}
