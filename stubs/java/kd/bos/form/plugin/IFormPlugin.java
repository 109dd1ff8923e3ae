// Stand-in for the host platform's IFormPlugin: what the host creates from a form's metadata.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);
}
