package kd.pmc.pmts.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Keeps the project, WBS and task of a project list bill (demand list, production list) in step:
 * each lookup offers only what fits the other two, and a picked task or WBS fills in what lies
 * above it.
 */
public class ProjectWbsTaskHelper {
    private ProjectWbsTaskHelper() {
    }

    /**
     * Narrows the lookup of {@code project}, {@code wbs} or {@code task} on the bill's current
     * values: the project of the chosen task (else WBS); the WBS of the chosen task, else the
     * project's WBS; the tasks of the chosen project and WBS. Both bills named by
     * {@code entityKey} keep the three fields on the header.
     */
    public static void beforeF7Select(String fieldKey, DynamicObject billDataEntity, ListShowParameter showParameter,
                                      String entityKey) {
        DynamicObject project = billDataEntity.getDynamicObject("project");
        DynamicObject wbs = billDataEntity.getDynamicObject("wbs");
        DynamicObject task = billDataEntity.getDynamicObject("task");
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        if ("project".equals(fieldKey)) {
            DynamicObject owner = task != null ? task : wbs;
            if (owner != null && owner.getDynamicObject("projectnum") != null) {
                filters.add(new QFilter("id", "=", owner.getDynamicObject("projectnum").getPkValue()));
            }
        } else if ("wbs".equals(fieldKey)) {
            if (task != null && task.getDynamicObject("wbs") != null) {
                filters.add(new QFilter("id", "=", task.getDynamicObject("wbs").getPkValue()));
            } else if (project != null) {
                filters.add(new QFilter("projectnum.id", "=", project.getPkValue()));
            }
        } else if ("task".equals(fieldKey)) {
            if (project != null) {
                filters.add(new QFilter("projectnum.id", "=", project.getPkValue()));
            }
            if (wbs != null) {
                filters.add(new QFilter("wbs.id", "=", wbs.getPkValue()));
            }
        }
    }

    /** After a task is picked its WBS and project are filled in; after a WBS, its project. Other fields: nothing. */
    public static void afterF7Select(AfterF7SelectEvent evt, IDataModel model) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if (!"task".equals(fieldKey) && !"wbs".equals(fieldKey)) {
            return;
        }
        DynamicObject picked = (DynamicObject) model.getValue(fieldKey);
        if (picked == null) {
            return;
        }
        if ("task".equals(fieldKey) && picked.getDynamicObject("wbs") != null) {
            model.setValue("wbs", picked.getDynamicObject("wbs").getPkValue());
        }
        if (picked.getDynamicObject("projectnum") != null) {
            model.setValue("project", picked.getDynamicObject("projectnum").getPkValue());
        }
    }
}
