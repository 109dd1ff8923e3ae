// Stand-in for the host platform's AfterF7SelectEvent: source is the field's control; the value
// typed in, or the list row picked in the lookup.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Object inputValue;
    private final transient ListSelectedRow listSelectedRow;

    public AfterF7SelectEvent(Object source, Object inputValue, ListSelectedRow listSelectedRow) {
        super(source);
        this.inputValue = inputValue;
        this.listSelectedRow = listSelectedRow;
    }

    public Object getInputValue() {
        return inputValue;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRow;
    }
}
