// Stand-in for the host platform's OperateErrorInfo: one error of an operation, against an entity row.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private String message;
    private String entityKey;
    private String errorCode;
    private String errorLevel;
    private Object pkValue;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return errorLevel + " " + errorCode + " " + entityKey + "#" + pkValue + ": " + message;
    }
}
