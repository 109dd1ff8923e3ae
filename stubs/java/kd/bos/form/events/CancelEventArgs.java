// Stand-in for the host platform's cancellable event base: a plug-in sets cancel to stop the step.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public CancelEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
