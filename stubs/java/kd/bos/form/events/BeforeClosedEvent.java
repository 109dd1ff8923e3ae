// Stand-in for the host platform's BeforeClosedEvent: a form about to close; a cancel keeps it open.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
