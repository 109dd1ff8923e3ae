package kd.pmc.pmts.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * One single-project bench page holds a project at a time. A page that is no longer open holds
 * nothing, so a lock left by a page that went away passes to the next page that asks.
 */
public class SingleProjectBenchLockUtils {
    private static final Map<Long, String> HOLDERS = new ConcurrentHashMap<>();

    private SingleProjectBenchLockUtils() {
    }

    /** Takes the project for the view's page; when another open page holds it, tells the user. */
    public static void lockProject(IFormView view, Long projectId) {
        String pageId = view.getPageId();
        String holder = HOLDERS.compute(projectId, (id, current) ->
                current == null || current.equals(pageId) || SessionManager.getCurrent().getView(current) == null ? pageId : current);
        if (!holder.equals(pageId)) {
            view.showTipNotification(ResManager.loadKDString("当前项目正在其他工作台页面中编辑，请稍后再试。",
                    "SingleProjectBenchLockUtils_0", "mmc-pmts-common", new Object[0]));
        }
    }

    /** Releases the project when this page holds it. */
    public static void unLockProject(String pageId, long projectId) {
        HOLDERS.remove(projectId, pageId);
    }
}
