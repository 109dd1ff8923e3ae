// Stand-in for the host platform's BillShowParameter: a bill or base data form on one row.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private boolean hasRight;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    /** True opens the form without the user's right check. */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
