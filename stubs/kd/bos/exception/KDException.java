// Stand-in for the Kingdee Cosmic platform: the platform's runtime exception, with its error code and arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("###", message);
        this.args = new Object[0];
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? String.valueOf(cause) : code.getMessage(), cause);
        this.errorCode = code;
        this.args = args == null ? new Object[0] : args;
    }

    public KDException(ErrorCode code, Object... args) {
        super(code == null ? null : code.getMessage());
        this.errorCode = code;
        this.args = args == null ? new Object[0] : args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
