/*
 * Maps a type string to an IRiccObtainDataService instance. Each constant builds its service once,
 * when the enum is initialised, so all callers share that instance. getServiceByType finds a
 * service by an exact, case-sensitive match on the type.
 */
package kd.sys.ricc.common.enums;

import kd.sys.ricc.api.IRiccObtainDataService;
import kd.sys.ricc.api.service.CompareGetDataApiServiceImpl;
import kd.sys.ricc.api.service.RiccObtainMetaLogDataServiceImpl;

import org.apache.commons.lang.StringUtils;

public enum RiccObtainDataServiceEnum {
    /**
     * 取数接口扩展-元数据日志
     */
    META_LOG("meta_log", new RiccObtainMetaLogDataServiceImpl()),

    /**
     * 取数接口扩展-比对取数
     */
    DATA_COMPARE("compareGetData", new CompareGetDataApiServiceImpl());

    private String type;
    private IRiccObtainDataService riccObtainDataService;

    RiccObtainDataServiceEnum(String type, IRiccObtainDataService riccObtainDataService) {
        this.type = type;
        this.riccObtainDataService = riccObtainDataService;
    }

    public String getType() {
        return type;
    }

    public IRiccObtainDataService getRiccObtainDataService() {
        return riccObtainDataService;
    }

    /**
     * Returns null when no constant's type equals the argument. This includes a null argument,
     * since StringUtils.equals is null-safe and no constant has a null type.
     */
    public static IRiccObtainDataService getServiceByType(String type) {
        for (RiccObtainDataServiceEnum riccObtainDataServiceEnum : RiccObtainDataServiceEnum.values()) {
            if (StringUtils.equals(riccObtainDataServiceEnum.getType(), type)) {
                return riccObtainDataServiceEnum.getRiccObtainDataService();
            }
        }
        return null;
    }
}
