// Stand-in for the host platform's HyperLinkClickListener: a link clicked in an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
