package kd.pmc.pmts.common.model.workbench;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A node of the project tree while it is built: the queried row, its entity, level, parent and
 * children. createRowModel turns it into the row the control shows.
 */
public class ProjectTreeRowCompent {
    /** Width of one level of indent and of one character of the node text, in pixels. */
    private static final int INDENT_WIDTH = 20;
    private static final int CHAR_WIDTH = 14;

    private final ProjectTreeBuildContext context;
    private final DynamicObject dynobj;
    private String entityName;
    private int level = 1;
    private boolean leaf = true;
    private ProjectTreeRowCompent parentComponent;
    private final List<ProjectTreeRowCompent> childComps = new ArrayList<>();
    private ProjectTreeRowModel rowDataModel;

    public ProjectTreeRowCompent(ProjectTreeBuildContext context, DynamicObject dynobj) {
        this.context = context;
        this.dynobj = dynobj;
    }

    /**
     * The node id is the request id followed by the data id. The text is the value of the field the
     * entity maps to the tree column (the data id when it maps none); each data column gets the
     * value of the field the entity maps to it. Menus with a condition are offered only on the rows
     * that met it.
     */
    public void createRowModel() {
        ProjectTreeRowModel row = new ProjectTreeRowModel();
        String objId = String.valueOf(dynobj.getLong("id"));
        Map<String, String> colFields = context.getEntityColFieldMap().getOrDefault(entityName, new HashMap<>());
        String textField = colFields.get(context.getTreeNameKey());
        String text = textField == null ? objId : format(dynobj.get(textField));
        row.setId(context.getRequestId() + objId);
        row.setObjId(objId);
        row.setEntityKey(entityName);
        row.setText(text);
        row.setTextWidth(level * INDENT_WIDTH + text.length() * CHAR_WIDTH);
        row.setLevel(level);
        row.setLeaf(leaf);
        row.setIcon(context.getEntityIconMap().get(entityName));
        for (DynamicObject col : context.getColDynList()) {
            String colName = col.getString("fieldindentif");
            String field = colFields.get(colName);
            row.getCols().put(colName, field == null ? "" : format(dynobj.get(field)));
        }
        for (ProjectTreeMenuModel menu : context.getEntityMenuMap().getOrDefault(entityName, Collections.emptyList())) {
            if (!menu.getIsCondition() || context.getEntityMenuApplyIdMap().getOrDefault(entityName, Collections.emptySet()).contains(objId)) {
                Map<String, String> item = new HashMap<>();
                item.put("key", menu.getKey());
                item.put("name", menu.getName());
                row.getMenus().add(item);
            }
        }
        rowDataModel = row;
    }

    private static String format(Object value) {
        if (value == null) {
            return "";
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value.toString();
    }

    public DynamicObject getDynobj() {
        return dynobj;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public ProjectTreeRowCompent getParentComponent() {
        return parentComponent;
    }

    public void setParentComponent(ProjectTreeRowCompent parentComponent) {
        this.parentComponent = parentComponent;
    }

    public List<ProjectTreeRowCompent> getChildComps() {
        return childComps;
    }

    public ProjectTreeRowModel getRowDataModel() {
        return rowDataModel;
    }
}
