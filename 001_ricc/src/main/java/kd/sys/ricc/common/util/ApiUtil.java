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
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(loginParams.get("url") + WEB_API).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("accountId", String.valueOf(loginParams.get("accountId")));
            connection.setRequestProperty("user", String.valueOf(loginParams.get("user")));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            JSONObject apiResult;
            try (InputStream in = connection.getInputStream()) {
                apiResult = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (!apiResult.getBooleanValue("success")) {
                return JSON.toJSONString(CustomApiResult.fail(apiResult.getString("errorCode"), apiResult.getString("message")));
            }
            return apiResult.getString("data");
        } catch (IOException e) {
            throw new RiccBizException(e.getMessage(), e);
        }
    }
}
