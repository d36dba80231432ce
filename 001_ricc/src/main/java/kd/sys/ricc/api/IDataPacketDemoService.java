package kd.sys.ricc.api;

import java.util.Map;

/**
 * 各组分服务需要实现的接口
 */
public interface IDataPacketDemoService {

    /**
     * 导出资料包
     *
     * @param param 调用方传入的参数
     * @return 实现类的自己的逻辑处理结果
     */
    Map<String, Object> exportPacket(Map<String, Object> param);

    /**
     * 导入资料包
     *
     * @param param 调用方传入的参数
     * @return 实现类的自己的逻辑处理结果
     */
    Map<String, Object> importPacket(Map<String, Object> param);

    /**
     * 提供数据给资料包
     *
     * @param params 调用方传入的参数
     * @return 实现类的自己的逻辑处理结果
     */
    default Map<String, Object> provideData(Map<String, Object> params) {
        return null;
    }

    /**
     * 处理资料包分析的流数据
     *
     * @param params 调用方传入的参数
     * @return 实现类的自己的逻辑处理结果
     */
    default Map<String, Object> parseStreamData(Map<String, Object> params) {
        return null;
    }

    /**
     * 比较两份数据，然后得出差异的数据
     *
     * @param params 调用方传入的参数
     * @return 实现类的自己的逻辑处理结果
     */
    default Map<String, Object> compareData(Map<String, Object> params) {
        return null;
    }

}
