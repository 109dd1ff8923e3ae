// Stand-in for the host platform's TreeEntryGrid: the grid of a tree entry; records whether the
// tree is shown collapsed.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
