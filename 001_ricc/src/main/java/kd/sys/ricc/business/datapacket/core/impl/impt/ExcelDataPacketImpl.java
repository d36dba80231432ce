/*
 * Packs business data as Excel files into a transport packet and loads such packets back. Export
 * dispatches the platform export task as a scheduled job and blocks until it ends. It then
 * downloads the resulting file into the packet's local folder and can add per-batch attachment
 * JSON files and an attachment folder into a zip. Import checks the page import permission, parses
 * the xlsx or zip, runs a batch Excel import, then replays any attachment JSON entries found in
 * the zip. Data provision and comparison are delegated to shared helpers, and parseUrlData
 * resolves an xlsx into preview rows for one configuration item.
 */
package kd.sys.ricc.business.datapacket.core.impl.impt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.zip.ZipFile;
import kd.bos.zip.model.ZipParameters;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.AttachAndPictureTransHelper;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.impt.ExcelExportHelper;
import kd.sys.ricc.business.impt.ExcelImportHelper;
import kd.sys.ricc.business.impt.ExcelImportResult;
import kd.sys.ricc.business.impt.ExcelResolveHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.business.schedule.TaskIf;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.SelfDependenceEnum;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * Besides the constants, the only field is the split row size, read from a tenant-level system
 * property each time an instance is created, with a default of 1000000.
 */
public class ExcelDataPacketImpl implements ISubDataPacket {
    private static final Log logger = LogFactory.getLog(ExcelDataPacketImpl.class);
    /**
     * Extension appended when a download name has none and the row total stays under the split
     * size; also used to recognise single-file imports.
     */
    private static final String XLSX = ".xlsx";
    /**
     * Extension for split exports; importPacket also uses it to decide between zip parsing and
     * attachment replay.
     */
    private static final String ZIP = ".zip";
    /**
     * Only tested for presence in a file name, to tell whether the name already carries an
     * extension.
     */
    private static final String SIGN = ".";
    /**
     * Used as a field name on the guide object and also as the key in the parameter map handed to
     * the batch import.
     */
    private static final String DATA_IMPORT_TYPE = "dataimporttype";
    private static final String KEY_FIELDS = "keyfields";
    private static final String IS_OVERRIDE_ENTRY = "isoverrideentry";
    /**
     * 分割文件的单个文件的行数
     */
    public int maxFileRowSize = SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "split.file.rowsize", 1000000);


    /**
     * Export flow: validate the optional template, build export parameters, collect preview rows,
     * and run the export job synchronously. It then downloads the file, optionally bundles
     * attachments, and returns the file path plus a text summary of the selected rows. The result
     * param holds previewData and keyFields even when a later step fails.
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams inParams) {
        SdpOutputParams result = new SdpOutputParams();
        ListSelectedRowCollection listSelectedRows = inParams.getSelectRows();
        AddPacketProgress addPacketProgress = inParams.getAddPacketProgress();

        Map<String, Object> customParams = inParams.getParam();
        String entityName = (String) customParams.get("entityname");
        String entityNumber = (String) customParams.get("entitynumber");
        String pageId = (String) customParams.get("pageId");
        String importTemplateId = (String) customParams.get("importtemplateid");
        // Zero stands for "no template" and is passed on as is; a non-numeric id makes
        // Long.parseLong throw before any lookup.
        long longImportTemplateId = 0;
        if (!StringUtils.isEmpty(importTemplateId)) {
            longImportTemplateId = Long.parseLong(importTemplateId);
            boolean importTemplateExists = QueryServiceHelper.exists("bos_importtemplate", longImportTemplateId);
            //如果模板不存在，直接报错
            if (!importTemplateExists) {
                // Failing here stops the export before any job is dispatched.
                return result.setSuccess(false).append(ResManager.loadKDString("导入导出模板已被删除或尚未配置，请进入基础配置中心重新配置模板", "ExcelDataPacketImpl_0","sys-ricc-platform",new Object[0]));
            }
        }
        Map<String, Object> exportParams = ExcelExportHelper.prepareExportParams(entityName, entityNumber, pageId, longImportTemplateId);
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        String sortField = (String) customParams.getOrDefault("sortfield", "");
        String sortWay = (String) customParams.getOrDefault("sortway", "");
        exportParams.put("sortfield", sortField);
        exportParams.put("sortway", sortWay);
        // An empty selection turns the export into "all rows matching the filters" instead of the
        // selected primary keys.
        exportParams.put("isExportAll", listSelectedRows.isEmpty());
        DynamicObject guideInfo = (DynamicObject) customParams.get("guideId");
        String entityId = guideInfo.getString("entityid");
        //获取业务唯一标识字段
        String keyFieldItem = guideInfo.getString("keyfields");
        String keyFields = ConfigItemHelper.disPoseKeyField(entityId, keyFieldItem, entityName);
        // Expects a comma-wrapped list: ",number,name," is trimmed, loses its first comma, and
        // split drops the trailing empty part, giving {number, name}.
        Set<String> keyFieldSet = new HashSet<>(Arrays.asList(keyFields.trim().replaceFirst(",","").split(",")));
        String filters = DataPacketHelper.getFilters(customParams);
        exportParams.put("filters", filters);
        // The preview rows are reused later for the id fallback and for the selected-rows summary.
        List<Map<String, Object>> previewData = DataPacketHelper.getCustomParam(entityNumber, listSelectedRows.getPrimaryKeyValues(), filters, keyFieldSet);
        Map<String, Object> param = new HashMap<>(2);
        param.put("previewData", previewData);
        param.put("keyFields", keyFieldSet);
        Object[] ids = listSelectedRows.getPrimaryKeyValues();
        // With nothing selected, the ids for attachment loading come from the preview rows' "id"
        // values instead.
        if(ids.length == 0){
            ids = previewData.stream().map(data -> data.get("id")).toArray();
        }
        List<Object> pkIdList = Arrays.stream(ids).collect(Collectors.toList());
        boolean isTransferAttach = guideInfo.getBoolean("istransferattach");
        result.setParam(param);
        DynamicObject exportLogObj = null;
        // Blocks until the scheduled export finishes; null means no export log could be loaded,
        // handled at the end of the method.
        exportLogObj = excuteTaskByJob("kd.bos.ext.imsc.ricc.task.RiccExportDataTask", addPacketProgress, exportParams, pageId, parentView);

        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, ResManager.loadKDString("数据导出已完成，Excel数据处理中。", "ExcelDataPacketImpl_1","sys-ricc-platform",new Object[0]));
        if (exportLogObj != null) {
            String downloadurl = exportLogObj.getString("downloadurl");
            int total = exportLogObj.getInt("total");
            String logs = exportLogObj.getString("logs");
            logger.info(String.format("标准导入导出获得到的下载链接：%s, 总数：%s, 日志：%s", downloadurl, total, logs));
            // An export log without a download link is a failure; a zero total is reported as "no
            // data", and any other total as an error with the job's logs appended.
            if (StringUtils.isEmpty(downloadurl)) {
                if (total == 0) {
                    return result.setSuccess(false).append(ResManager.loadKDString("暂无数据可以导出。", "ExcelDataPacketImpl_2","sys-ricc-platform",new Object[0]));
                } else {
                    return result.setSuccess(false).append(ResManager.loadKDString("数据导出发生异常: ", "ExcelDataPacketImpl_3","sys-ricc-platform",new Object[0])).append(logs);
                }

            }

            //读取导出文件转为本地文件
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The link is normalised before both the name extraction and the download use it.
            downloadurl = CommonUtil.checkUrl(downloadurl);
            String fileName = getFileNameFormUrl(downloadurl, total);
            String outpath = inParams.getLocalPath() + File.separator + fileName;
            // The stream is closed by try-with-resources; a download failure returns at once, so
            // no export path is set on the result.
            try (OutputStream out = new FileOutputStream(outpath)) {
                fileService.download(downloadurl, out, "ricc-agent");
            } catch (Exception e) {
                logger.error("excel下载到本地出错。", e);
                return result.setSuccess(false).append(ResManager.loadKDString("excel下载到本地出错。", "ExcelDataPacketImpl_4","sys-ricc-platform",new Object[0]), e);
            }

            // Attachments are only gathered when the guide enables transfer and lists at least one
            // attachment field, parsed the same comma-wrapped way as the key fields.
            if (isTransferAttach) {
                List<String> attachKeys = new ArrayList<>(1);
                String attachFieldStr = guideInfo.getString("attachmentfield");
                if (!StringUtils.isEmpty(attachFieldStr)) {
                    attachKeys = new ArrayList<>(Arrays.asList(attachFieldStr.trim().replaceFirst(",","").split(",")));
                }
                if (!attachKeys.isEmpty()) {
                    List<String> attachFilePaths = getAttachFilePaths(entityNumber, pkIdList, attachKeys, inParams.getLocalPath(), result);
                    try {
                        // A substring test on the path: for a split zip export each attachment
                        // JSON, and then the attach folder, is added into the existing zip.
                        // Otherwise the whole local folder is zipped and the path switches to that
                        // zip.
                        if (outpath.contains(ZIP)) {
                            ZipFile zipFile = new ZipFile(outpath);
                            for (String attachFilePath : attachFilePaths) {
                                File newFile = new File(attachFilePath);
                                ZipParameters zipParameters = new ZipParameters();
                                FileUtils.addFileToZipFile(newFile, zipFile, fileName, true, zipParameters);
                            }
                        } else {
                            outpath = FileUtils.dirToZip(inParams.getLocalPath(), fileName);
                        }
                    } catch (Exception e) {
                        String errMsg = String.format(ResManager.loadKDString("传输包整体打包压缩为zip失败：%s", "ExcelDataPacketImpl_14","sys-ricc-platform",new Object[0]), e.getMessage());
                        result.append(errMsg, e);
                    }
                }
            }
            result.setExportFilePath(outpath);
            ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, ResManager.loadKDString("Excel数据处理完成，写入勾选数据中。", "ExcelDataPacketImpl_6","sys-ricc-platform",new Object[0]));
            // The summary text is built from the same preview rows captured before the job ran.
            result.setSelectedInfo(this.getSelectedInfo(previewData, entityName).toString());
            return result.setSuccess(true);
        }
        // Reached only when the export log could not be loaded after the job ended.
        return result.setSuccess(false).append(ResManager.loadKDString("数据导出发生异常，未获取到导出的结果。", "ExcelDataPacketImpl_5","sys-ricc-platform",new Object[0]));
    }

    /**
     * 获取附件内容文件路径集合
     *
     * @param entityNumber            实体标识
     * @param pkIdList               主键集合
     * @param attachKeys              附件字段
     * @param localPath               本地路径
     * @param result                  输出结果
     * @return                   附件文件名
     */
    private List<String> getAttachFilePaths(String entityNumber, List<Object> pkIdList, List<String> attachKeys, String localPath, SdpOutputParams result) {
        // Loads records in batches of 1000 ids, so 2500 ids make three loads. Each batch with
        // attachment content is written to its own "<millis>_attach.json" file in the local
        // folder. Per-file write errors are appended to the result without aborting. The
        // attachment directory path is always added last, so callers zip both the JSON files and
        // the downloaded attachment files.
        final List<String> attApKeys = AttachAndPictureTransHelper.getAttApKeys(attachKeys);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<List<Object>> spitBatchList = BatchSplitUtil.splitBatch(pkIdList, 1000);
        List<String> attachFilePaths = new ArrayList<>(spitBatchList.size());
        String localAttachPath = localPath + File.separator + "attach";
        // The attach subfolder must exist before the helper writes attachment files into it.
        FileUtils.checkAndCreateDir(localAttachPath);
        for (List<Object> splitList : spitBatchList) {
            DynamicObject[] splitDym = getSplitDym(splitList, entityType);
            Map<String, Object> attachContentMap = AttachAndPictureTransHelper.getAllAttContentMap(splitDym, attachKeys, attApKeys, entityNumber, localAttachPath);
            // A batch whose records have no attachment content produces no JSON file and no list
            // entry.
            if (attachContentMap.isEmpty()) {
                continue;
            }
            long currentTimeMillis = System.currentTimeMillis();
            // The "_attach.json" suffix is what importPacket later looks for when scanning zip
            // entries.
            String attachFileName = currentTimeMillis + "_attach.json";
            String attachFilePath = localPath + File.separator + attachFileName;
            attachFilePaths.add(attachFilePath);
            try {
                FileUtils.writeMap2File(attachFilePath, attachContentMap);
            } catch (Exception e) {
                String errMsg = String.format(ResManager.loadKDString("附件数据动态序列化方式写入文件出错，文件名%s", "ExcelDataPacketImpl_13","sys-ricc-platform",new Object[0]), attachFileName);
                result.append(errMsg, e);
            }
        }
        // Added even when no batch produced JSON, so the folder itself is always part of the
        // returned list.
        attachFilePaths.add(localAttachPath);
        return attachFilePaths;
    }

    /**
     * Loads full business objects for one batch of primary keys using the entity's metadata, so
     * attachment fields are available to the helper.
     */
    private DynamicObject[] getSplitDym(List<Object> splitList, MainEntityType entityType) {
        return BusinessDataServiceHelper.load(splitList.toArray(), entityType);
    }

    /**
     * 从url获取名称，如果url中没有名称，则自定义一个
     * @param downloadurl 下载路径
     * @param total 总数
     * @return 文件名称
     */
    private String getFileNameFormUrl( String downloadurl, int total) {
        String fileName = FileUtils.getFileNameFromPath(downloadurl);
        if (!fileName.contains(SIGN)) {
            if (total >= maxFileRowSize) {
                fileName = fileName + ZIP;
            } else {
                fileName = fileName + XLSX;
            }
        }
        return fileName;
    }
    /**
     *  生成选中导出的数据内容。
     *
     * @param entityName      选中实体名称
     * @param preViewData 选中导出的数据
     */
    private StringBuilder getSelectedInfo(List<Map<String, Object>> preViewData, String entityName) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean emptyName = false;
        for (int i = 0; i < preViewData.size(); i++) {
            Map<String, Object> oneData = preViewData.get(i);
            if (StringUtils.isEmpty((String) oneData.get("number")) && StringUtils.isEmpty((String) oneData.get("name"))) {
                stringBuilder.append(String.format("%s\t\t%s\t\t%n", i + 1, oneData.get("id")));
                emptyName = true;
            } else {
                stringBuilder.append(String.format("%s\t\t%s\t\t%s%n", i + 1, oneData.get("number"), oneData.get("name")));
            }
        }
        stringBuilder.insert(0, emptyName ? String.format("%1$s\t\t%2$sid%n", CommonConstant.getSerialNumTitle(), entityName) : String.format(CommonConstant.getSelectedTitle(), entityName, entityName));

        return stringBuilder;
    }
    /**
     * Builds a job form around the given task class and the export click handler, and dispatches
     * it. It then polls the task through TaskHandler until it ends and loads the export log whose
     * id the task left in its custom data.
     */
    private DynamicObject excuteTaskByJob(String taskName, AddPacketProgress addPacketProgress, Map<String, Object> params, String pageId, IFormView parentView) {
        logger.info("调度方式调用平台导入导出开始：");

        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("添加到传输包-导出操作", "ExcelDataPacketImpl_9","sys-ricc-platform",new Object[0]), taskName, "kd.bos.form.plugin.expt.ExportTaskClick", parentView, params);
        jobFormInfo.setParentPageId(pageId);
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        logger.info("调度方式调用平台导入导出，调度id：" + taskId);

        TaskHandler taskHandler = new TaskHandler(taskId, new TaskIf() {
            @Override
            public void ifUpdate(TaskInfo taskInfo) {
                // Progress of 10 or more is reported one lower, so 50 shows as 49 and a finished
                // 100 shows as 99; values below 10 pass through unchanged.
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, taskInfo.getProgress() >= 10 ? taskInfo.getProgress() - 1 : taskInfo.getProgress(), taskInfo.getDesc(), ScheduleUtil.getTaskCustData(taskInfo));
            }

        });
        // Blocks the calling thread; nothing after this runs until the scheduled task has ended.
        taskHandler.wait2End();

        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskId);
        Object logId = data.get("logid");
        logger.info("调度方式调用平台导入导出，调度日志id：" + logId);
        // The "logid" stored by the task links the job to its export log record; the caller treats
        // a null result as failure.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_exportlog", new QFilter[]{new QFilter("id", "=", logId)});
    }
    /**
     * 传包导入操作
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams result = new SdpOutputParams();

        Map<String, Object> paramMap = sdpInputParams.getParam();
        String fileUrl = (String) paramMap.get("fileUrl");
        String fileName = (String) paramMap.get("fileName");
        String appId = (String) paramMap.get("appId");
        String formId = (String) paramMap.get("billFormId");
        String pageType = (String) paramMap.get("pageType");
        String packetType = (String) paramMap.get("packetType");
        DynamicObject guideInfo = (DynamicObject) paramMap.get("guideInfo");
        String pageEnterParam = guideInfo.getString("pageenterparam");
        String entityName = guideInfo.getString("name");
        //自依赖字段获取
        String props = SelfDependenceEnum.getPropsByEntityName(formId);
        List<String> selfPropList = new ArrayList<>(1);
        if (StringUtils.isNotBlank(props)) {
            selfPropList = Arrays.asList(props.split(","));
        }
        String conditionMustStr = guideInfo.getString("conditionmustfield");
        List<String> conditionMustFields = new ArrayList<>(1);
        if (StringUtils.isNotEmpty(conditionMustStr)) {
            conditionMustFields =   Arrays.asList(conditionMustStr.trim().replaceFirst(",","").split(","));
        }
        String coverInfoStr = guideInfo.getString("coverinfo");
        List<String> coverUserFields = new ArrayList<>(1);
        // Cover fields are filled only when the guide lists creation-info fields and the system
        // parameter equals "all"; otherwise the list stays empty.
        String coverConfig = SysParaUtil.getBillCreateInfoCoverConfig();
        if (StringUtils.isNotEmpty(coverInfoStr) && "all".equals(coverConfig)) {
            //如果导入的生成信息不为空，且配置选中覆盖所有，则需要获取到导入的生成信息数据，对应的字段进行强制更新为相关更新信息
            coverUserFields = new ArrayList<>(Arrays.asList(coverInfoStr.trim().replaceFirst(",","").split(",")));
        }
        Map<String, String> excelParams = new HashMap<>(3);
        // Configuration packets carry the guide's import type, key fields and entry-override flag.
        // Any other packet type only sets key fields to ",id,", so rows are matched by id.
        if(DataPacketTypeEnum.CONFIG.getVal().equals(packetType)){
            String dataImportType = guideInfo.getString(DATA_IMPORT_TYPE);
            String keyFields = guideInfo.getString(KEY_FIELDS);
            boolean isOverrideEntry = guideInfo.getBoolean(IS_OVERRIDE_ENTRY);
            excelParams.put(DATA_IMPORT_TYPE, dataImportType);
            excelParams.put(KEY_FIELDS, keyFields);
            excelParams.put(IS_OVERRIDE_ENTRY, String.valueOf(isOverrideEntry));
        } else {
            excelParams.put(KEY_FIELDS, ",id,");
        }
        Map<String, Object> importOpInfo = ExcelImportHelper.getImportOpInfo(formId);
        // A form without import operation info cannot be imported this way, and the else branch
        // reports that.
        if (importOpInfo != null && !importOpInfo.isEmpty()) {
            String permission = (String) importOpInfo.get("permission");
            //判断是否有导入权限
            if (StringUtils.isNotEmpty(permission) && !PermissionUtil.checkPagePermission(formId, permission)) {
                return result.setSuccess(false).append(ResManager.loadKDString("导入失败，可能是用户没有对应页面的导入权限，请尝试更换登录用户或分配【导入数据】的权限之后再试试。", "ExcelDataPacketImpl_10","sys-ricc-platform",new Object[0]));
            }
            List<Map<String, String>> fileInfos = new ArrayList<>();
            // Chosen by file-name suffix: zip and xlsx each have their own parser. Any other name
            // only records an error, and the batch import still runs with an empty file list.
            if (fileName.endsWith(ZIP)) {
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
                    fileInfos = ExcelImportHelper.parseXlsxZipFile(new BufferedInputStream(inputStream), formId, conditionMustFields, coverUserFields, result);
                } catch (Exception e) {
                    logger.error(e);
                    // A zip read or parse error is appended but does not stop the flow; the batch
                    // import then runs on an empty list.
                    result.append(String.format(CommonConstant.getImportFileErrorTip(), fileName), e);
                }
            } else if (fileName.endsWith(XLSX)) {
                fileInfos = ExcelImportHelper.parseXlsxFile(fileUrl, formId, fileName, conditionMustFields, coverUserFields, selfPropList);
            } else {
                String msgTpl =  ResManager.loadKDString("文件“%s”无法识别为excel文件，请重新打包进行传输同步或联系管理员进行处理", "ExcelDataPacketImpl_11","sys-ricc-platform",new Object[0]);
                result.setSuccess(false).append(String.format(msgTpl, fileUrl));
            }
            // The import outcome alone decides the success flag here, overwriting any earlier
            // false set for an unrecognised file.
            ExcelImportResult excelImportResult = ExcelImportHelper.batchExecuteExcelImport(fileInfos, formId, pageEnterParam,pageType, excelParams);
            if (excelImportResult.isSuccess()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // For a single file the report is split on "】：" and only the text after the first
                // marker is kept, dropping the file-level prefix; multi-file reports are appended
                // whole.
                if (fileInfos.size() == 1) {
                    String report = excelImportResult.getReport();
                    String[] splits = report.split("】：");
                    result.append(splits[1]);
                } else {
                    result.append(excelImportResult.getReport());
                }
            }
            // The zip is opened a second time because the first stream was consumed by parsing.
            // Entry names are decoded as GBK, and only "_attach.json" entries are handed to the
            // attachment helper, which reads from the current entry position. This replay runs
            // after the batch import.
            if (fileName.endsWith(ZIP)) {
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
                    ZipInputStream zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"));
                    ZipEntry nextEntry = zipInputStream.getNextEntry();
                    while (nextEntry != null) {
                        String entryFileName = nextEntry.getName();
                        if (entryFileName.endsWith("_attach.json")) {
                            AttachAndPictureTransHelper.importAttContent(zipInputStream, entryFileName, result);
                        }
                        nextEntry = zipInputStream.getNextEntry();
                    }
                } catch (Exception e) {
                    result.append(String.format(CommonConstant.getImportFileErrorTip(), fileName), e);
                }
            }
            Map<String, Object> param = new HashMap<>(2);
            // Success count is derived: a total of 10 with 3 failures reports 7 succeeded and 3
            // failed.
            int totalCount = excelImportResult.getTotal();
            int failedCount = excelImportResult.getFailed();
            param.put("successCount", totalCount - failedCount);
            param.put("failedCount", failedCount);
            result.setParam(param);
            return  result;
        } else {
            result.setSuccess(false);
            String errorTips = ResManager.loadKDString("导入失败，配置项“%1$s”没有导入操作，请联系开发人员调整。也可将配置项传输方式修改为JSON导入导出后再重新添加传输包传输同步", "ExcelDataPacketImpl_12","sys-ricc-platform",new Object[0]);
            result.append(String.format(errorTips, entityName));
            return result;
        }
    }

    /**
     * Delegates to the shared configuration-item provider; nothing Excel-specific happens here.
     */
    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        return ConfigItemHelper.generalProvideDataImpl(params);
    }

    /**
     * Delegates to the shared comparison helper.
     */
    @Override
    public Map<String, Object> compareData(Map<String, Object> params) {
        return DataCompareHelper.generalCompareDataImpl(params);
    }

    /**
     * Validates that fileUrl and itemId are present and non-blank, then resolves the xlsx into row
     * maps for that configuration item. Success sets "data" with selectCount, selectDatas and
     * keyFields. Validation failures and exceptions from resolving or key-field building set
     * success false with an errMessage.
     */
    @Override
    public Map<String, Object> parseUrlData(Map<String, Object> params) {
        logger.info("fileUrl:{}",params.get("fileUrl"));
        logger.info("itemId:{}",params.get("itemId"));
        Map<String, Object> resultMap = new HashMap<>(4);
        if(!params.containsKey("fileUrl") || StringUtils.isBlank(params.get("fileUrl"))){
            resultMap.put("success",false);
            resultMap.put("errMessage",ResManager.loadKDString("fileUrl为空", "ExcelDataPacketImpl_15","sys-ricc-platform",new Object[0]));
            return resultMap;
        }
        if(!params.containsKey("itemId") || StringUtils.isBlank(params.get("itemId"))){
            resultMap.put("success",false);
            resultMap.put("errMessage",ResManager.loadKDString("itemId为空", "ExcelDataPacketImpl_16","sys-ricc-platform",new Object[0]));
            return resultMap;
        }
        String filePath = (String)params.get("fileUrl");
        // itemId is cast to Long outside the try block, so the caller must supply a Long value.
        Long configItemId = (Long)params.get("itemId");
        try {
            List<Map<String, Object>> data = ExcelResolveHelper.resolveXlsxFile(filePath, configItemId);
            Map<String,Object> dataMap = new HashMap<>(4);
            String keyFields = ConfigItemHelper.buildKeyFields(configItemId);
            dataMap.put("selectCount",data.size());
            dataMap.put("selectDatas",data);
            dataMap.put("keyFields",keyFields);
            resultMap.put("data",dataMap);
            resultMap.put("success", true);
        }catch (Exception e){
            resultMap.put("success",false);
            resultMap.put("errMessage",e.getMessage());
        }
        return resultMap;
    }
}
