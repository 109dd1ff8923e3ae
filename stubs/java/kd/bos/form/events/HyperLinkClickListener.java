// Stand-in for the host platform's HyperLinkClickListener: hears link clicks of a field or grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
