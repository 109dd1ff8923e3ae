// Stand-in for the host platform's SessionManager: the open views of this JVM by page id.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** The page cache of an open view; null when no view has this page id. */
    public IPageCache getPageCache(String pageId) {
        IFormView view = views.get(pageId);
        return view == null ? null : view.getPageCache();
    }

    public void register(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    public void clear() {
        views.clear();
    }
}
