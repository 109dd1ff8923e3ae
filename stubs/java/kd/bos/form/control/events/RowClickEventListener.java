// Stand-in for the host platform's RowClickEventListener: entry row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
