// Stand-in for the host platform's BeforeF7ViewDetailEvent: the detail view of a basedata field's
// value about to open; source is the BasedataEdit; a cancel stops the default view.
package kd.bos.form.field.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeF7ViewDetailEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final Object pkId;

    public BeforeF7ViewDetailEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
