// Stand-in for the host platform's RefBillEdit: a field referring to another bill (its lookup
// listeners are those of BasedataEdit).
package kd.bos.form.field;

public class RefBillEdit extends BasedataEdit {
}
