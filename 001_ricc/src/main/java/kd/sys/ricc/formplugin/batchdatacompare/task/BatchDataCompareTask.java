/*
 * Compares business data in the current data center with a target data center, one compare-plan
 * row at a time, and writes the outcome to a compare report. realExecute first calls
 * initTaskParam, which loads the plan and the report and turns each usable plan entry into a map
 * in entryData. It then loops over entryData and picks a path by compareType and import type. Each
 * path gathers source records and fetches matching target records in batches, filtered by key
 * fields, either through a remote API or through a local obtain-data service. It then hands both
 * lists to a parse plug-in's compareData, and handleResult turns the plug-in's answer into detail
 * and summary rows. Progress, errors and final status go to the report table through direct SQL
 * updates.
 */
package kd.sys.ricc.formplugin.batchdatacompare.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.api.IRiccObtainDataService;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.enums.CompareDataResultEnum;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.RiccObtainDataServiceEnum;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.common.util.TransferUtil;
import kd.sys.ricc.exception.RiccBizException;
import kd.sys.ricc.formplugin.batchdatacompare.model.CompareConfigRowModel;
import kd.sys.ricc.formplugin.batchdatacompare.model.CompareInfoRowModel;

/**
 * Run state lives in instance fields that initTaskParam and realExecute fill and the compare
 * helpers read; itemId, itemEntityInfo, entityType, keyFields and uniqueKeyProps are reassigned
 * for each plan row before its comparison. entryData and the two result collections are only
 * appended to here, never cleared.
 */
public class BatchDataCompareTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(BatchDataCompareTask.class);
    /**
     * 当前配置项id
     */
    private long itemId;
    /**
     * 第几行
     */
    private int seq = 1;
    /**
     * 获取当前account业务数据用到的
     */
    private Tuple<String, String> itemEntityInfo;
    /**
     * Metadata of the current row's entity, looked up from itemEntityInfo.item1 before either item
     * compare path runs; generalItemCompare loads records with it.
     */
    private MainEntityType entityType;
    /**
     * 分批次对比需用到的
     */
    private int batchCount;
    /**
     * 目标数据中心登录参数
     */
    private Map<String, Object> loginParams;

    /**
     * The four ignore flags come from the plan and reach the compare plug-in only through
     * getIsIgnoreMap.
     */
    private boolean isIgnoreCreateInfo;
    private boolean isIgnoreKey;
    private boolean isIgnoreBdId;
    private boolean isIgnoreMultilingual;
    /**
     * Primary key of the report record; every SQL progress update targets this id.
     */
    private long dataCompareRptId;
    /**
     * Report loaded in initTaskParam; its two entry collections are replaced and the record is
     * saved only after all plan rows finish.
     */
    private DynamicObject dataCompareRpt;
    /**
     * Source and target record counts of the current row, set in executeCompare, copied into the
     * summary row by handleResult and reset to zero after each row.
     */
    private int curDataCount = 0;
    private int targetDataCount = 0;
    /**
     * Equal to "item" for comparison of live data selected by query filters; any other value means
     * each row compares a file taken from the plan's data packet.
     */
    private String compareType;
    /**
     * Loaded only for data-packet comparison, to find the file URL of each sub packet.
     */
    private DynamicObject dataPacket;
    /**
     * Equal to "tar" when target data comes from getApiData; otherwise the compareGetData service
     * from RiccObtainDataServiceEnum is called.
     */
    private String tarCenterType;
    /**
     * One map per usable plan entry, built by initTaskParam with keys configItem, keyFields,
     * keyfieldshow and either filter or fileurl; its size is the total shown in the progress text.
     */
    private List<Map<String, Object>> entryData = new ArrayList<>(10);
    /**
     * Config item rows from initItemsMapping, keyed by id; they carry query aliases such as formid
     * that customCompareData reads.
     */
    private Map<Long, DynamicObject> itemIpMapping;
    /**
     * Entity info keyed by config item number; plan rows whose item has no entity info get no
     * entry here and are left out of entryData.
     */
    private Map<String, Tuple<String, String>> entityInfoMapping = new HashMap<>(2);
    /**
     * Comma-separated key fields; realExecute sets them from the plan row, but customCompareData
     * overwrites them with the parse plug-in's key fields before executeCompare passes them on.
     */
    private String keyFields;
    /**
     * Key field text for display, copied unchanged into the summary row.
     */
    private String keyFieldShow;
    /**
     * Entity properties whose names match the row's key fields; rebuilt for each row and read by
     * getKeyFieldFilter, so it must be filled before generalItemCompare runs.
     */
    private Set<IDataEntityProperty> uniqueKeyProps = new HashSet<>(4);
    /**
     * 数据对比明细行
     */
    private DynamicObjectCollection compareInfoRowList = new DynamicObjectCollection();
    /**
     * 计划配置项行
     */
    private DynamicObjectCollection compareConfigRowModelList = new DynamicObjectCollection();
    /**
     * 记录数据对比总状态
     */
    private String compareStatus = CompareDataResultEnum.NO_DIFFERENCE.getVal();

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> params) {
        // The start time feeds the initial progress update and the consumed time computed in the
        // catch and finally blocks.
        long startTime = System.currentTimeMillis();
        // Keeps the not-started value unless the loop finishes or the catch sets unusual stop; the
        // finally block writes whichever value it holds.
        String status = CompareStatusEnum.NO_START.getVal();
        try {
            // initTaskParam must run first, since it fills entryData, entityInfoMapping,
            // itemIpMapping and the plan options that every later step reads.
            initTaskParam(params);
            // Writes progress 0/n, with n the number of usable plan rows, together with start
            // time, task id and trace id to the report.
            initUpdateProgress(entryData.size(), startTime, taskId, RequestContext.get().getTraceId());
            for (Map<String, Object> planRowData : entryData) {
                DynamicObject configItem = (DynamicObject)planRowData.get("configItem");
                // itemId is set before any compare path runs so that handleResult tags this row's
                // results with it.
                itemId = configItem.getLong("id");
                String itemNumber = configItem.getString("number");
                logger.info(String.format("第%d行开始对比, 配置项编码为%s", seq, itemNumber));
                // initTaskParam stored the entity info under the item number, and rows without it
                // never reached entryData.
                itemEntityInfo = entityInfoMapping.get(itemNumber);
                entityType = EntityMetadataCache.getDataEntityType(itemEntityInfo.item1);
                DataEntityPropertyCollection properties = entityType.getProperties();
                // The resulting map tells DynamicObjectUtil.object2Map which properties to copy
                // when loaded records are turned into maps for general comparison.
                Map<String, Object> compareRequiresPropMap = DataCompareHelper.getCompareRequiresPropMap(properties);
                String importType = configItem.getString("importtype");
                /** 基础、自定义解析插件 */
                String exportPlugin =
                    SubDataPacketDispatch.getPluginByImportType(DataPacketTypeEnum.CONFIG.getVal(), configItem);
                /** 配置项单据体-关键字段 */
                keyFields = (String)planRowData.get("keyFields");
                keyFieldShow = (String)planRowData.get("keyfieldshow");
                // replaceFirst drops the first comma before splitting, so a value such as
                // ",number,name" yields the set {number, name}.
                Set<String> keyFieldsSet =
                    new HashSet<>(Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));
                // Cleared for each row so key properties of an earlier entity do not leak into
                // this row's filter.
                uniqueKeyProps.clear();
                for (IDataEntityProperty property : properties) {
                    for (String keyField : keyFieldsSet) {
                        // 收集与关键字段同名的属性，供getKeyFieldFilter组合过滤条件
                        if (property.getName().equals(keyField)) {
                            uniqueKeyProps.add(property);
                        }
                    }
                }
                // Carries itemEntityNumber and filter to the target-data call and is reused across
                // that path's batches, each batch overwriting both keys.
                Map<String, Object> param = new HashMap<>(2);
                if (StringUtils.equals(compareType, "item")) {
                    QFilter filter = (QFilter)planRowData.get("filter");
                    // Collects the primary keys of the source records that match the row's filter.
                    List<Object> pksList =
                        QueryServiceHelper.queryPrimaryKeys(itemEntityInfo.item1, filter.toArray(), null, -1);
                    // custom and microService items are exported to a file and compared through
                    // the parse plug-in; excel and json items are loaded and compared directly;
                    // any other import type skips the row without a summary row.
                    switch (importType) {
                        case "custom":
                        case "microService":
                            customItemCompare(configItem, exportPlugin, param, pksList);
                            break;
                        case "excel":
                        case "json":
                            generalItemCompare(compareRequiresPropMap, exportPlugin, param, pksList);
                            break;
                        default:
                            break;
                    }
                } else {
                    // In data-packet mode every row, whatever its import type, compares the packet
                    // file found for it.
                    dataPacketCompare(planRowData, configItem, exportPlugin, param);
                }
                // Per-row counters are reset here; a row that produced no comparison leaves them
                // at zero.
                curDataCount = 0;
                targetDataCount = 0;
                seq++;
            }
            // Reached only when every row was handled without an exception.
            status = CompareStatusEnum.FINISHED.getVal();
            dataCompareRpt.set("ricc_plandata_entry", compareConfigRowModelList);
            dataCompareRpt.set("ricc_datacompare_entry", compareInfoRowList);
            // The entries gathered across all rows are saved in one operation; after an exception
            // this save does not happen.
            SaveServiceHelper.saveOperate("ricc_datacompare_rpt", new DynamicObject[] {dataCompareRpt}, OperateOption.create());
        } catch (Exception e) {
            // Two forms of the error are stored: a display message cut to 160 characters and the
            // full message with exception details.
            String errorMessage = subErrorMessage(e);
            String tagErrorMessage = e.getMessage() + CommonUtil.getExceptionDetailInfo(e);
            logger.error("数据对比日志", e);
            status = CompareStatusEnum.UNUSUAL_STOP.getVal();
            long endTime = System.currentTimeMillis();
            String consumeTime = TimeCostUtil.getUsedTime(startTime, endTime);
            // The catch writes the error first; the finally block then writes progress and status
            // again.
            errorUpdateProgress(errorMessage, tagErrorMessage, endTime, consumeTime);
        } finally {
            long endTime = System.currentTimeMillis();
            String consumeTime = TimeCostUtil.getUsedTime(startTime, endTime);
            // Runs after success and after an error alike, writing progress as n/n, the status,
            // end time, consumed time and the overall compare result.
            completeUpdateProgress(endTime, consumeTime, status);
        }
    }

    /**
     * 数据包的对比
     *
     * @param planRowData
     * @param configItem
     * @param exportPlugin
     * @param param
     */
    private void dataPacketCompare(Map<String, Object> planRowData, DynamicObject configItem, String exportPlugin,
        Map<String, Object> param) {
        // fileurl was looked up in initTaskParam by item number plus pack index.
        String fileUrl = (String)planRowData.get("fileurl");
        customCompareData(configItem, exportPlugin, param, fileUrl);
    }

    /**
     * 自定义的数据对比
     *
     * @param configItem
     * @param exportPlugin
     * @param param
     * @param fileUrl
     */
    private void customCompareData(DynamicObject configItem, String exportPlugin, Map<String, Object> param,
        String fileUrl) {
        Map<String, Object> parseDataParam = new HashMap<>(2);
        parseDataParam.put("itemId", configItem.getLong("id"));
        parseDataParam.put("fileUrl", fileUrl);
        // The parse plug-in receives the item id and file URL and returns, among other data, the
        // parsed records and their key fields.
        Map<String, Object> returnDataMap = executeParseDataPackageData(parseDataParam, exportPlugin);
        // When parsing yields no selectDatas, the row gets neither detail nor summary rows and the
        // task moves on.
        if (returnDataMap == null || !returnDataMap.containsKey("selectDatas")
            || returnDataMap.get("selectDatas") == null) {
            return;
        }
        List<Map<String, Object>> sourceData = (List<Map<String, Object>>)returnDataMap.get("selectDatas");
        logger.info("自定义配置项第{}行解析出的数量为：{}", seq, sourceData.size());
        // Parsed records are split into batches of batchCount so each target fetch carries a
        // filter built from one batch's key values.
        List<List<Map<String, Object>>> splitsData = BatchSplitUtil.splitBatch(sourceData, batchCount);
        logger.info("自定义配置项第{}行共{}取数批次，每批次{}条数据", seq, splitsData.size(), batchCount);
        List<Map<String, Object>> apiData = new ArrayList<>(sourceData.size());
        // Overwrites the plan row's key fields; getCurDataFilter and executeCompare both use the
        // plug-in's value.
        keyFields = (String)returnDataMap.get("keyFields");
        int i = 1;
        for (List<Map<String, Object>> oneBatchData : splitsData) {
            logger.info("自定义配置项第{}行第{}批次取数开始", seq, i++);
            // Builds one in-condition per key field from this batch's values, so only target
            // records sharing those values come back.
            QFilter keyFieldFilter = getCurDataFilter(oneBatchData, keyFields);
            // formid is the page.number alias selected in initItemsMapping.
            param.put("itemEntityNumber", configItem.get("formid"));
            param.put("filter", keyFieldFilter.toSerializedString());
            Map<String, Object> oneBatchApiData;
            if (StringUtils.equals(tarCenterType, "tar")) {
                oneBatchApiData = getApiData(param);
            } else {
                // 一体化微服务方式取目标数据中心数据
                IRiccObtainDataService service = RiccObtainDataServiceEnum.getServiceByType("compareGetData");
                // The service receives the same param map and returns a CustomApiResult, which
                // toMap reshapes into the map the remote path returns.
                CustomApiResult<Object> customApiResult = service.obtainData(param);
                oneBatchApiData = toMap(customApiResult);
            }
            // A null result skips the batch; a result with status false stops the whole task
            // through the exception below.
            if (oneBatchApiData == null) {
                continue;
            }
            boolean success = (boolean)oneBatchApiData.get("status");
            if (success) {
                String data = (String)oneBatchApiData.get("data");
                // The data field holds a JSON array of record maps, appended to the list that
                // gathers all batches.
                List<Map<String, Object>> apiDataList = JSON.parseObject(data, new TypeReference<List<Map<String, Object>>>() {}, new Feature[0]);
                apiData.addAll(apiDataList);
            } else {
                throw new RiccBizException((String)oneBatchApiData.get("message"));
            }
        }
        // Compares the full parsed source list with everything fetched across all batches in one
        // plug-in call.
        executeCompare(exportPlugin, sourceData, apiData);
    }

    /**
     * 通用数据对比
     *
     * @param compareRequiresPropMap
     * @param exportPlugin
     * @param param
     * @param pks
     */
    private void generalItemCompare(Map<String, Object> compareRequiresPropMap, String exportPlugin,
        Map<String, Object> param, List<Object> pks) {
        // Loads every matching source record by primary key as a full entity of the row's entity
        // type.
        DynamicObject[] currentDyo = BusinessDataServiceHelper.load(pks.toArray(), entityType);
        // Each entity becomes a map holding only the properties named in compareRequiresPropMap.
        List<Map<String, Object>> sourceData =
            Arrays.stream(currentDyo).map(dyo -> DynamicObjectUtil.object2Map(dyo, compareRequiresPropMap))
                .collect(Collectors.toList());
        // 分批次拆分
        List<List<DynamicObject>> splitsData = BatchSplitUtil.splitBatch(Arrays.asList(currentDyo), batchCount);
        logger.info("第{}行共{}取数批次，每批次{}条数据", seq, splitsData.size(), batchCount);

        // Target records of all batches are gathered here and compared as one list.
        List<Map<String, Object>> tarData = new ArrayList<>(sourceData.size());
        int i = 1;
        for (List<DynamicObject> oneBatchData : splitsData) {
            logger.info("第{}行第{}取数批次开始", seq, i++);
            // The filter is null when no entity property matched the key fields, and an empty
            // string is then sent as the filter.
            QFilter keyFieldFilter = getKeyFieldFilter(oneBatchData);
            param.put("filter", keyFieldFilter == null ? "" : keyFieldFilter.toSerializedString());
            // The target side is queried on the same entity number as the source side.
            param.put("itemEntityNumber", itemEntityInfo.item1);
            Map<String, Object> oneBatchApiData;
            if (StringUtils.equals(tarCenterType, "tar")) {
                oneBatchApiData = getApiData(param);
            } else {
                // 一体化微服务方式取目标数据中心数据
                IRiccObtainDataService service = RiccObtainDataServiceEnum.getServiceByType("compareGetData");
                oneBatchApiData = toMap(service.obtainData(param));
            }
            // A null response skips the batch; a false status stops the task with the returned
            // message.
            if (oneBatchApiData == null) {
                continue;
            }
            boolean success = (boolean)oneBatchApiData.get("status");
            if (success) {
                String apiData = (String)oneBatchApiData.get("data");
                List<Map<String, Object>> apiDataList = JSON.parseObject(apiData, new TypeReference<List<Map<String, Object>>>() {}, new Feature[0]);
                tarData.addAll(apiDataList);
            } else {
                throw new RiccBizException((String)oneBatchApiData.get("message"));
            }
        }
        // All source maps are compared with all fetched target maps in a single plug-in call.
        executeCompare(exportPlugin, sourceData, tarData);
    }

    /**
     * 自定义主数据对比
     *
     * @param configItem
     * @param exportPlugin
     * @param param
     * @param pksList
     */
    private void customItemCompare(DynamicObject configItem, String exportPlugin, Map<String, Object> param,
        List<Object> pksList) {
        // Each primary key becomes a selected row, the form the export helper takes.
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        for (Object pk : pksList) {
            ListSelectedRow selectedRow = new ListSelectedRow();
            selectedRow.setPrimaryKeyValue(pk);
            selectedRows.add(selectedRow);
        }
        // The export helper writes the selected records to a local file and returns its path.
        String exportFilePath = DataPacketHelper.getMicroExportUrl(exportPlugin, selectedRows,
            itemEntityInfo.item1, itemEntityInfo.item2, configItem);
        // 上传导出文件，以文件链接的方式进行对比
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // The upload path is the system save path, the config item number and the export file's
        // name, whose extension tells the plug-in's parse the file's format.
        String uploadPath = SysParaUtil.getSavePath() + configItem.get("number") + "/" + new File(exportFilePath).getName();
        String realUrl;
        // try-with-resources closes the local file stream whether or not the upload succeeds; any
        // failure is wrapped in RiccBizException and stops the task.
        try (FileInputStream fileInputStream = new FileInputStream(exportFilePath)) {
            FileItem fi = new FileItem(configItem.getString("number"), uploadPath, fileInputStream);
            realUrl = fs.upload(fi);
        } catch (Exception e) {
            throw new RiccBizException(e);
        }
        // The uploaded file's URL then goes through the same parse-and-compare path as data-packet
        // rows.
        customCompareData(configItem, exportPlugin, param, realUrl);
    }

    /**
     * 执行解析文件方法
     */
    private Map<String, Object> executeParseDataPackageData(Map<String, Object> param, String exportPlugin) {
        // The plug-in class name resolves to one singleton instance, which executeCompare resolves
        // again the same way.
        ISubDataPacket service = (ISubDataPacket)TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
        Map<String, Object> sourceData = null;
        // The plug-in result carries a success flag, an error message when it fails and a data map
        // when it succeeds.
        Map<String, Object> result = service.parseUrlData(param);
        // A null result yields null, which customCompareData treats as nothing to compare.
        if (result != null) {
            boolean success = (boolean)result.get("success");
            if (!success) {
                throw new RiccBizException((String)result.get("errMessage"));
            } else {
                return (Map<String, Object>)result.get("data");
            }
        }
        return sourceData;
    }

    /**
     * 从参数Map中取出需要的参数
     *
     * @param params
     */
    private void initTaskParam(Map<String, Object> params) {
        // planId, dataCompareRptId and compareType come from the task parameters; the two ids are
        // cast straight to long.
        long planId = (long)params.get("planId");
        DynamicObject comparePlan = BusinessDataServiceHelper.loadSingle(planId, "ricc_datacompare_plan");
        dataCompareRptId = (long)params.get("dataCompareRptId");
        dataCompareRpt = BusinessDataServiceHelper.loadSingle(dataCompareRptId, "ricc_datacompare_rpt");
        compareType = (String)params.get("compareType");
        // batchCount and tarCenterType are plan options that stay fixed for the whole run.
        batchCount = comparePlan.getInt("batchcount");
        tarCenterType = comparePlan.getString("tarcentertype");

        // Login parameters for the target data center are built only in "tar" mode, from the
        // plan's target center and user.
        if (StringUtils.equals(tarCenterType, "tar")) {
            long destAccountPk = (long)comparePlan.getDynamicObject("targetdatacenter").getPkValue();
            String targetCenterUser = comparePlan.getString("targetdatacenteruser");
            loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
        }

        isIgnoreBdId = comparePlan.getBoolean("isIgnoreBdId");
        isIgnoreCreateInfo = comparePlan.getBoolean("isIgnoreCreateInfo");
        isIgnoreKey = comparePlan.getBoolean("isIgnoreKey");
        isIgnoreMultilingual = comparePlan.getBoolean("isIgnoreMultilingual");
        // The plan entry drives both the config item query and the rows of entryData.
        DynamicObjectCollection comparePlanEntry = comparePlan.getDynamicObjectCollection("ricc_compare_entry");
        initItemsMapping(comparePlanEntry);
        // fileMap keys join a sub packet's item number with its 1-based position; for example,
        // item ITEM_A in the second sub packet gives the key ITEM_A2.
        Map<String, String> fileMap = new HashMap<>(2);
        if (!StringUtils.equals(compareType, "item")) {
            dataPacket = BusinessDataServiceHelper.loadSingle(comparePlan.getDynamicObject("datapacket").getLong("id"),
                "ricc_datapacket");
            DynamicObjectCollection subDataPacket = dataPacket.getDynamicObjectCollection("subdatapacket");
            int index = 1;
            for (DynamicObject subDataRow : subDataPacket) {
                DynamicObject packItem = subDataRow.getDynamicObject("bizobject");
                if (packItem != null) {
                    fileMap.put(packItem.getString("number") + index, DataPacketHelper.getFileUrl(subDataRow));
                }
                // The index advances for every sub packet, including ones without a business
                // object, so positions stay aligned with the pack index stored on plan rows.
                index++;
            }
        }
        for (int i = 0; i < comparePlanEntry.size(); i++) {
            DynamicObject rowData = comparePlanEntry.get(i);
            Map<String, Object> oneData = new HashMap<>(4);
            DynamicObject configItem = rowData.getDynamicObject("itemid");
            // packindex is appended to the item number to find the file, so the same item in two
            // sub packets maps to two different files.
            Integer packIndex = (Integer)rowData.get("packindex");
            String itemNumber = configItem.getString("number");
            // The stored configItem is the queried row from itemIpMapping, so it carries fields
            // such as formid and importtype.
            oneData.put("configItem", itemIpMapping.get(configItem.getLong("id")));
            oneData.put("keyFields", rowData.getString("keyfieldsentry"));
            oneData.put("keyfieldshow", rowData.getString("keyfieldshow"));
            Tuple<String, String> oneItemEntityInfo = ConfigItemHelper.getEntityNumberAndName(configItem.getPkValue());
            // Only this row is left out of entryData; the later plan rows are still compared.
            if (oneItemEntityInfo == null) {
                continue;
            }
            entityInfoMapping.put(itemNumber, oneItemEntityInfo);
            // Item mode stores a query filter built from the row's data selection and data store;
            // packet mode stores the matching file URL.
            if (StringUtils.equals(compareType, "item")) {
                String dataStore = rowData.getString("datastore_tag");
                String dataSelectWay = rowData.getString("dataselection");
                oneData.put("filter",
                    DataCompareHelper.getEntryRowFilters(oneItemEntityInfo.item1, dataSelectWay, dataStore));
            } else {
                oneData.put("fileurl", fileMap.get(itemNumber + packIndex));
            }
            // Only rows with entity info reach this point, so entryData can be shorter than the
            // plan entry.
            entryData.add(oneData);
        }
    }

    /**
     * 执行对比方法
     */
    private void executeCompare(String exportPlugin, List<Map<String, Object>> sourceData,
        List<Map<String, Object>> apiData) {
        // These counts go into the summary row that handleResult builds next.
        curDataCount = sourceData.size();
        targetDataCount = apiData.size();
        Map<String, Object> compareParam = new HashMap<>(4);
        compareParam.put("sourceData", sourceData);
        compareParam.put("tarData", apiData);
        // keyFields is whatever the row's path last set: the plan's key fields for general items
        // or the parse plug-in's key fields for file-based rows.
        compareParam.put("keyFields", keyFields);
        compareParam.put("entityNumber", itemEntityInfo.item1);
        Map<String, Object> isIgnoreMap = getIsIgnoreMap();
        compareParam.put("isIgnore", isIgnoreMap);
        ISubDataPacket service = (ISubDataPacket)TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
        logger.info("第{}行执行对比开始", seq);
        Map<String, Object> result = service.compareData(compareParam);
        // A null result and a result with success false both stop the task; only a successful
        // result produces detail rows.
        if (result != null) {
            boolean success = (boolean)result.get("success");
            if (!success) {
                String errMessage = (String)result.get("errMessage");
                throw new RiccBizException(errMessage);
            }
            // dataComPareResult holds one map per compared record.
            List<Map<String, Object>> dataRow = (List<Map<String, Object>>)result.get("dataComPareResult");
            handleResult(dataRow);
        } else {
            String errMessage = ResManager.loadKDString("调用对比方法失败，请检查。", "BatchDataCompareTask_0", "sys-ricc-platform");
            throw new RiccBizException(errMessage);
        }
    }

    /**
     * 获取忽略组装信息
     *
     * @return
     */
    private Map<String, Object> getIsIgnoreMap() {
        // The four plan flags are sent to the compare plug-in as one map under the isIgnore key.
        Map<String, Object> isIgnoreMap = new HashMap<>(4);
        isIgnoreMap.put("isIgnoreBdId", isIgnoreBdId);
        isIgnoreMap.put("isIgnoreCreateInfo", isIgnoreCreateInfo);
        isIgnoreMap.put("isIgnoreKey", isIgnoreKey);
        isIgnoreMap.put("isIgnoreMultilingual", isIgnoreMultilingual);
        return isIgnoreMap;
    }

    /**
     * 从目标数据中心取数据
     *
     * @param param
     */
    private Map<String, Object> getApiData(Map<String, Object> param) {
        // Calls the target data center's compareGetData service with the login parameters; callers
        // then read status, data and message from the parsed map, the same keys toMap produces.
        String tarCenterData = ApiUtil.getDestAccountMetaLogData(param, loginParams, "compareGetData");
        return JSON.parseObject(tarCenterData, new TypeReference<Map<String, Object>>() {}, new Feature[0]);
    }

    /**
     * 处理结果
     *
     * @param compareRowDataList
     */
    private void handleResult(List<Map<String, Object>> compareRowDataList) {
        // differentCount and ignoreCount are counted per config item; configResult starts as no
        // difference and turns to difference on the first differing record.
        int differentCount = 0;
        int ignoreCount = 0;
        String configResult = CompareDataResultEnum.NO_DIFFERENCE.getVal();
        for (int i = 0; i < compareRowDataList.size(); i++) {
            Map<String, Object> oneRowData = compareRowDataList.get(i);
            // Relation and detail lists are stored as JSON text, or as an empty string when they
            // are missing or empty.
            List<Map<String, Object>> dataRelList = (List<Map<String, Object>>)oneRowData.get("dataRelList");
            String dataRelStr = "";
            if (dataRelList != null && !dataRelList.isEmpty()) {
                dataRelStr = JSON.toJSONString(dataRelList);
            }

            List<Map<String, Object>> dataDetailList = (List<Map<String, Object>>)oneRowData.get("dataDetailList");
            String dataDetailStr = "";
            if (dataDetailList != null && !dataDetailList.isEmpty()) {
                dataDetailStr = JSON.toJSONString(dataDetailList);
            }
            Map<String, Object> curDataMap = (Map<String, Object>)oneRowData.get("curDataMap");
            // String.valueOf turns a missing id into the text "null".
            String curId = String.valueOf(curDataMap.get("id"));
            String curNumber = (String)curDataMap.get("number");
            String curName = (String)curDataMap.get("name");
            String tarId = "";
            String tarNumber = "";
            String tarName = "";
            // Target fields stay empty strings when the record has no target counterpart; when it
            // has one, missing values become "null".
            if (oneRowData.containsKey("tarDataMap") && oneRowData.get("tarDataMap") != null) {
                Map<String, Object> tarDataMap = (Map<String, Object>)oneRowData.get("tarDataMap");
                tarId = String.valueOf(tarDataMap.get("id"));
                tarNumber = String.valueOf(tarDataMap.get("number"));
                tarName = String.valueOf(tarDataMap.get("name"));
            }
            // Ignored records are counted as ignored but stored as no difference; for example,
            // results no difference, ignore and difference give differentCount 1, ignoreCount 1
            // and a configResult of difference.
            String compareInfoResult = (String)oneRowData.get("compareResult");
            if (StringUtils.equals(compareInfoResult, CompareDataResultEnum.DIFFERENCE.getVal())) {
                differentCount++;
            } else if (StringUtils.equals(compareInfoResult, CompareDataResultEnum.IGNORE.getVal())) {
                compareInfoResult = CompareDataResultEnum.NO_DIFFERENCE.getVal();
                ignoreCount++;
            }
            // 1.配置项对比取有差异的数量，有差异为有差异，其余无差异
            if (compareInfoResult.equals(CompareDataResultEnum.DIFFERENCE.getVal()) && configResult.equals(
                CompareDataResultEnum.NO_DIFFERENCE.getVal())) {
                configResult = CompareDataResultEnum.DIFFERENCE.getVal();
            }
            // 2.记录数据对比总状态
            if (configResult.equals(CompareDataResultEnum.DIFFERENCE.getVal()) && compareStatus.equals(
                CompareDataResultEnum.NO_DIFFERENCE.getVal())) {
                compareStatus = CompareDataResultEnum.DIFFERENCE.getVal();
            }
            String diffExplain = (String)oneRowData.get("diffExplain");
            // i is the record's position in the plug-in result; the detail row also carries the
            // current itemId.
            CompareInfoRowModel compareInfoRow =
                new CompareInfoRowModel(i, itemId, curId, curNumber, curName, tarId, tarNumber, tarName,
                    compareInfoResult, diffExplain, dataDetailStr, dataRelStr);
            compareInfoRowList.add(compareInfoRow.toDyO());
        }
        // One summary row per compared config item, with the plan row's seq and the counts set in
        // executeCompare.
        CompareConfigRowModel configRow =
            new CompareConfigRowModel(seq, itemId, keyFieldShow, configResult, curDataCount, targetDataCount,
                differentCount, ignoreCount);
        compareConfigRowModelList.add(configRow.toDyo());
    }

    /**
     * Returns at most the first 160 characters of the exception message, or an empty string when
     * there is none; a 200-character message keeps characters 0 to 159.
     */
    private static String subErrorMessage(Exception e) {
        String errorMessage = e.getMessage();
        if (StringUtils.isEmpty(errorMessage)) {
            return "";
        }
        int maxSize = 160;
        if (errorMessage.length() > maxSize) {
            errorMessage = errorMessage.substring(0, maxSize);
        }
        return errorMessage;
    }

    /**
     * Reads all config items used by the plan in one query; entries without an item are left out
     * of the id list.
     */
    private void initItemsMapping(DynamicObjectCollection comparePlanEntry) {
        List<Long> idList = comparePlanEntry.stream().map(entryRow -> entryRow.getDynamicObject("itemid"))
            .filter(Objects::nonNull).map(item -> item.getLong("id")).collect(Collectors.toList());
        // The selected aliases, such as formid, modeltype and entityid, become the keys that later
        // code reads from the stored config item.
        DynamicObjectCollection queryData = QueryServiceHelper.query("ricc_configitems",
            "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid,"
                + "supportpreview,supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry,"
                + "sortfield,sortway, istransferattach, attachmentfield",
            new QFilter[]{new QFilter("id", "in", idList)});
        // id重复时保留第一个
        itemIpMapping = queryData.stream().collect(
            Collectors.toMap(y -> y.getLong("id"), Function.identity(), (existing, replacement) -> existing));
    }

    /**
     * Parameters are listed in the order of the placeholders in the statement, starting with the
     * progress text 0/n.
     */
    private void initUpdateProgress(int allDataCount, long startTime, String taskId, String traceId) {
        String progressDesc = String.format("%d/%d", 0, allDataCount);
        String updateSql =
            "UPDATE T_RICC_DATACOMPARE_RPT SET FCOMPAREPROGRESS = ?, FSTARTTIME = ?, FTASKID = ?, FTRACEID = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(6);
        paraList.add(new SqlParameter(":FPROGRESS", java.sql.Types.VARCHAR, progressDesc));
        paraList.add(new SqlParameter(":FSTARTTIME", java.sql.Types.DATE, new Date(startTime)));
        paraList.add(new SqlParameter(":FTASKID", java.sql.Types.VARCHAR, taskId));
        paraList.add(new SqlParameter(":FTRACEID", java.sql.Types.VARCHAR, traceId));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, dataCompareRptId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[5]));
    }

    /**
     * Writes the cut display message, the full tagged message, end time, consumed time and the
     * unusual stop status to the report.
     */
    private void errorUpdateProgress(String displayErrorMessage, String tagErrorMessage, long errorEndTime,
        String consumeTime) {
        String updateSql =
            "UPDATE T_RICC_DATACOMPARE_RPT SET FERRORMESSAGE = ?, FERRORMESSAGE_TAG = ?, FENDTIME = ?, FCOMPARETIME = ?, FCOMPARESTATUS = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(6);
        paraList.add(new SqlParameter(":FERRORMESSAGE", java.sql.Types.NVARCHAR, displayErrorMessage));
        paraList.add(new SqlParameter(":FERRORMESSAGE_TAG", java.sql.Types.NVARCHAR, tagErrorMessage));
        paraList.add(new SqlParameter(":FENDTIME", java.sql.Types.DATE, new Date(errorEndTime)));
        paraList.add(new SqlParameter(":FCOMPARETIME", java.sql.Types.NVARCHAR, consumeTime));
        paraList.add(new SqlParameter(":FCOMPARESTATUS", java.sql.Types.VARCHAR, CompareStatusEnum.UNUSUAL_STOP.getVal()));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, dataCompareRptId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[6]));
    }

    /**
     * Progress is written as n/n with n the size of entryData even after an error, and the status
     * passed in tells the two cases apart.
     */
    private void completeUpdateProgress(long endTime, String consumeTime, String status) {
        String updateSql =
            "UPDATE T_RICC_DATACOMPARE_RPT SET FCOMPAREPROGRESS = ?, FCOMPARESTATUS = ?, FENDTIME = ?, FCOMPARETIME = ?, FCOMPARERESULT = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(10);
        paraList.add(new SqlParameter(":FCOMPAREPROGRESS", java.sql.Types.VARCHAR,
            String.format("%d/%d", entryData.size(), entryData.size())));
        paraList.add(new SqlParameter(":FCOMPARESTATUS", java.sql.Types.NVARCHAR, status));
        paraList.add(new SqlParameter(":FENDTIME", java.sql.Types.DATE, new Date(endTime)));
        paraList.add(new SqlParameter(":FCOMPARETIME", java.sql.Types.NVARCHAR, consumeTime));
        paraList.add(new SqlParameter(":FCOMPARERESULT", java.sql.Types.VARCHAR, compareStatus));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, dataCompareRptId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[6]));
    }

    /**
     * 取关键字段做过滤条件
     *
     * @param currentData
     * @return
     */
    private QFilter getKeyFieldFilter(List<DynamicObject> currentData) {
        // Builds one in-condition per key property from the batch's values and joins them with
        // and; returns null when uniqueKeyProps is empty.
        QFilter filter = null;
        for (IDataEntityProperty prop : uniqueKeyProps) {
            // Values go into a set, so several records with the same key value add one entry.
            Set<Object> valueSet = new HashSet<>(4);
            String name = prop.getName();
            for (DynamicObject dy : currentData) {
                Object keyFieldsValue = getKeyFieldsValue(prop, dy);
                valueSet.add(keyFieldsValue);
            }
            // Base data properties hold referenced objects, so the condition targets their id
            // sub-field, matching the ids that getKeyFieldsValue returns; for example, number and
            // a base data org over records (A, org 1) and (B, org 1) give number in {A, B} and
            // org.id in {1}.
            if (prop instanceof BasedataProp) {
                name = prop.getName() + ".id";
            }
            if (filter == null) {
                filter = new QFilter(name, "in", valueSet);
                continue;
            }
            // 前面的condition与后面的condition之间是and的关系
            filter.and(new QFilter(name, "in", valueSet));
        }
        return filter;
    }

    /**
     * 获取每个唯一字段的值
     *
     * @param prop
     * @param srcData
     * @return
     */
    private Object getKeyFieldsValue(IDataEntityProperty prop, DynamicObject srcData) {
        // Multilingual text is read as a plain string, base data as the id of the referenced
        // object, and any other property as its raw value.
        String name = prop.getName();
        Object keyFieldsValue;
        if (prop instanceof MuliLangTextProp) {
            keyFieldsValue = srcData.getString(name);
        } else if (prop instanceof BasedataProp) {
            keyFieldsValue = ((DynamicObject)srcData.get(name)).get("id");
        } else {
            keyFieldsValue = srcData.get(name);
        }
        return keyFieldsValue;
    }

    /**
     * 取关键字段做过滤条件
     *
     * @param data
     * @param keyFields 形如name,masterid.id,number
     * @return
     */
    private static QFilter getCurDataFilter(List<Map<String, Object>> data, String keyFields) {
        // The 1 != -1 condition serves as an always-true start that each key's condition is and-ed
        // onto.
        QFilter filter = new QFilter("1", "!=", -1);
        // Blank names, such as the empty piece before a leading comma, are skipped.
        String[] split = keyFields.split(",");
        for (String key : split) {
            if (StringUtils.isBlank(key)) {
                continue;
            }
            Set<Object> valueSet = new HashSet<>(4);
            for (Map<String, Object> oneData : data) {
                // createorg values are read from the createorg_id key of each parsed record and
                // other keys under their own name; for example, keys number,createorg over two
                // records give number in their two numbers and createorg in their createorg_id
                // values.
                if (StringUtils.equals("createorg", key)) {
                    valueSet.add(oneData.get(key + "_" + "id"));
                } else {
                    valueSet.add(oneData.get(key));
                }
            }
            filter.and(new QFilter(key, "in", valueSet));
        }
        return filter;
    }

    /**
     * Copies status, message and data from the service result into the map shape that getApiData
     * returns, so both fetch paths share one handling step.
     */
    public static Map<String, Object> toMap(CustomApiResult<Object> customApiResult) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", customApiResult.isStatus());
        map.put("message", customApiResult.getMessage());
        map.put("data", customApiResult.getData());
        return map;
    }
}
