// Stand-in for the platform's base exception.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(args.length == 0 ? code.getMessage() : MessageFormat.format(code.getMessage(), args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(args.length == 0 ? code.getMessage() : MessageFormat.format(code.getMessage(), args), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
