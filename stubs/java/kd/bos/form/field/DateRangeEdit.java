// Stand-in for the host platform's DateRangeEdit: a date range control over a start and an end date
// field, named in the form metadata's "dateRanges" section (control key -> [start, end]).
package kd.bos.form.field;

import com.alibaba.fastjson.JSON;

import kd.bos.host.FormMeta;
import kd.bos.mvc.form.FormView;

public class DateRangeEdit extends FieldEdit {
    public String getStartDateFieldKey() {
        return fieldKey(0);
    }

    public String getEndDateFieldKey() {
        return fieldKey(1);
    }

    private String fieldKey(int index) {
        FormMeta meta = FormMeta.get(((FormView) getView()).getFormId());
        return JSON.parseObject(meta.getString("dateRanges")).getJSONArray(getKey()).getString(index);
    }
}
