/*
 * Static helpers shared by sub data packet plug-ins and their callers. getMicroExportUrl builds
 * the export input with exportInput, resolves the plug-in by name and turns a failed result into
 * an exception. checkPermissions collects every missing permission into the output. getCustomParam
 * turns selected ids, or a serialized filter when none are selected, into preview rows.
 */
package kd.sys.ricc.business.datapacket.core.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import java.io.File;
import java.util.UUID;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.exception.RiccBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * 数据包工具类
 */
public class DataPacketHelper {

    private DataPacketHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 用户是否有表单的全部权限项，缺少的权限写入 sdpOutputParams
     */
    public static boolean checkPermissions(long userId, String appId, String formId, String entityName,
                                           SdpOutputParams sdpOutputParams, String... permItemIds) {
        boolean hasPermission = true;
        // Every item is checked even after a failure, so the output lists each missing permission;
        // any result other than 1 counts as missing. With items A and B where only A is granted,
        // one line naming B is appended and false is returned; an empty item list returns true.
        for (String permItemId : permItemIds) {
            if (PermissionServiceHelper.checkPermission(userId, appId, formId, permItemId) != 1) {
                sdpOutputParams.append(String.format(ResManager.loadKDString("没有“%1$s”的权限（%2$s），请添加权限后再试。%n",
                        "DataPacketHelper_0", "sys-ricc-business"), entityName, permItemId));
                hasPermission = false;
            }
        }
        return hasPermission;
    }
    /**
     * 子数据包行的数据包文件地址
     */
    public static String getFileUrl(DynamicObject subDataPacketRow) {
        DynamicObjectCollection files = subDataPacketRow.getDynamicObjectCollection("subdatapacketfile");
        // Only the first attached file is used; a row with no file yields null.
        return files.isEmpty() ? null : files.get(0).getDynamicObject("fbasedataid").getString("url");
    }

    /**
     * 用子数据包插件把选中数据导出到本地文件
     *
     * @return 导出文件的本地路径
     */
    public static String getMicroExportUrl(String plugin, ListSelectedRowCollection selectedRows, String entityNumber,
                                           String entityName, DynamicObject configItem) {
        SdpInputParams sdpInputParams = exportInput(selectedRows, entityNumber, entityName, configItem, null);
        // The plug-in is resolved from its name as a singleton, so the same instance serves every
        // export under that name.
        SdpOutputParams sdpOutputParams = ((ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(plugin))
                .exportPacket(sdpInputParams);
        // A failed export becomes a RiccBizException carrying the entity name and the plug-in's
        // error text, so callers receive a path only on success.
        if (!sdpOutputParams.isSuccess()) {
            throw new RiccBizException(String.format(ResManager.loadKDString("%1$s导出失败：%2$s", "DataPacketHelper_1",
                    "sys-ricc-business"), entityName, sdpOutputParams.getErrorStr()));
        }
        return sdpOutputParams.getExportFilePath();
    }

    /**
     * 子数据包插件导出的入参：选中行、新建的本地目录，及插件读取的参数：实体标识与名称、配置项（guideInfo、guideId）、
     * 其导入模板与排序、选中数据所在的列表页面
     */
    public static SdpInputParams exportInput(ListSelectedRowCollection selectedRows, String entityNumber, String entityName,
                                             DynamicObject configItem, String pageId) {
        SdpInputParams sdpInputParams = new SdpInputParams();
        sdpInputParams.setSelectRows(selectedRows);
        // Each export gets its own directory, named by a random UUID under ricc in the system temp
        // directory, so concurrent exports do not write into one folder.
        File localPath = new File(System.getProperty("java.io.tmpdir") + File.separator + "ricc", UUID.randomUUID().toString());
        localPath.mkdirs();
        sdpInputParams.setLocalPath(localPath.getPath());
        Map<String, Object> param = sdpInputParams.getParam();
        param.put("entitynumber", entityNumber);
        param.put("entityname", entityName);
        param.put("guideInfo", configItem);
        param.put("guideId", configItem);
        param.put("pageId", pageId);
        for (String key : new String[] {"importtemplateid", "sortfield", "sortway"}) {
            param.put(key, configItem.getString(key));
        }
        return sdpInputParams;
    }

    /**
     * 导出全部时的过滤条件：自定义参数 filter（QFilter 序列化串），没有时为空串
     */
    public static String getFilters(Map<String, Object> customParams) {
        // A missing filter yields an empty string, which getCustomParam treats as no filter.
        Object filter = customParams.get("filter");
        return filter == null ? "" : filter.toString();
    }

    /**
     * 预览数据：选中的数据，未选中时为过滤条件下的全部数据；每行有 id、number、name 及唯一值字段的值（基础资料为其 id，另记 字段_id）
     */
    public static List<Map<String, Object>> getCustomParam(String entityNumber, Object[] pks, String filters,
                                                           Set<String> keyFields) {
        // Selected ids take precedence: with at least one pk the query is an id in-list and the
        // serialized filter is ignored. With no pk and a blank filter, every row of the entity is
        // loaded.
        QFilter filter = pks.length > 0 ? new QFilter("id", "in", Arrays.asList(pks))
                : StringUtils.isBlank(filters) ? null : QFilter.fromSerializedString(filters);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Bill entities keep their code in the bill number field and other entities in number. An
        // entity without that field, or without name, gets null for it.
        String numberProp = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : "number";
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject data : BusinessDataServiceHelper.find(entityNumber, filter == null ? null : filter.toArray(), null, -1)) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("id", data.getPkValue());
            row.put("number", data.containsProperty(numberProp) ? data.getString(numberProp) : null);
            row.put("name", data.containsProperty("name") ? data.getString("name") : null);
            for (String key : keyFields) {
                IDataEntityProperty prop = type.getProperties().get(key);
                // A base data key is written as the referenced id under both key and key_id. Other
                // properties are written as strings, and a key that is not a property of the
                // entity is skipped.
                if (prop instanceof BasedataProp) {
                    DynamicObject ref = data.getDynamicObject(key);
                    row.put(key, ref == null ? null : ref.getPkValue());
                    row.put(key + "_id", row.get(key));
                } else if (prop != null) {
                    row.put(key, data.getString(key));
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
