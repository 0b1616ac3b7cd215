// Stand-in for the Kingdee Cosmic platform: a message of an operation's result (title, text, level, code, entity).
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private String title;
    private String message;
    private String errorLevel;
    private String errorCode;
    private String entityKey;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public String toString() {
        return message;
    }
}
