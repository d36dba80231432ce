// Stand-in for the host platform's class: the platform's error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode dataSource = new ErrorCode("bos.dataSource", "%s");

    private BosErrorCode() {
    }
}
