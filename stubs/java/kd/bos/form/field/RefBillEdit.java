// Stand-in for the host platform's RefBillEdit: a field referring to another bill, with the
// listeners of its lookup before it opens and after a row is picked.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;

public class RefBillEdit extends BasedataEdit {
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }
}
