// Stand-in for the host platform's ListSelectedRow: one selected row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String billNo;

    public ListSelectedRow(Object primaryKeyValue, String billNo) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    private Object entryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue, String billNo, Object entryPrimaryKeyValue) {
        this(primaryKeyValue, billNo);
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    /** The entry row picked in a list that shows entry rows; null otherwise. */
    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }
}
