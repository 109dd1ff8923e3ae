// Stand-in for the host platform's DateTimeEdit: a date field whose picker range is recorded.
package kd.bos.form.field;

import java.util.Date;

public class DateTimeEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }
}
