// Stand-in for the host platform's TabSelectListener: hears tab page switches of a Tab.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
