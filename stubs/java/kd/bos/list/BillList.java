// Stand-in for the host platform's BillList: the list control (billlistap) of a list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.list.ListView;

public class BillList extends kd.bos.form.control.Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    /** The filters the client queried the list with last (show parameter and filter panel). */
    public ListFilterParameter getClientQueryFilterParameter() {
        ListFilterParameter p = new ListFilterParameter();
        p.setQFilters(((ListView) getView()).getClientQueryFilters());
        return p;
    }

    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) getView()).getCurrentSelectedRowInfo();
    }
}
