// Stand-in for the host platform's interface: a web-API plug-in; the stand-in serves it over HTTP.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
