// Stand-in for the host platform's BeforeF7SelectEvent: source is the BasedataEdit; the
// ListShowParameter is the lookup list about to open.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.events.CancelEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private FormShowParameter formShowParameter;
    private final int row;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public int getRow() {
        return row;
    }

    /** The field whose lookup this is. */
    public IDataEntityProperty getProperty() {
        Control edit = (Control) getSource();
        return edit.getView().getModel().getProperty(edit.getKey());
    }

    /** Adds a condition the lookup's rows must meet. */
    public void addCustomQFilter(QFilter filter) {
        ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(filter);
    }
}
