// Stand-in for the host platform's interface: a message an operation gives about a record.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
