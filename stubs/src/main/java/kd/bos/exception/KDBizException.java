// Stand-in for the host platform's class: a business error whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message));
    }
}
