// Stand-in for the host platform's BeforeF7SelectEvent: source is the BasedataEdit; the
// ListShowParameter is the lookup list about to open.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.CancelEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.FormShowParameter;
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

    private List<QFilter> customQFilters = new ArrayList<>();

    /** The field whose lookup opens. */
    public BasedataProp getProperty() {
        return ((BasedataEdit) getSource()).getProperty();
    }

    /** Filters the lookup list applies besides its own. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = new ArrayList<>(customQFilters);
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
