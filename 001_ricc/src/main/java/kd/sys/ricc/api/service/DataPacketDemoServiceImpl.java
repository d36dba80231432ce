/*
 * Serves demo entry points that move data packets between environments, plus a compare call that
 * is delegated. exportPacket writes a JSON packet for the selected rows through JsonDataPacketImpl
 * into a fresh temp directory. It then returns either a temp-file URL or the file's bytes,
 * depending on file_transfer_type, along with a file name and the base data the target must import
 * first. importPacket reverses this by obtaining a stream from a temp URL or a byte array and
 * unpacking zip entries when the name says so. Every JSON part goes through importFile into one
 * shared SdpOutputParams, whose accumulated error text decides the result code. parseStreamData
 * turns an xlsx file into row maps for a configuration item.
 */
package kd.sys.ricc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sys.ricc.api.IDataPacketDemoService;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.impt.ExcelResolveHelper;
import kd.sys.ricc.common.enums.FileTransferType;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 数据传输包DEMO
 */
public class DataPacketDemoServiceImpl implements IDataPacketDemoService{

    /**
     * Records IO, JSON and import exceptions before they are turned into msg and dev_msg response
     * fields.
     */
    private static final Log logger = LogFactory.getLog(DataPacketDemoServiceImpl.class );

    /**
     * 导出单据
     */
    @Override
    public Map<String, Object> exportPacket(Map<String, Object> map){
        // The entity number is also copied under "entitynumber" because the whole map is later
        // handed to the export as its parameters.
        String entityNumber = (String)map.get("entity_number");
        String fileTransferType = (String)map.get("file_transfer_type");

        //补充entitynumber
        map.put("entitynumber", entityNumber);

        // The caller must put a List of ListSelectedRow under listSelectedRowList; the cast is
        // unchecked.
        List<ListSelectedRow> listSelectedRowList = (List<ListSelectedRow>)map.get("listSelectedRowList");
        JsonDataPacketImpl jsonDataPacketImpl = new JsonDataPacketImpl();
        SdpInputParams sdpInputParams = new SdpInputParams();
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        listSelectedRows.addAll(listSelectedRowList);
        // A new local directory is created before export so the packet file has somewhere to be
        // written.
        String localPath = FileUtils.generateLocalPath();//临时目录
        FileUtils.checkAndCreateDir(localPath);

        // The guide is loaded by a fixed id and placed in the same parameter map, so the export
        // sees it next to entitynumber.
        DynamicObject guide = ConfigItemHelper.queryGuideById(2148750605689118720L,"1");
        map.put("guideId",guide);
        sdpInputParams.setSelectRows(listSelectedRows);
        sdpInputParams.setLocalPath(localPath);
        // The caller's map itself becomes the export parameters, carrying the keys added above.
        sdpInputParams.setParam(map);

        //生成json文件并放到指定位置
        SdpOutputParams sdpOutputParams = jsonDataPacketImpl.exportPacket(sdpInputParams);

        Map<String,Object> returnMap = new HashMap<>();
        // On export failure only msg and dev_msg are returned: no code, file_name or relybd_list.
        if (!sdpOutputParams.isSuccess()){
            returnMap.put("msg",sdpOutputParams.getErrorStr());
            returnMap.put("dev_msg",sdpOutputParams.getDevErrorStr());
            return returnMap;
        }
        String filePath = sdpOutputParams.getExportFilePath();
        //如果传输的是临时文件
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)){
            // The local packet file is published as a temp-file URL; the second argument is passed
            // as 0 unchanged.
            String tempUrl = FileUtils.getTempUrlFormLocalFile(filePath, 0);
            returnMap.put("code",0);
            returnMap.put("msg",ResManager.loadKDString("导出成功","DataPacketDemoServiceImpl_0","sys-ricc-platform"));
            returnMap.put("export_url",tempUrl);

            //多附件接口
            List<Map<String ,Object>> multdataList = new ArrayList<>();
            Map<String,Object> dataMap = new HashMap<>(2);
            dataMap.put("entity_number",entityNumber);//实体类型
            dataMap.put("export_url", tempUrl);//单据的文件地址

            //选中单据信息（测试数据）
            List<Map<String ,Object>> selectedInfo = new ArrayList<>();
            Map<String,Object> selectedMap = new HashMap<>(2);
            selectedMap.put("id",1708617659693710336L);
            selectedMap.put("number","ricc_unittest_byte_add");
            selectedMap.put("name",ResManager.loadKDString("ricc微服务添加到传输包测试数据。","DataPacketDemoServiceImpl_5","sys-ricc-platform"));

            Map<String,Object> selectedMap1 = new HashMap<>(2);
            selectedMap1.put("id",1708618611507116032L);
            selectedMap1.put("number","riccunittest_tempfile_add");
            selectedMap1.put("name",ResManager.loadKDString("ricc微服务临时文件添加到传输包测试数据。","DataPacketDemoServiceImpl_6","sys-ricc-platform"));
            selectedInfo.add(selectedMap);
            selectedInfo.add(selectedMap1);

            dataMap.put("selected_info",selectedInfo);
            multdataList.add(dataMap);
            returnMap.put("multidata_list",multdataList);
        }else {
            //否则把文件内容转成字节传输
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                 FileInputStream fileInputStream = new FileInputStream(filePath)){
                FileUtils.inputStreamToOutputStream(fileInputStream,byteArrayOutputStream);
                returnMap.put("code",0);
                returnMap.put("msg",ResManager.loadKDString("导出成功","DataPacketDemoServiceImpl_0","sys-ricc-platform"));
                returnMap.put("byte_arr",byteArrayOutputStream.toByteArray());
            } catch (IOException e) {
                logger.error(e);
                returnMap.put("code",1);
                returnMap.put("msg", String.format(ResManager.loadKDString("导出失败，%s","DataPacketDemoServiceImpl_1","sys-ricc-platform"),e.getMessage()));
                returnMap.put("dev_msg", CommonUtil.getExceptionDetailInfo(e));
            }
        }

        //文件名
        returnMap.put("file_name",System.currentTimeMillis()+"_micro.json");

        //目标环境缺少的基础资料，在导入前需要把相关基础资料的ID传过去并导入
        List<Map<String ,Object>> relybdList = new ArrayList<>(2);
        Map<String,Object> relybdMap = new HashMap<>(2);
        relybdMap.put("entity_number","bos_adminorg");
        List<Object> dataList = new ArrayList<>(8);
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();//组织基础资料
        dataList.add(rootOrgId);
        relybdMap.put("id_list",dataList);
        relybdList.add(relybdMap);
        returnMap.put("relybd_list",relybdList);

        return returnMap;
    }

    /**
     * 导入单据
     */
    @Override
    public Map<String,Object> importPacket(Map<String, Object> map){
        // Input keys are file_transfer_type, import_url or byte_arr, and file_name. The map key
        // must match the value used at export.
        String fileTransferType = (String)map.get("file_transfer_type");
        SdpInputParams sdpInputParams = new SdpInputParams();

        Map<String,Object> resmap = new HashMap<>(1);
        String fileUrl = (String)map.get("import_url");
        String fileName = (String)map.get("file_name");
        sdpInputParams.setParam(resmap);
        JsonDataPacketImpl jsonDataPacketImpl = new JsonDataPacketImpl();
        // One SdpOutputParams collects errors from every imported file or zip entry, and its error
        // text later decides success.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();

        Map<String ,Object> returnMap = new HashMap<>();
        InputStream in = null;
        try{
            if (FileTransferType.TempFile.getValue().equals(fileTransferType)){
                TempFileCacheDownloadable.Content cacheContentFromTempUrl = FileUtils.getCacheContentFromTempUrl(fileUrl);
                in = cacheContentFromTempUrl.getInputStream();
            }else{
                // byte_arr must hold a byte array. A missing value makes the stream constructor
                // throw, and the catch below reports that as code 1.
                byte[] bytes = (byte[])map.get("byte_arr");
                in = new ByteArrayInputStream(bytes);
            }

            // A name ending in "zip", such as "p.zip", is read as an archive; any other name is
            // read as one JSON document. A null name throws and is reported as code 1.
            if (fileName.endsWith("zip")){
                try (ZipInputStream zipInputStream = new ZipInputStream(in)){
                    ZipEntry entry;
                    // Each getNextEntry positions the stream at that entry's data, so importFile
                    // reads only the current entry.
                    while ((entry = zipInputStream.getNextEntry()) != null) {
                        importFile(zipInputStream,jsonDataPacketImpl,sdpOutputParams);
                    }
                }
            }else{
                try (InputStream file = in){
                    importFile(file,jsonDataPacketImpl,sdpOutputParams);
                }
            }

            // Success means no error text was appended; for example an empty error gives code 0
            // and any text gives code 1.
            boolean success = sdpOutputParams.getError().length() <= 0;
            sdpOutputParams.setSuccess(success);
            returnMap.put("msg",sdpOutputParams.getError());
            returnMap.put("dev_msg",sdpOutputParams.getDevError());
            returnMap.put("code",sdpOutputParams.getError().length() <= 0 ? 0 : 1);
        }catch (Exception e){
            logger.error(e);
            returnMap.put("msg",e.getMessage());
            returnMap.put("dev_msg",CommonUtil.getExceptionDetailInfo(e));
            returnMap.put("code",1);
            return returnMap;
        }

        // This branch runs when errors were collected, replacing msg and dev_msg with the
        // getErrorStr and getDevErrorStr forms.
        if (!sdpOutputParams.isSuccess()){
            returnMap.put("msg",sdpOutputParams.getErrorStr());
            returnMap.put("dev_msg",sdpOutputParams.getDevErrorStr());
            returnMap.put("code",1);
            return returnMap;
        }
        return returnMap;
    }

    /**
     * 读取一个json子包并按其实体类型保存数据，错误信息写入sdpOutputParams
     * @param in 输入流
     */
    private void importFile(InputStream in, JsonDataPacketImpl jsonDataPacketImpl, SdpOutputParams sdpOutputParams) {
        JSONObject dataMap = null;
        try {
            // The whole stream is read into one string before parsing.
            String resStr = FileUtils.inputStreamToString(in);
            dataMap = JSON.parseObject(resStr);
        } catch (JSONException e) {
            logger.error(e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("子包数据转换json失败，原因：%s","DataPacketDemoServiceImpl_2","sys-ricc-platform"),e.getMessage()),CommonUtil.getExceptionDetailInfo(e));
            return;
        }
        // A null parse result is recorded as an error, and that part is skipped.
        if (dataMap==null){
            sdpOutputParams.append(ResManager.loadKDString("获取文件数据失败。","DataPacketDemoServiceImpl_3","sys-ricc-platform"));
            return;
        }

        //反序列化数据和实体类型，执行保存操作并返回错误信息
        Set<String> idSet = dataMap.keySet();

        String entityType = null;
        // A part without a non-null entityType is rejected, because the save cannot be targeted
        // without it.
        if (dataMap.containsKey("entityType") && dataMap.get("entityType")!= null){
            entityType = String.valueOf(dataMap.remove("entityType"));
        }else {
            sdpOutputParams.append(ResManager.loadKDString("没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏。","DataPacketDemoServiceImpl_4","sys-ricc-platform"));
            return;
        }

        // Records are matched on the id field and written through the save operation.
        String keyFields = "id";
        jsonDataPacketImpl.synOnBatchResumeMode(sdpOutputParams, dataMap, entityType, idSet, keyFields, JsonDataPacketImpl.BatchSaveType.SAVE_OPERATE);
    }


    /**
     * 解析excel数据
     * 返回 success、errMessage，成功时 data 中含 keyFields、selectCount、selectDatas
     * @param params fileUrl:文件地址   itemId:配置项ID
     */
    @Override
    public Map<String, Object> parseStreamData(Map<String, Object> params){
        logger.info("fileUrl:{}", params.get("fileUrl"));
        logger.info("itemId:{}", params.get("itemId"));

        Map<String, Object> resultMap = new HashMap<>(4);
        // Both fileUrl and itemId must be present and non-blank; each check returns its own
        // message without attempting to parse.
        if (!params.containsKey("fileUrl") || StringUtils.isBlank(params.get("fileUrl"))) {
            resultMap.put("success", false);
            resultMap.put("errMessage", ResManager.loadKDString("fileUrl为空", "ExcelDataPacketImpl_15", "sys-ricc-platform"));
            return resultMap;
        }
        if (!params.containsKey("itemId") || StringUtils.isBlank(params.get("itemId"))) {
            resultMap.put("success", false);
            resultMap.put("errMessage", ResManager.loadKDString("itemId为空", "ExcelDataPacketImpl_16", "sys-ricc-platform"));
            return resultMap;
        }
            
        String filePath = (String) params.get("fileUrl");
        // itemId must already be a Long. Any other type throws here, outside the try, and reaches
        // the caller.
        Long configItemId = (Long) params.get("itemId");
        try {
            // Any failure in resolving rows or building key fields returns success false with the
            // exception message.
            List<Map<String, Object>> data = ExcelResolveHelper.resolveXlsxFile(filePath, configItemId);
            Map<String, Object> dataMap = new HashMap<>(4);
            String keyFields = ConfigItemHelper.buildKeyFields(configItemId);
            dataMap.put("selectCount", data.size());
            dataMap.put("selectDatas", data);
            dataMap.put("keyFields", keyFields);
            resultMap.put("data", dataMap);
            resultMap.put("success", true);
        } catch (Exception e) {
            resultMap.put("success", false);
            resultMap.put("errMessage", e.getMessage());
        }

        return resultMap;
    }

    /**
     * Comparison is delegated entirely to DataCompareHelper.generalCompareDataImpl with the
     * caller's parameters unchanged.
     */
    @Override
    public Map<String, Object> compareData(Map<String, Object> params){
        return DataCompareHelper.generalCompareDataImpl(params);
    }
}
