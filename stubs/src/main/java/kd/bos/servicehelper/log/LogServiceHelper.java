// Stand-in for the host platform's class: writes the operation log, as bos_log_operation records with the
// current user and time.
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LogServiceHelper {
    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("bizappid", info.getBizAppID());
        log.set("bizobjid", info.getBizObjID());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        log.set("user_id", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        Store.save(new DynamicObject[] {log});
    }
}
