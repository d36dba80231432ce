/*
 * Builds a metadata pack file. For each app and category, it reads each listed id's runtime
 * metadata and keeps its id, number and model type. It writes the whole tree as JSON to a file
 * under the temp directory and returns the file path along with the ids that were packed and those
 * that could not be read.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 元数据打包服务
 */
public class MetaDataPackServiceImpl {

    /**
     * 把各应用选中的元数据写入一个打包文件
     *
     * @param packId 传输包id
     * @param params 应用id -> (元数据类别 -> 元数据id)
     * @return success、filePath、已打包的 exported 与找不到的 notFound
     */
    public Map<String, Object> exportPack(Long packId, Map<String, Map<String, List<Object>>> params) {
        Map<String, Object> pack = new LinkedHashMap<>();
        List<Object> exported = new ArrayList<>();
        List<Object> notFound = new ArrayList<>();
        params.forEach((appId, categoryMap) -> {
            Map<String, Object> appPack = new LinkedHashMap<>();
            categoryMap.forEach((category, metaIds) -> {
                List<Map<String, Object>> metas = new ArrayList<>();
                for (Object metaId : metaIds) {
                    // Ids that read as null go to notFound and are left out of the pack, so a
                    // category can end up with an empty list.
                    AbstractMetadata metadata = MetadataDao.readRuntimeMeta(String.valueOf(metaId), MetaCategory.Form);
                    if (metadata == null) {
                        notFound.add(metaId);
                        continue;
                    }
                    Map<String, Object> meta = new LinkedHashMap<>(4);
                    meta.put("id", metadata.getId());
                    meta.put("number", MetadataDao.getNumberById(metadata.getId()));
                    meta.put("modelType", metadata.getModelType());
                    metas.add(meta);
                    exported.add(metaId);
                }
                appPack.put(category, metas);
            });
            pack.put(appId, appPack);
        });
        // For pack 42 the name is 42_ followed by the millisecond count and .json, so two writes
        // for the same pack in one millisecond share a name. The base directory comes from
        // java.io.tmpdir.
        String filePath = System.getProperty("java.io.tmpdir") + File.separator + "ricc" + File.separator + "metapack"
                + File.separator + packId + "_" + System.currentTimeMillis() + ".json";
        try {
            FileUtils.writeStr2File(filePath, JSON.toJSONString(pack));
        } catch (IOException e) {
            // A write failure becomes a business exception, so a returned result never has success
            // false.
            throw new RiccBizException(e.getMessage(), e);
        }
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("success", true);
        result.put("filePath", filePath);
        result.put("exported", exported);
        result.put("notFound", notFound);
        return result;
    }
}
