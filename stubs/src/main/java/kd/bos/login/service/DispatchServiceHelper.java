// Stand-in for the host platform's class: calls a service of the host by name. Only FormService.getAppId
// (the app of a form, from its metadata) is served.
package kd.bos.login.service;

import kd.bos.host.Metadata;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        if ("FormService".equals(serviceName) && "getAppId".equals(methodName)) {
            return Metadata.json(String.valueOf(args[0])).getString("app");
        }
        throw new UnsupportedOperationException(serviceName + "." + methodName);
    }
}
