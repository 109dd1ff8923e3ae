package kd.pmc.pmts.formplugin.workbench.action;

import kd.pmc.pmts.common.model.workbench.ProjectTreeActionParam;

/** An action the workbench runs for an event of its project tree (created by class name). */
public interface ProjectTreeActionInterface {
    void execute(ProjectTreeActionParam param);
}
