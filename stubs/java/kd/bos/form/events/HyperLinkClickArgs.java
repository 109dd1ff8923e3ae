// Stand-in for the host platform's HyperLinkClickArgs: a cancellable list link click.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event.getSource());
        this.hyperLinkClickEvent = event;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }
}
