// Stand-in for the host platform's ShowFormHelper: show parameters for common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** The list (bos_list) of a bill or base data form, as a lookup or a plain list. */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setLookUp(isLookUp);
        return p;
    }
}
