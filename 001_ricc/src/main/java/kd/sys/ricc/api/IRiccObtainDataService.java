/*
 * Contract for a fetch service picked by type; it receives the request's inner params map.
 */
package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 取数服务：目标数据中心按 type 提供数据
 */
public interface IRiccObtainDataService {

    CustomApiResult<Object> obtainData(Map<String, Object> params);
}
