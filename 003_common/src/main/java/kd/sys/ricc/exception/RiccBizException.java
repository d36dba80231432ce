/*
 * Unchecked business exception, so callers need not declare it; its constructors take a message, a
 * cause, or both.
 */
package kd.sys.ricc.exception;

/**
 * 业务异常
 */
public class RiccBizException extends RuntimeException {

    public RiccBizException(String message) {
        super(message);
    }

    public RiccBizException(Throwable cause) {
        super(cause);
    }

    public RiccBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
