// Stand-in for the host platform's AfterF7SelectEvent: a value was picked in a basedata field's
// lookup (and set); source is the BasedataEdit.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
