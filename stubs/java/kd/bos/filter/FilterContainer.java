// Stand-in for the host platform's FilterContainer: the filter panel of a list; a search sets its
// common filters and reloads the list's rows.
package kd.bos.filter;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class FilterContainer extends Control {
    /** Searches with the fast filters (none kept here) and the common filter rows. */
    public void commonSearch(List<Object> fastFilters, List<Map<String, List<Object>>> commonFilters, String formId) {
        ((ListView) getView()).commonSearch(commonFilters);
    }
}
