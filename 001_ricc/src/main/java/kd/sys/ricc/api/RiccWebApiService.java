package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * RiccWebApi 按 apiName 分派的服务
 */
public interface RiccWebApiService {

    ApiResult service(Map<String, Object> params);
}
