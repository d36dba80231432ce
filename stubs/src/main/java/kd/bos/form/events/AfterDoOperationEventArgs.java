// Stand-in for the host platform's class: an operation a form has run, with its result.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs {
    private final AbstractOperate source;
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(AbstractOperate source, String operateKey, OperationResult operationResult) {
        this.source = source;
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public AbstractOperate getSource() {
        return source;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
