/*
 * Sends JSON POST requests to a destination data center whose base url, account id and user come
 * from loginParams. getDestAccountMetaLogData and transferPacket both call the shared web api and
 * name the service through apiName. getTargetData posts its params straight to the data compare
 * open API. All three use one private post helper, which returns the response body parsed as a
 * JSON object.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.sys.ricc.api.ApiServiceFactory;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 调用目标数据中心的 web api
 */
public class ApiUtil {

    private static final String WEB_API = "/kapi/webapi/ricc_webapi";
    private static final String DATA_COMPARE_API = "/kapi/v2/ricc/openApi/dataCompare/getTargetData";

    private ApiUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 调用目标数据中心的取数服务
     *
     * @param formParams  取数参数
     * @param loginParams 目标数据中心的登录参数 url、accountId、user
     * @param type        取数类型，见 RiccObtainDataServiceEnum
     * @return 取数结果 CustomApiResult 的 json
     */
    public static String getDestAccountMetaLogData(Map<String, Object> formParams, Map<String, Object> loginParams, String type) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("apiName", ApiServiceFactory.OBTAIN_DATA);
        body.put("type", type);
        body.put("params", formParams);
        JSONObject apiResult = post(WEB_API, body, loginParams);
        if (!apiResult.getBooleanValue("success")) {
            // A failed call is rewrapped as CustomApiResult failure JSON, so the caller gets the
            // remote error code and message in that form instead of the raw reply.
            return JSON.toJSONString(CustomApiResult.fail(apiResult.getString("errorCode"), apiResult.getString("message")));
        }
        return apiResult.getString("data");
    }

    /**
     * 把一个子数据包传到目标数据中心（传输服务 transferPacket）
     *
     * @return 目标数据中心的 ApiResult：success、message，引入时 data 为插件的结果参数
     */
    public static JSONObject transferPacket(Map<String, Object> params, Map<String, Object> loginParams) {
        // Copies params so that adding apiName leaves the caller's map unchanged; a params entry
        // named apiName is replaced.
        Map<String, Object> body = new HashMap<>(params);
        body.put("apiName", ApiServiceFactory.TRANSFER_PACKET);
        return post(WEB_API, body, loginParams);
    }

    /**
     * 调用目标数据中心的数据对比开放接口 getTargetData
     *
     * @return CustomApiResult 的 json：status、data、message
     */
    public static JSONObject getTargetData(Map<String, Object> params, Map<String, Object> loginParams) {
        return post(DATA_COMPARE_API, params, loginParams);
    }

    private static JSONObject post(String path, Object body, Map<String, Object> loginParams) {
        try {
            // The url value and the path are concatenated as they are, with no separator handling.
            HttpURLConnection connection = (HttpURLConnection) new URL(loginParams.get("url") + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // The account id and user travel as request headers; a missing entry becomes the text
            // null through String.valueOf.
            connection.setRequestProperty("accountId", String.valueOf(loginParams.get("accountId")));
            connection.setRequestProperty("user", String.valueOf(loginParams.get("user")));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            // For error status codes, getInputStream throws an IOException, which comes out as a
            // RiccBizException carrying its message.
            try (InputStream in = connection.getInputStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new RiccBizException(e.getMessage(), e);
        }
    }
}
