// Stand-in for the Gantt module's GanttFilterParamModel: a filter column of a Gantt list and the
// values it opens with.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class GanttFilterParamModel {
    private String fieldName;
    private QFilter qFilter;
    private List<String> defaultValues;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<String> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
