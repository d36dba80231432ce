// Stand-in for the integration service, another product of the host: runs a data copy trigger or starts a
// service flow with its input parameters, and records the run (isc_data_copy_execution, isc_sf_proc_inst).
// A disabled scheme ("enable" = "0") does not run.
package kd.isc.service;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class IscService {
    private IscService() {
    }

    /** Runs the trigger; the id of its run. */
    public static Object executeTrigger(Object triggerId) {
        DynamicObject run = run("isc_data_copy_trigger", triggerId, "isc_data_copy_execution");
        run.set("trigger", triggerId);
        Store.save(new DynamicObject[] {run});
        return run.getPkValue();
    }

    /** Starts the flow with its input parameters; the id of the flow instance. */
    public static Object startFlow(Object flowId, Map<String, Object> params) {
        DynamicObject instance = run("isc_service_flow", flowId, "isc_sf_proc_inst");
        instance.set("flow", flowId);
        instance.set("params", JSON.toJSONString(params));
        Store.save(new DynamicObject[] {instance});
        return instance.getPkValue();
    }

    private static DynamicObject run(String schemeEntity, Object schemeId, String runEntity) {
        DynamicObject scheme = Store.loadSingle(schemeId, schemeEntity);
        if (scheme == null || "0".equals(scheme.getString("enable"))) {
            throw new IllegalStateException("The scheme " + schemeId + " is missing or disabled.");
        }
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject(runEntity);
        run.set("state", "success");
        run.set("starttime", new Date());
        return run;
    }
}
