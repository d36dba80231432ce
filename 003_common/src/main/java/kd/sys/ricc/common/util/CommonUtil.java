/*
 * Static helpers shared by the ricc modules: saving log records, uploading local files to the
 * attachment file service, and turning list selections and collections into ids, maps and text.
 * uploadDataPacket chains uploadFile, createUploadFileMap and the attachment-field save, then
 * deletes the local temporary files. The permission helpers combine the environment role from
 * system parameters with admin checks and per-data-center authorized users. The class also builds
 * error objects and JSON failure results, and it holds no state beyond its logger.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 公共工具类
 */
public class CommonUtil {
    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    /**
     * Throwing here, rather than only hiding the constructor, also stops instantiation through
     * reflection.
     */
    private CommonUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * A null or empty list returns without calling the save service; otherwise the list is copied
     * into an array, because saveOperate on the "ricc_log" entity takes an array.
     */
    public static void saveLog(List<DynamicObject> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        DynamicObject[] dys = new DynamicObject[logs.size()];
        logs.toArray(dys);
        SaveServiceHelper.saveOperate("ricc_log", dys, OperateOption.create());
    }

    /**
     * Throws RiccBizException if the local file is missing. It then streams the file to the
     * attachment file service and returns a one-element list holding the attachment map built from
     * the returned URL.
     */
    public static List<Map<String, Object>> uploadFile(String formId, Object pkid, String attachKey, String fileExportPath,
                                                       String uploadPath, String fileName){
        FileService fs = FileServiceFactory.getAttachmentFileService();
        File file = FileUtils.createFile(kd.bos.util.FileUtils.checkFileUrl(fileExportPath));
        if(!file.exists()){
            throw new RiccBizException(ResManager.loadKDString("上传失败，文件不存在。", "CommonUtil_17", "sys-ricc-common"));
        }
        // With the Unix separator, uploadPath "/ricc" and fileName "p.zip" become "/ricc/p.zip".
        // The parameter is reassigned, so the caller's string is unchanged.
        uploadPath += File.separator + fileName;
        String realUrl;
        try(FileInputStream fileInputStream = new FileInputStream(fileExportPath)) {
            FileItem fi = new FileItem(fileName, uploadPath, fileInputStream);
            realUrl = fs.upload(fi);
        }catch (Exception e) {
            String msgTpl = ResManager.loadKDString("上传失败,%s","CommonUtil_30", "sys-ricc-common", e.getMessage());
            throw new RiccBizException(msgTpl, e);
        }

        // The type is the text after the last dot, so "p.zip" gives "zip". A name without a dot
        // gives the whole name, because lastIndexOf returns -1 and -1 + 1 is 0.
        Map<String, Object> uploadFileMap = createUploadFileMap(formId, pkid.toString(), attachKey, realUrl, fileName,
                file.length(), fileName.substring(fileName.lastIndexOf('.') + 1));
        List<Map<String, Object>> attachments = new ArrayList<>();
        attachments.add(uploadFileMap);
        return attachments;
    }

    /**
     * Builds the attachment description that saveAttachments expects. In uploadFile the uploadPath
     * argument receives the URL returned by the file service, not the local path.
     */
    public static Map<String, Object> createUploadFileMap(String formId,Object pkid,
                                                          String attachKey,
                                                          String uploadPath,
                                                          String fileName,
                                                          long size,
                                                          String type) {
        Map<String, Object> uploadFileMap = new HashMap<>(16);
        uploadFileMap.put("entityNum", formId);
        uploadFileMap.put("billPkId", String.valueOf(pkid));
        uploadFileMap.put("lastModified", System.currentTimeMillis());
        // The uid is made unique with a global long id and is logged so that an upload can be
        // traced.
        uploadFileMap.put("uid", "rc-upload-" + DB.genGlobalLongId());
        logger.info("传输包上传文件服务器uid："+ uploadFileMap.get("uid"));
        uploadFileMap.put("attachKey", attachKey);
        uploadFileMap.put("client", "web");
        uploadFileMap.put("name", fileName);
        uploadFileMap.put("url", uploadPath);
        uploadFileMap.put("size", size);
        uploadFileMap.put("type", type);
        // The status is always "success", because this map is only built after fs.upload has
        // returned.
        uploadFileMap.put("status", "success");
        return uploadFileMap;
    }

    public static List<DynamicObject> uploadFileToAttachmentField(String formId,Object pkid,
                                                                  String attachKey,
                                                                  String fileExportPath,
                                                                  String uploadPath,
                                                                  String fileName) {
        // The upload happens before the save, so if saveAttachments fails, the file is already on
        // the file service.
        List<Map<String, Object>> attachments = uploadFile(formId, pkid, attachKey, fileExportPath, uploadPath, fileName);
        return AttachmentFieldServiceHelper.saveAttachments(formId, "", attachments);
    }

    /**
     * 上传传输包
     */
    public static List<DynamicObject> uploadDataPacket(Object pkid, String localTempPath, String fileFullPath,
                                                       String uploadPath, String fileName) {
        // Stores the packet under the "subdatapacketfile" attachment key of the "ricc_datapacket"
        // form.
        List<DynamicObject> list = uploadFileToAttachmentField("ricc_datapacket", pkid,"subdatapacketfile", fileFullPath, uploadPath, fileName);
        // The file-to-bill mapping is written only when the save returned rows, and only for the
        // first row's URL.
        if (CollectionUtils.isNotEmpty(list)) {
            // 记录到文件映射表,记录单据对应的文件信息
            BillFileMappingWriter.syncWriteFileBillMapping(list.get(0).getString("url"));
        }
        // 上传完成之后删除本地文件
        String fileDir = fileFullPath.substring(0, fileFullPath.lastIndexOf(File.separator));
        // fileDir is the parent directory of fileFullPath. With fileFullPath "/tmp/t/sub/p.zip"
        // and localTempPath "/tmp/t", "/tmp/t/sub" is deleted first and then "/tmp/t". If the
        // upload throws, none of this runs and the local files stay.
        if (!fileDir.equals(localTempPath)) {
            AppUtils.deleteKd(FileUtils.createFile(fileDir));
        }
        AppUtils.deleteKd(FileUtils.createFile(localTempPath));
        return list;
    }


    /**
     * 列表选中项数据 转换成String数组
     *
     * @return 包含 ids 与 selectedInfo 的 map
     */
    public static Map<String, Object> getStrArrByRowCollection(ListSelectedRowCollection selectRow, String entityname) {
        // The ids array and the text run in the same order as the selection. The header is the
        // selected-title template filled with entityname twice, and each row line is the 1-based
        // index, number and name separated by tabs.
        Map<String, Object> resMap = new HashMap<>(2);
        String[] ids = new String[selectRow.size()];
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format(CommonConstant.getSelectedTitle(), entityname, entityname));
        for (int i = 0; i < selectRow.size(); i++) {
            ids[i] = String.valueOf(selectRow.get(i).getPrimaryKeyValue());
            stringBuilder.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", (i + 1),
                    selectRow.get(i).getNumber(), selectRow.get(i).getName()));
        }
        resMap.put("ids", ids);
        resMap.put("selectedInfo", stringBuilder.toString());
        return resMap;
    }

    /**
     *  列表选中项数据 转换成long数组
     *
     * @return 包含 ids 与 selectedInfo 的 map
     */
    public static Map<String, Object> getLongArrByRowCollection(ListSelectedRowCollection selectRow, String entityname) {
        // Same as getStrArrByRowCollection, except that each primary key is parsed to long, so a
        // non-numeric key throws NumberFormatException.
        Map<String, Object> resMap = new HashMap<>(2);
        long[] ids = new long[selectRow.size()];
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format(CommonConstant.getSelectedTitle(), entityname, entityname));
        for (int i = 0; i < selectRow.size(); i++) {
            ids[i] = Long.parseLong(selectRow.get(i).getPrimaryKeyValue().toString());
            stringBuilder.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", (i + 1),
                    selectRow.get(i).getNumber(), selectRow.get(i).getName()));
        }
        resMap.put("ids", ids);
        resMap.put("selectedInfo", stringBuilder.toString());
        return resMap;
    }

    /**
     * DynamicObjectCollection  转 map
     * @param key key
     * @param dynamicObjectCollection DynamicObjectCollection
     */
    public static Map<String, DynamicObject> dynamicObjectCollectionToMap(String key, DynamicObjectCollection dynamicObjectCollection) {
        // Keys are read with getString, so rows that share a key value keep only the last one.
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject dy : dynamicObjectCollection) {
            map.put(dy.getString(key), dy);
        }
        return map;
    }

    /**
     * 创建 DynamicObjectCollection
     *
     * @param dynamicObjectType DynamicObjectType
     * @param fbasedataId 基础资料id
     * @return  MulBasedataDynamicObjectCollection
     */
    public static MulBasedataDynamicObjectCollection createAttachmentField(DynamicObjectType dynamicObjectType, long fbasedataId){
        // Builds one row whose FPKID is newly generated and whose fbasedataid and fbasedataid_id
        // both hold the given id.
        MulBasedataDynamicObjectCollection fileList = new MulBasedataDynamicObjectCollection();
        DynamicObject dyFile = new DynamicObject(dynamicObjectType);
        dyFile.set("FPKID", ID.genLongId());
        dyFile.set("fbasedataid", fbasedataId);
        dyFile.set("fbasedataid_id", fbasedataId);
        fileList.add(dyFile);
        return fileList;
    }

    /**
     * 替换文件url中不需要显示的信息
     */
    public static String checkUrl(String url){
        if(!kd.bos.dataentity.utils.StringUtils.isEmpty(url) && url.contains("path=")
        ){
            url = url.split("path=")[1];
        }
        return url;
    }

    /**
     * 将异常信息获取出来，保存到日志中分析
     * @param exception 异常对象
     * @return 异常栈集合组成的字符串
     */
    public static String getExceptionDetailInfo(Throwable exception) {
        // A null argument returns a fixed marker string instead of throwing.
        if (exception == null) {
            return "exception is null";
        }

        String retMsg;
        // The catch is needed because StringWriter.close declares IOException. In that case the
        // returned text is the formatted failure message rather than a stack trace.
        try (StringWriter sw = new StringWriter();
             PrintWriter pw = new PrintWriter(sw)) {
            exception.printStackTrace(pw);
            pw.flush();
            sw.flush();
            retMsg = sw.toString();
        } catch (IOException e) {
            String msgTpl = ResManager.loadKDString("exception 解析失败！%s", "CommonUtil_21", "sys-ricc-common");
            retMsg = String.format(msgTpl,e.getMessage());
        }
        return retMsg;
    }

    /**
     * 是否显示堆栈信息，由系统属性或系统参数控制
     */
    public static boolean isShowStackTrace() {
        // Only the exact system property value "true" enables the trace. Any other value falls
        // back to the cached public parameter "showstacktrace", and with neither present the
        // result is false.
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if ("true".equals(showStackTrace)) {
            return true;
        }
        Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
        if(cache != null && cache.size() >0 ){
            Object isShowStackTrace = cache.get("showstacktrace");
            if(isShowStackTrace != null){
                return (Boolean)isShowStackTrace;
            }
        }
        return false;
    }

    /**
     * 将异常信息包装到 ValidationErrorInfo 中
     *
     * @param obj 对象
     * @param exp 异常信息
     */
    public static ValidationErrorInfo buildOpErrMessage(DynamicObject obj, KDBizException exp) {
        // A null obj gives a null primary key. The data and row indexes are always 0, and the
        // error code comes from the exception's error code object.
        Object pkId = null;
        if (!Objects.isNull(obj)) {
            pkId = obj.getPkValue();
        }
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();

        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, exp.getErrorCode().getCode(),
                ResManager.loadKDString("Ricc操作错误提示","CommonUtil_28", "sys-ricc-common"), msg, errorLevel);
    }

    /**
     * 获取当前租户的系统属性
     */
    public static String getTenantProperty(String key){
        // Looks the key up for the tenant of the current request context.
        String tenantId = RequestContext.get().getTenantId();
        return SystemPropertyUtils.getProptyByTenant(key, tenantId);
    }


    /**
     * 是否是生产环境
     * @return 是否是生产环境
     */
    public static boolean isProductionEnvironment() {
        // Production means the configured environment role equals PRD's code "1"; a null role
        // compares unequal.
        String envRole = SysParaUtil.getenvRole();
        return kd.bos.dataentity.utils.StringUtils.equals(envRole, EnvRoleEnum.PRD.getVal());
    }



    /**
     * 生产环境下仅管理员可批量打包
     * @return 是否允许批量打包
     */
    public static boolean whetherBatchPack() {
        // Outside production this always returns true. In production it returns true only for an
        // admin user.
        boolean result = true;
        if(isProductionEnvironment()) {
            boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            if(!isAdmin) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 根据表单编码获取实体类型
     * @return 实体类型
     */
    public static MainEntityType getEntityTypeByFormId(String formId) {
        MainEntityType entityType = null;
        // A failure in getFormConfig is not caught and propagates. Only a failure in the entity
        // lookup is logged, and in that case null is returned.
        String realEntityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        try {
            entityType = EntityMetadataCache.getDataEntityType(realEntityId);
        } catch (Exception e) {
            logger.error(String.format("查询不到表单%s对应的实体",formId), e);
        }
        return entityType;
    }

    /**
     * 获取当前用户有权限的数据中心过滤条件
     * @return 过滤条件
     */
    public static QFilter getDataCenterFilter() {
        // The result is an "in" filter over the data-center ids from getAuthorizedUserIdList,
        // which can be an empty list when nothing is authorized.
        long curUserId = UserServiceHelper.getCurrentUserId();
        List<Long> idList = getAuthorizedUserIdList(curUserId);
        return new QFilter("id", "in", idList);
    }

    /**
     * 获取当前用户有权限查看的数据中心
     * @param userId - 用户编号
     * @return 数据中心id集合
     */
    public static List<Long> getAuthorizedUserIdList(long userId) {
        // Despite its name, the method returns data-center ids. Only enabled data centers are
        // loaded. Uncontrolled ones are open to every user, and controlled ones only to users
        // listed in authorizeduser.
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObject[] allCenterData = BusinessDataServiceHelper.load(
                "ricc_destaccount", "id, number,name,controlled,authorizeduser,isdefault",
                qFilter.toArray());
        List<Long> idList = new ArrayList<>(10);
        for (DynamicObject oneCenterData : allCenterData) {
            boolean isControlled = oneCenterData.getBoolean("controlled");
            long pkId = oneCenterData.getLong("id");
            if (!isControlled){
                idList.add(pkId);
            } else {
                DynamicObjectCollection controlledUsers = oneCenterData.getDynamicObjectCollection("authorizeduser");
                if (Objects.nonNull(controlledUsers)) {
                    // The ids are boxed Longs, and contains boxes userId, so the check compares
                    // values, not references.
                    List<Long> userIds = controlledUsers.stream()
                            .map(l -> l.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    if (userIds.contains(userId)) {
                        idList.add(pkId);
                    }
                }

            }
        }
        return idList;
    }

    /**
     * 失败返回对象
     * @param msg 失败信息
     * @return 失败结果
     */
    public static JSONObject fail(String msg) {
        // Produces {"success": false, "errMessage": msg}; msg is stored as given, even when null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", Boolean.FALSE);
        jsonObject.put("errMessage", msg);
        return jsonObject;
    }
}
