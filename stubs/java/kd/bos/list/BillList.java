// Stand-in for the host platform's BillList: the list control (billlistap) of a list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.list.ListView;

public class BillList extends kd.bos.form.control.Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).selectedRows();
    }

    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) getView()).currentRow();
    }
}
