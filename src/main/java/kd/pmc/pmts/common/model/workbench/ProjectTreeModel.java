/*
 * Gathers what the tree control receives into one bean; each collection starts empty rather than
 * null, and each setter replaces the reference instead of copying entries.
 */
package kd.pmc.pmts.common.model.workbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The whole project tree: its settings (treeName, treeWidth), icons per entity, columns and rows. */
public class ProjectTreeModel {
    /**
     * LinkedHashMap iterates the settings in the order they were put.
     */
    private Map<String, Object> configMap = new LinkedHashMap<>();
    private Map<String, String> iconMap = new HashMap<>();
    private List<ProjectTreeHeaderModel> headers = new ArrayList<>();
    /**
     * Flat list of rows; nesting comes from each row's level and pids, not from the list's
     * structure.
     */
    private List<ProjectTreeRowModel> list = new ArrayList<>();

    public Map<String, Object> getConfigMap() {
        return configMap;
    }

    public void setConfigMap(Map<String, Object> configMap) {
        this.configMap = configMap;
    }

    public Map<String, String> getIconMap() {
        return iconMap;
    }

    public void setIconMap(Map<String, String> iconMap) {
        this.iconMap = iconMap;
    }

    public List<ProjectTreeHeaderModel> getHeaders() {
        return headers;
    }

    public void setHeaders(List<ProjectTreeHeaderModel> headers) {
        this.headers = headers;
    }

    public List<ProjectTreeRowModel> getList() {
        return list;
    }

    public void setList(List<ProjectTreeRowModel> list) {
        this.list = list;
    }
}
