/*
 * Exports the bill parameter settings of the selected forms to one JSON file and imports such a
 * file back into the system. On export, each selected row's primary key is taken as a form id, and
 * that form's parameter object is serialized into an entry that holds the form id and the
 * serialized data; the whole list is written to a timestamped file under the local path. On
 * import, the file is read from the attachment file service and the current user's permissions are
 * checked. Each entry is then validated by isRightParam and saved with ParameterWriter, and the
 * success and failure counts are reported. Both directions share the FORM_ID key and the "data"
 * key, so the entry layout must stay the same on both sides.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterUtils;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>
 * 类名称：bos_billparamset 单据参数 <br>
 * 类描述：单据参数导入导出实现类<br>
 */
public class BillParameterImpl implements ISubDataPacket {

	private static final Log logger = LogFactory.getLog(BillParameterImpl.class);
	/**
	 * Map key that holds the form id in every exported entry and is read back under the same name
	 * on import; changing it would make files written with the old key fail validation as having a
	 * blank form id.
	 */
	private static final String FORM_ID = "formId";

	@Override
	public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
		SdpOutputParams sdpOutputParams = new SdpOutputParams();
		ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
		AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
		// Total and running count drive the progress feedback after each row; for example, with
		// four selected rows, feedback is sent with complete values 1, 2, 3 and 4 out of 4.
		int total = selectRows.size();
		int complete = 0;
		List<Map<String, String>> parameterList = new ArrayList<>();
		for (ListSelectedRow selectRow : selectRows) {
			String formId = (String) selectRow.getPrimaryKeyValue();
			DynamicObject billParameter = ParameterReader.getBillParameter(formId);
			// Serializing non-database properties and default values means the data string carries
			// every property value, not only those stored or changed, so import has the full
			// setting set to write back.
			DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(billParameter.getDynamicObjectType());
			binder.setOnlyDbProperty(false);
			binder.setSerializeDefaultValue(true);
			DcJsonSerializer jSer = new DcJsonSerializer(binder);
			String billParameterJsonString = jSer.serializeToString(billParameter, null);

			// Capacity 2 because each entry holds exactly the form id and the data keys.
			Map<String, String> billDataMap = new HashMap<>(2);
			billDataMap.put(FORM_ID, formId);
			billDataMap.put("data", billParameterJsonString);
			parameterList.add(billDataMap);
			complete++;
			// 反馈处理进度
			ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, complete);
		}
		// The whole list becomes one JSON array string in memory before anything is written.
		String parameterListStr = JSON.toJSONString(parameterList);
		// 导出文件
		String filename = System.currentTimeMillis() + ".json";
		String fullFilePath = sdpInputParams.getLocalPath() + File.separator + filename;
		logger.info("单据参数导出数据,本地文件地址：" + fullFilePath);
		// If the write fails, the method returns with success false, and neither the export path
		// nor the selected info is set.
		try {
			logger.info("单据参数导出数据,写入文件大小：" + parameterList.size());
			FileUtils.writeStr2File(fullFilePath, parameterListStr);
		} catch (Exception e) {
			logger.error("BillParameterImpl.exportPacket 单据参数写入文件出错。", e);
			sdpOutputParams.setSuccess(false);
			sdpOutputParams.append(String.format(ResManager.loadKDString("单据参数写入文件出错 %1$s",
					"BillParameterImpl_0", "sys-ricc-business", new Object[0]), e.getMessage()), e);
			return sdpOutputParams;
		}
		// Path and success are set only after the file was written without an exception.
		sdpOutputParams.setExportFilePath(fullFilePath);
		sdpOutputParams.setSuccess(true);
		// 生成子数据包导出信息
		String subData = writeSelectedInfo(selectRows);
		sdpOutputParams.setSelectedInfo(subData);
		return sdpOutputParams;
	}

	@Override
	public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
		// 附件信息
		Map<String, Object> param = sdpInputParams.getParam();
		// The guide object's name is used both as the entity name in permission checks and in the
		// read-error message.
		String fileUrl = (String) param.get("fileUrl");
		DynamicObject guide = (DynamicObject) param.get("guideInfo");
		String entityName = guide.getString("name");
		SdpOutputParams sdpOutputParams = new SdpOutputParams();
		// 读取文件数据
		List<Map<String, String>> parameterList;
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		// try-with-resources closes the attachment stream; the file is read fully into a string
		// and parsed as a list of string-to-string maps, the shape that exportPacket writes.
		try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
			String resStr = FileUtils.inputStreamToString(inputStream);
			parameterList = JSON.parseObject(resStr, new TypeReference<List<Map<String, String>>>() {
			});

		} catch (IOException e) {
			logger.error("导入单据参数读取文件数据异常", e);
			sdpOutputParams.setSuccess(false);
			sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), entityName), e);
			return sdpOutputParams;
		}

		// 权限判断
		boolean hashPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(),
				"cts", "bos_billparamset",
				entityName, sdpOutputParams, "47150e89000000ac", "4715a0df000000ac");
		// The permission check runs after the file is read but before anything is saved, so a user
		// without permission changes no parameters.
		if (!hashPermissions) {
			sdpOutputParams.setSuccess(false);
			return sdpOutputParams;
		}

		// Entries rejected by validation still count in total, so they lower the success ratio in
		// the same way as failed saves.
		int successCount = 0;
		int total = parameterList.size();
		for (Map<String, String> parameterMap : parameterList) {
			// 数据校验
			if (!isRightParam(parameterMap, sdpOutputParams)) {
				continue;
			}
			String formId = parameterMap.get(FORM_ID);
			String data = parameterMap.get("data");
			// Save errors are caught per entry, so one bad form does not stop the remaining
			// entries from being saved.
			try {
				ParameterWriter.saveBillParameter(formId, data);
				successCount++;
			} catch (Exception e) {
				String errTpl = ResManager.loadKDString("保存表单id为%1$s的数据发生错误 %2$s",
						"BillParameterImpl_9", "sys-ricc-business", new Object[0]);
				sdpOutputParams.append(String.format(errTpl, formId, e.getMessage()), e);
			}
		}


		// 获取结果
		if (successCount == total) {
			sdpOutputParams.setSuccess(true);
		} else if (successCount > 0) {
			sdpOutputParams.getError().insert(0,
					String.format(ResManager.loadKDString("存在导入不成功的单据参数，总数：%1$s,成功数：%2$s %n",
							"BillParameterImpl_1", "sys-ricc-business", new Object[0]), total, successCount));
			sdpOutputParams.setSuccess(false);
		} else {
			sdpOutputParams.getError().insert(0,
					String.format(ResManager.loadKDString("单据参数导入全部不成功，总数：%s %n",
							"BillParameterImpl_2", "sys-ricc-business", new Object[0]), total));
			sdpOutputParams.setSuccess(false);
		}
		// Counts are passed back for the caller; with 5 entries and 3 saved this gives
		// successCount 3 and failedCount 2.
		Map<String, Object> params = new HashMap<>(2);
		params.put("successCount", successCount);
		params.put("failedCount", total - successCount);
		sdpOutputParams.setParam(params);
		return sdpOutputParams;
	}

	/**
	 * 生成数据包UI选择信息
	 *
	 * @param selectRows 导出的数据选择信息
	 * @return 导出信息字符串
	 */
	private String writeSelectedInfo(ListSelectedRowCollection selectRows) {
		StringBuilder selectedInfo = new StringBuilder();
		selectedInfo.append(ResManager.loadKDString("序号\t单据参数表单\t单据参数名称%s",
				"BillParameterImpl_3", "sys-ricc-business", new Object[]{System.lineSeparator()}));
		int num = 1;
		for (ListSelectedRow selectRow : selectRows) {
			selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n",
					num, selectRow.getPrimaryKeyValue(), selectRow.getName()));
			num++;
		}
		return selectedInfo.toString();
	}

	/**
	 * 是否为合法的参数数据
	 *
	 * @param parameterMap     导入的数据参数
	 * @param sdpOutputParams 输出提示封装
	 * @return true：合法的参数数据
	 */
	private boolean isRightParam(Map<String, String> parameterMap, SdpOutputParams sdpOutputParams) {
		String formId = parameterMap.get(FORM_ID);
		if (StringUtils.isBlank(formId)) {
			String errTpl = ResManager.loadKDString("无法获取单据参数表单信息，表单id为空。",
					"BillParameterImpl_4", "sys-ricc-business", new Object[0]);
			sdpOutputParams.append(errTpl);
			return false;
		}
		// 元数据和单据参数配置信息
		MainEntityType entityType = null;
		try {
			// Any exception from the metadata lookup is reported as missing form metadata for this
			// form id.
			entityType = EntityMetadataCache.getDataEntityType(formId);
		} catch (Exception e) {
			String errTpl = ResManager.loadKDString("%1$s的表单元数据不存在",
					"BillParameterImpl_8", "sys-ricc-business", new Object[0]);
			sdpOutputParams.append(String.format(errTpl, formId), e);
			return false;
		}
		// The display name is read before the type check, so every later message can show it next
		// to the form id.
		String displayName = entityType.getDisplayName().getLocaleValue();

		if (!(entityType instanceof BillEntityType)) {
			String errTpl = ResManager.loadKDString("%1$s(%2$s)不是单据实体类型",
					"BillParameterImpl_5", "sys-ricc-business", new Object[0]);
			sdpOutputParams.append(String.format(errTpl, displayName, formId));
			return false;
		}
		// Name of the parameter entity configured on this bill; the imported data must carry it as
		// its type tag.
		String billParameter = ((BillEntityType) entityType).getBillParameter();
		if (StringUtils.isBlank(billParameter)) {
			String errTpl = ResManager.loadKDString("%1$s(%2$s)没有配置单据参数",
					"BillParameterImpl_6", "sys-ricc-business", new Object[0]);
			sdpOutputParams.append(String.format(errTpl, displayName, formId));
			return false;
		}

		// 单据参数的data数据校验
		String data = parameterMap.get("data");
		if (StringUtils.isBlank(data)) {
			String errTpl = ResManager.loadKDString("%1$s(%2$s)配置的单据参数数据为空",
					"BillParameterImpl_7", "sys-ricc-business", new Object[0]);
			sdpOutputParams.append(String.format(errTpl, displayName, formId));
			return false;
		}

		// A lightweight parse into a map that only checks the "_Type_" tag against the configured
		// parameter entity. This rejects data exported from a different form's parameters before
		// the full deserialization runs; unparseable data that yields null is rejected here too.
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
		if (map == null || !StringUtils.equals((String) map.get("_Type_"), billParameter)) {
			String errTpl = ResManager.loadKDString("%1$s(%2$s)单据参数数据解析异常，数据记录的类型和当前表单不匹配，请确认数据是否正确",
					"BillParameterImpl_10", "sys-ricc-business", new Object[0]);
			sdpOutputParams.append(String.format(errTpl, displayName, formId));
			return false;
		}
		// 尝试解析序列化数据
		try {
			// The deserialized result is discarded; this call only proves the data can be turned
			// into the parameter entity before saveBillParameter is attempted.
			ParameterUtils.serializeToDataEntity(data, billParameter);
		} catch (Exception e) {
			logger.error("单据参数data数据解析异常", e);
			String errTpl = ResManager.loadKDString("%1$s(%2$s)单据参数数据解析异常，请确认数据是否正确 %3$s",
					"BillParameterImpl_11", "sys-ricc-business", new Object[0]);
			sdpOutputParams.append(String.format(errTpl, displayName, formId, e.getMessage()), e);
			return false;
		}
		return true;
	}
}
