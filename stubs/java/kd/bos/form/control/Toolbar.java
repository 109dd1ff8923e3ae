// Stand-in for the host platform's Toolbar: records its item click listeners (the host's clickItem
// calls itemClick on the form's plug-ins); itemClick runs an item as a user's click does
// (beforeItemClick, itemClick, then its operation).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void itemClick(String itemKey, String operationKey) {
        ((FormView) getView()).clickItem(itemKey);
    }
}
