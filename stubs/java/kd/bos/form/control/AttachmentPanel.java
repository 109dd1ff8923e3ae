// Stand-in for the host platform's AttachmentPanel: files uploaded (FormView.upload) or removed
// (FormView.removeAttachment) fire the upload listeners; on save they are bound to the saved row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<Map<String, Object>> pending = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public void upload(List<Map<String, Object>> files) {
        pending.addAll(files);
        UploadEvent event = new UploadEvent(this, files.toArray());
        for (UploadListener l : listeners) {
            l.upload(event);
        }
    }

    public void remove(Map<String, Object> file) {
        pending.removeIf(f -> f.get("uid") != null && f.get("uid").equals(file.get("uid")));
        UploadEvent event = new UploadEvent(this, new Object[] {file});
        for (UploadListener l : listeners) {
            l.afterRemove(event);
        }
    }

    /** The files on the panel not yet bound to a saved row. */
    public List<Map<String, Object>> getPending() {
        return pending;
    }
}
