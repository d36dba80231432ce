// Stand-in for the host platform's class: an operation a form is about to run; a plug-in may cancel it.
package kd.bos.form.events;

import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs {
    private final AbstractOperate source;
    private boolean cancel;

    public BeforeDoOperationEventArgs(AbstractOperate source) {
        this.source = source;
    }

    public AbstractOperate getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
