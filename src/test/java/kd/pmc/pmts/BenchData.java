/*
 * Builds on MaterialData to set up a project bench. It names and types the two projects, shapes
 * WBS 1 and its child WBS 2, and adds task 2 and one material requirement. It also registers
 * entity objects, two Gantt data sources and a bench configuration keyed by the project type.
 * Tests call open, then choose a project, then read what the tree control was sent through sent,
 * rows and row. Tree events carry a row found that way, so they work only after an init has been
 * sent. Creating the MaterialData field resets the host, so each instance starts from an empty
 * store.
 */
package kd.pmc.pmts;

import static kd.pmc.pmts.MaterialData.day;
import static kd.pmc.pmts.MaterialData.save;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the single-project bench on the material requirement data: the project (of a project type
 * with a bench configuration) with WBS 1 (a cost object) and its child WBS 2, the scheduled task 1
 * and task 2 of WBS 1, a material requirement of task 1, the Gantt data sources of the plan and of
 * the published versions, and the tree's field definition (tree column "name", column "number").
 */
public class BenchData {
    public final MaterialData m = new MaterialData();
    /**
     * These ids are copied from m. childWbs is MaterialData's otherWbs, which the constructor
     * makes a child of wbs.
     */
    public final long project = m.project;
    public final long otherProject = m.otherProject;
    public final long wbs = m.wbs;
    public final long childWbs = m.otherWbs;
    public final long task = m.task;
    /**
     * Task 2 on WBS 1 with schedule type 2, so the addmaterial filter on schedule type 1 does not
     * match it.
     */
    public long otherTask;
    /**
     * A status A requirement of task 1 for one unit of the bought material.
     */
    public long requirement;
    /**
     * Id of the bench configuration stored for project type PT1.
     */
    public long config;
    /**
     * Both stay null until open is called.
     */
    public FormView host;
    public ListView bench;

    public BenchData() {
        // The type is saved first because both projects and the bench configuration refer to its
        // id.
        long type = save("pmpd_projecttype", "number", "PT1");
        // The expected dates span MaterialData's January 2024 days 1 to 31.
        update("pmpd_project", project, "name", "Project 1", "pjtype", type, "expstartdate", day(1), "expfinshdate", day(31));
        update("pmpd_project", otherProject, "name", "Project 2", "pjtype", type);
        update("pmts_wbs", wbs, "name", "WBS 1", "costobj", true, "productorg", m.produceOrg, "saleorg", m.accOrg,
                "purchaseorg", m.recvOrg);
        update("pmts_wbs", childWbs, "name", "WBS 2", "parent", wbs, "costobj", false);
        update("pmts_task", task, "name", "Task 1", "scheduletype", "1");
        otherTask = save("pmts_task", "number", "T2", "name", "Task 2", "projectnum", project, "wbs", wbs, "scheduletype", "2");
        requirement = m.bill("MR1", "wbs", wbs, "task", task, "materialplan", m.boughtMaterial, "quantity", java.math.BigDecimal.ONE);
        // Registers the four entity objects up front, so entity() finds these rows instead of
        // saving new ones.
        for (String entity : new String[] {"pmpd_project", "pmts_wbs", "pmts_task", "pmts_materialreqlist"}) {
            save("bos_entityobject", "number", entity);
        }
        // One source for the plan's Gantt model and one for the published versions' model.
        source("pmts_task_gantt");
        source("pmts_task_release_version");
        config = config(type);
    }

    /** A published version of the project's plan with copies of WBS 1 and task 1 (initid the plan rows). */
    public long publish() {
        // nanoTime keeps each version number distinct across calls.
        long version = save("pmts_planversion", "number", "V" + System.nanoTime(), "project", project);
        // The copies point back at the plan rows through initid and belong to the new version. The
        // task copy sits on the WBS copy, not on the plan WBS.
        long wbsCopy = save("pmts_wbs", "number", "W1", "name", "WBS 1 v", "projectnum", project, "initid", wbs,
                "version", version, "costobj", true);
        save("pmts_task", "number", "T1", "name", "Task 1 v", "projectnum", project, "wbs", wbsCopy, "initid", task,
                "version", version, "scheduletype", "1");
        return version;
    }

    /**
     * Returns the id of the entity object with this number, and saves a new one when none is
     * found. Repeated calls therefore share one row for each number.
     */
    private static long entity(String number) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("number", "=", number)});
        return row != null ? (Long) row.getPkValue() : save("bos_entityobject", "number", number);
    }

    /** A Gantt data source (tasks and WBS in number order) mapped to a model entity. */
    private static void source(String modelEntity) {
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("msplan_gantt_source");
        src.set("status", "C");
        src.set("enable", true);
        // A single entity selection holds both sort conditions and all the relations.
        DynamicObject select = src.getDynamicObjectCollection("entityselect").addNew();
        select.set("gantttype", "B");
        for (String sorted : new String[] {"pmts_wbs", "pmts_task"}) {
            DynamicObject condition = select.getDynamicObjectCollection("entitycondition").addNew();
            condition.set("centity", entity(sorted));
            condition.set("fieldsortflag", "number");
        }
        // Each triple is a child entity, its field that links to the parent, and the parent
        // entity. For example, the last triple ties a requirement's task field to pmts_task.
        String[][] relations = {{"pmts_wbs", "projectnum", "pmpd_project"}, {"pmts_task", "wbs", "pmts_wbs"},
            {"pmts_task", "projectnum", "pmpd_project"}, {"pmts_materialreqlist", "task", "pmts_task"}};
        for (String[] r : relations) {
            DynamicObject relation = select.getDynamicObjectCollection("entityrelation").addNew();
            relation.set("rentity", entity(r[0]));
            relation.set("rentityflag", r[1]);
            relation.set("ruplevelentity", entity(r[2]));
        }
        // Saved before the mapping so the source's primary key can be read for datasource.
        SaveServiceHelper.save(new DynamicObject[] {src});
        save("msplan_gemapping", "status", "C", "enable", true, "datasource", src.getPkValue(), "modelentity", entity(modelEntity));
    }

    private static long config(long projectType) {
        DynamicObject def = BusinessDataServiceHelper.newDynamicObject("pmts_wkbenchfield_def");
        def.set("number", "FD1");
        // Only the name column has isprojstruct true, which makes it the tree column; it is 300
        // wide against 120 for the number column.
        defRow(def, "项目结构", "name", 300, true);
        defRow(def, "编码", "number", 120, false);
        SaveServiceHelper.save(new DynamicObject[] {def});
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("pmts_benchconfig");
        cfg.set("number", "CFG1");
        cfg.set("projecttype", projectType);
        cfg.set("fieldconfig", def.getPkValue());
        // Only the project row gets a table layout, which is a form meta saved with number
        // pmpd_project.
        configRow(cfg, "pmpd_project", "name", "number").set("tablelayout", save("bos_formmeta", "number", "pmpd_project"));
        DynamicObject wbsRow = configRow(cfg, "pmts_wbs", "name", "number");
        wbsRow.set("icon", "kdfont-wbs");
        menu(wbsRow, "batchmodifytask", "kd.pmc.pmts.formplugin.workbench.action.BatchModifyTaskAction", null);
        // The menu filter compares scheduletype with 1. Task 1 has schedule type 1 and matches;
        // task 2 has schedule type 2 and does not.
        menu(configRow(cfg, "pmts_task", "name", "number"), "addmaterial", "kd.pmc.pmts.formplugin.workbench.action.AddMaterialAction",
                "{\"filterRow\":[{\"fieldName\":\"scheduletype\",\"compareType\":\"=\",\"value\":[\"1\"]}]}");
        // Both mapped columns read billno on the requirement row.
        configRow(cfg, "pmts_materialreqlist", "billno", "billno");
        SaveServiceHelper.save(new DynamicObject[] {cfg});
        return (Long) cfg.getPkValue();
    }

    private static void defRow(DynamicObject def, String name, String key, int width, boolean tree) {
        DynamicObject row = def.getDynamicObjectCollection("fielddefentry").addNew();
        row.set("fieldname", name);
        row.set("fieldindentif", key);
        row.set("colwidth", width);
        row.set("isprojstruct", tree);
    }

    private static DynamicObject configRow(DynamicObject cfg, String entity, String nameField, String numberField) {
        DynamicObject row = cfg.getDynamicObjectCollection("configentry").addNew();
        row.set("confentity", entity(entity));
        // For pmts_wbs this gives
        // [{"fieldIndentif":"name","fieldConfTag":"name"},{"fieldIndentif":"number","fieldConfTag":"number"}].
        // The field names go in as they are, so they need to be plain identifiers.
        row.set("fieldmapping", "[{\"fieldIndentif\":\"name\",\"fieldConfTag\":\"" + nameField
                + "\"},{\"fieldIndentif\":\"number\",\"fieldConfTag\":\"" + numberField + "\"}]");
        return row;
    }

    private static void menu(DynamicObject configRow, String key, String actionClass, String condition) {
        DynamicObject menu = configRow.getDynamicObjectCollection("menuentry").addNew();
        menu.set("menukey", key);
        // The menu name repeats the key.
        menu.set("menuname", key);
        menu.set("actionclass", actionClass);
        menu.set("menufilter", condition);
    }

    /** Opens the bench host form; the bench list it shows in its container. */
    public ListView open() {
        host = Host.openForm("pmts_projectbench", null);
        // Takes the bench list to be the first form the host shows. Any other first form fails the
        // cast.
        bench = (ListView) host.getShownForms().get(0);
        return bench;
    }

    /** Chooses the project in the bench's filter panel; the client then calls back. */
    public void choose(long projectId) {
        bench.search("project.id", String.valueOf(projectId));
        // The search alone does not reload the bench. The pending client callbacks have to run
        // before it reacts.
        bench.runClientCallBacks();
    }

    /** The data last sent to the tree control, as the client reads it (JSON). */
    public Map<String, Object> sent() {
        // The JSON round trip turns the control data into plain maps, strings and numbers, which
        // is the form the client reads.
        return JSON.parseObject(JSON.toJSONString(((CustomControl) bench.getControl("custom_projecttree")).getData()));
    }

    /** The rows of the tree last sent whole (init). */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> rows() {
        List<Map<String, Object>> sent = ((CustomControl) bench.getControl("custom_projecttree")).getSent();
        // Walks the sent calls from newest to oldest and stops at the first init that carries a
        // list. It returns null when no such call exists.
        for (int i = sent.size() - 1; i >= 0; i--) {
            Map<String, Object> data = (Map<String, Object>) sent.get(i).get("data");
            if ("init".equals(sent.get(i).get("methodName")) && data != null && data.get("list") != null) {
                return (List<Map<String, Object>>) data.get("list");
            }
        }
        return null;
    }

    /** The row of the last whole tree that shows this data id. */
    public Map<String, Object> row(long objId) {
        // When rows() returns null, this loop throws NullPointerException, so call this only after
        // an init.
        for (Map<String, Object> row : rows()) {
            // objId is compared as a string, so a row whose objId is held as a number never
            // matches. Null is returned when no row matches.
            if (String.valueOf(objId).equals(row.get("objId"))) {
                return row;
            }
        }
        return null;
    }

    /** The tree control raises an event on the row of a data id. */
    public void treeEvent(String eventName, long objId) {
        // The payload is the JSON of the row found, so the data id must be in the last whole tree
        // sent.
        bench.raiseCustomEvent("custom_projecttree", eventName, SerializationUtils.toJsonString(row(objId)));
    }

    /** The form last shown by the bench. */
    public FormView lastShown() {
        // Throws when the bench has not shown any form.
        return bench.getShownForms().get(bench.getShownForms().size() - 1);
    }

    public static void update(String entity, long id, Object... fieldsAndValues) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(id, entity);
        // Reads the pairs two at a time. An odd count throws ArrayIndexOutOfBoundsException on the
        // missing value.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            o.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
    }
}
