/*
 * Returns the change logs for the metadata ids given in metaIds, wrapped as a success result.
 */
package kd.sys.ricc.api.service;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.sys.ricc.api.IRiccObtainDataService;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;

/**
 * 取数服务：元数据的变更日志
 */
public class RiccObtainMetaLogDataServiceImpl implements IRiccObtainDataService {

    @Override
    public CustomApiResult<Object> obtainData(Map<String, Object> params) {
        // The cast is unchecked; a missing key passes null to the helper.
        List<String> metaIds = (List<String>) params.get("metaIds");
        return CustomApiResult.success(MetaLogDataHelper.getMetaDataLog(metaIds));
    }
}
