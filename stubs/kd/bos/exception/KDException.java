// Stand-in for the Kingdee Cosmic platform: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? String.valueOf(cause) : code.getMessage(), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        super(code == null ? null : code.getMessage());
    }
}
