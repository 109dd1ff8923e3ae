// Stand-in for the host platform's IClientViewProxy: commands for the client; recorded only (no
// client, no chat service).
package kd.bos.form;

public interface IClientViewProxy {
    void setEntryProperty(String key, String property, Object value);

    void addAction(String action, Object params);
}
