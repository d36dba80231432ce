// Stand-in for the integration service's form that executes a service flow: on "ok" it starts the flow
// named by the custom parameter flowId with the input parameters "params", and answers "success".
package kd.isc.service;

import java.util.Map;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FlowExecutePlugin extends AbstractFormPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if ("ok".equals(((FormOperate) e.getSource()).getOperateKey())) {
            Map<String, Object> params = getView().getFormShowParameter().getCustomParam("params");
            IscService.startFlow(getView().getFormShowParameter().getCustomParam("flowId"), params);
            getView().returnDataToParent("success");
            getView().close();
        }
    }
}
