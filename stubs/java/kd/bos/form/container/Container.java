// Stand-in for the host platform's Container: a panel; controls added at runtime are recorded on
// the view so that their keys can be shown, hidden, enabled and read back.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {
    public void addControls(List<Map<String, Object>> controls) {
        ((FormView) getView()).addRuntimeControls(getKey(), controls);
    }
}
