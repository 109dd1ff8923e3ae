// Stand-in for the host platform's OperationResult: whether an operation ran and on which rows.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OperationResult {
    private boolean success;
    private final List<Object> successPkIds = new ArrayList<>();
    private String message;
    private int billCount;
    private boolean showMessage;
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    /** The errors, read as the operation's error and validation infos. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return Collections.<IOperateInfo>unmodifiableList(allErrorInfo);
    }
}
