package kd.pmc.pmts.common.model.workbench;

/** A message to the project tree control: the client method to run and its data. */
public class ProjectTreeResultModel {
    private String methodName;
    private Object data;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
