package kd.pmc.pmts.common.model.workbench;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

/**
 * What a project tree action gets: the bench view, the plug-in that received the tree event, the
 * event's name and its arguments (a tree row as JSON).
 */
public class ProjectTreeActionParam {
    private final IFormView view;
    private final IFormPlugin plugin;
    private final String eventName;
    private final String eArgs;

    public ProjectTreeActionParam(IFormView view, IFormPlugin plugin, String eventName, String eArgs) {
        this.view = view;
        this.plugin = plugin;
        this.eventName = eventName;
        this.eArgs = eArgs;
    }

    public IFormView getView() {
        return view;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getEventName() {
        return eventName;
    }

    public String geteArgs() {
        return eArgs;
    }
}
