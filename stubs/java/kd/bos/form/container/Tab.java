// Stand-in for the host platform's Tab: a tab container; activating a tab, or the user's selecting
// it (select), raises tabSelected on its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Makes a tab page current; the client reports the switch when the page changes. */
    public void activeTab(String tabKey) {
        if (!tabKey.equals(currentTab)) {
            select(tabKey);
        }
    }

    /** Driver: the user selects a tab page (tabSelected on the listeners). */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(event);
        }
    }
}
