// Stand-in for the host platform's EntryGrid: the grid showing an entry; cell styles are recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public class EntryGrid extends Control {
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Driver: the user ticks these rows. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }
}
