/*
 * Maps API names to services in a static table filled once when the class loads; obtainData is
 * registered as a method reference and the transfer service as an instance. getService returns
 * null for an unknown name and is typed Object, so callers must cast.
 */
package kd.sys.ricc.api;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.sys.ricc.api.service.TransferPacketApiServiceImpl;
import kd.sys.ricc.common.enums.RiccObtainDataServiceEnum;

/**
 * API 服务注册表：apiName 对应的 RiccWebApiService
 */
public class ApiServiceFactory {

    /**
     * 取数服务，参数 type 为 RiccObtainDataServiceEnum 的类型，params 为取数参数
     */
    public static final String OBTAIN_DATA = "obtainData";

    /**
     * 传输服务：接收一个子数据包存入传输包，传输并同步时同时引入，见 TransferPacketApiServiceImpl
     */
    public static final String TRANSFER_PACKET = "transferPacket";

    private static final Map<String, RiccWebApiService> SERVICES = new HashMap<>(2);

    static {
        SERVICES.put(OBTAIN_DATA, ApiServiceFactory::obtainData);
        SERVICES.put(TRANSFER_PACKET, new TransferPacketApiServiceImpl());
    }

    private ApiServiceFactory() {
        throw new IllegalStateException("Utility class");
    }

    public static Object getService(String apiName) {
        return SERVICES.get(apiName);
    }

    /**
     * 按 type 找到取数服务并返回其结果的 json
     */
    private static ApiResult obtainData(Map<String, Object> params) {
        ApiResult apiResult = new ApiResult();
        Object type = params.get("type");
        // A missing type passes null to the enum lookup; if no service is found, the result fails
        // with error code 404 and names the type in its message.
        IRiccObtainDataService service = RiccObtainDataServiceEnum.getServiceByType(type == null ? null : type.toString());
        if (service == null) {
            apiResult.setSuccess(false);
            apiResult.setErrorCode("404");
            apiResult.setMessage(String.format(ResManager.loadKDString("取数类型%s没有相应服务。", "ApiServiceFactory_0",
                    "sys-ricc-platform"), type));
            return apiResult;
        }
        apiResult.setSuccess(true);
        // The inner params map is passed as is, and the service's result is serialized to a JSON
        // string as the data.
        apiResult.setData(JSON.toJSONString(service.obtainData((Map<String, Object>) params.get("params"))));
        return apiResult;
    }
}
