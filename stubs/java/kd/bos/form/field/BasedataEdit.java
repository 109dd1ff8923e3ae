// Stand-in for the host platform's BasedataEdit: a basedata field with its F7 lookup listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    private boolean f7Click;

    /** True while the lookup is opened by the field's lookup button. */
    public boolean isF7Click() {
        return f7Click;
    }

    public void setF7Click(boolean f7Click) {
        this.f7Click = f7Click;
    }

    public BasedataProp getProperty() {
        return (BasedataProp) getView().getModel().getProperty(getKey());
    }

    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> beforeF7ViewDetailListeners = new ArrayList<>();

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        beforeF7ViewDetailListeners.add(listener);
    }

    public List<BeforeF7ViewDetailListener> getBeforeF7ViewDetailListeners() {
        return beforeF7ViewDetailListeners;
    }
}
