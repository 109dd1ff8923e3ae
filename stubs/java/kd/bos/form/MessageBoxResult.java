// Stand-in for the host platform's MessageBoxResult: the answer to a confirmation (the OK button
// of OKCancel answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
