// Stand-in for the host platform's ListSelectedRow: one selected row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String billNo;
    private Object entryPrimaryKeyValue;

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

    /** The entry row picked, when the list selects entry rows. */
    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, String billNo, Object entryPrimaryKeyValue) {
        this(primaryKeyValue, billNo);
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }
}
