package kd.pmc.pmts.common.model.workbench;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One row of the project tree as the control shows it and sends it back with its events: the node
 * id (request id + data id), the data id and entity, the text and its width, level, leaf flag,
 * ancestor node ids (nearest first), icon, column values and the menus offered on it.
 */
public class ProjectTreeRowModel {
    private String id;
    private String objId;
    private String entityKey;
    private String text;
    private Integer textWidth = 0;
    private int level;
    private boolean leaf = true;
    private List<String> pids = new ArrayList<>();
    private String icon;
    private Map<String, Object> cols = new LinkedHashMap<>();
    private List<Map<String, String>> menus = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getTextWidth() {
        return textWidth;
    }

    public void setTextWidth(Integer textWidth) {
        this.textWidth = textWidth;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public List<String> getPids() {
        return pids;
    }

    public void setPids(List<String> pids) {
        this.pids = pids;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Map<String, Object> getCols() {
        return cols;
    }

    public void setCols(Map<String, Object> cols) {
        this.cols = cols;
    }

    public List<Map<String, String>> getMenus() {
        return menus;
    }

    public void setMenus(List<Map<String, String>> menus) {
        this.menus = menus;
    }

    /** Rows are the same when everything the control shows is the same. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProjectTreeRowModel)) {
            return false;
        }
        ProjectTreeRowModel r = (ProjectTreeRowModel) o;
        return level == r.level && leaf == r.leaf && Objects.equals(id, r.id) && Objects.equals(objId, r.objId)
                && Objects.equals(entityKey, r.entityKey) && Objects.equals(text, r.text)
                && Objects.equals(textWidth, r.textWidth) && Objects.equals(pids, r.pids) && Objects.equals(icon, r.icon)
                && Objects.equals(cols, r.cols) && Objects.equals(menus, r.menus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, objId, entityKey, text, level, leaf);
    }
}
