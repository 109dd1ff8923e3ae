// Stand-in for the host platform's ProgresssListener: called on each tick of a started progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
