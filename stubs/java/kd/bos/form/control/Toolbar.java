// Stand-in for the host platform's Toolbar: a form's toolbar; itemClick runs an item as a user's
// click does (beforeItemClick, itemClick, then its operation).
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Toolbar extends Control {
    public void itemClick(String itemKey, String operationKey) {
        ((FormView) getView()).clickItem(itemKey);
    }
}
