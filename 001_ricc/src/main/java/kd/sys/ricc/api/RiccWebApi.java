/*
 * Dispatches a bill web API call to a named service. It reads apiName from the parameters and
 * looks up a RiccWebApiService through ApiServiceFactory, then returns that service's result. When
 * the name is missing or has no service, it returns a failure ApiResult instead.
 */
package kd.sys.ricc.api;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;

public class RiccWebApi implements IBillWebApiPlugin {
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult apiResult = new ApiResult();

        Object apiName = params.get("apiName");
        // A missing apiName is reported as error code 400 with a placeholder data message, before
        // any service lookup.
        if (apiName == null) {
            apiResult.setData(ResManager.loadKDString("没有数据", "RiccWebApi_0", "sys-ricc-platform"));
            apiResult.setSuccess(false);
            apiResult.setErrorCode("400");
            apiResult.setMessage(ResManager.loadKDString("请求参数中API名称：apiName为空，无法获取服务端的相应服务。", "RiccWebApi_1", "sys-ricc-platform"));
            return apiResult;
        }
        RiccWebApiService apiService = (RiccWebApiService) ApiServiceFactory.getService(apiName.toString());
        // A name with no registered service gets error code 404, with the requested name included
        // in the message.
        if (apiService == null) {
            apiResult.setData(ResManager.loadKDString("没有数据", "RiccWebApi_0", "sys-ricc-platform"));
            apiResult.setSuccess(false);
            apiResult.setErrorCode("404");
            apiResult.setMessage(MessageFormat.format(ResManager.loadKDString("请求参数中API名称：{0}没有找到相应服务，可能是未定义服务，或服务插件不存在，或服务实例化失败，请检查 API服务注册表！", "RiccWebApi_2", "sys-ricc-platform"), apiName));
            return apiResult;
        }
        return apiService.service(params);
    }
}
