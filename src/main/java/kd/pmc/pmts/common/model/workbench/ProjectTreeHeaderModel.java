/*
 * Plain mutable bean with no validation: each setter stores its argument as given, and the int
 * fields read 0 until set.
 */
package kd.pmc.pmts.common.model.workbench;

/** A data column of the project tree: position, field definition row id, width, key and caption. */
public class ProjectTreeHeaderModel {
    /**
     * Column position; nothing here checks it against other headers, so duplicate or skipped
     * positions pass through unchanged.
     */
    private int colIndex;
    private String id;
    /**
     * Width stays 0 when never set.
     */
    private int colWidth;
    private String colName;
    private String colCaption;

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getColWidth() {
        return colWidth;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getColCaption() {
        return colCaption;
    }

    public void setColCaption(String colCaption) {
        this.colCaption = colCaption;
    }
}
