// Stand-in for the host platform's ShowFormHelper: builds the show parameter of a lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** The show parameter of a bill's list (a lookup only when lookUp). */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7ListType, boolean lookUp) {
        ListShowParameter p = createShowListForm(formId, isMultiSelect);
        p.setLookUp(lookUp);
        return p;
    }
}
