// Stand-in for the host platform's Html control: the HTML it shows is recorded.
package kd.bos.form.control;

public class Html extends Control {
    private String conent;

    public void setConent(String conent) {
        this.conent = conent;
    }

    public String getConent() {
        return conent;
    }
}
