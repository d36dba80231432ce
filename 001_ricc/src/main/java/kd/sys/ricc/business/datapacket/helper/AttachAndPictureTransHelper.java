/*
 * Moves the file content of attachment fields, picture fields and attachment panels between
 * business records and a data packet. On export, getAllAttContentMap walks each record and its
 * nested entry rows. It downloads attachment files into a local folder as "<id>_<name>",
 * base64-encodes pictures inline, and returns entityType, allPictureMap and attContent keyed by
 * primary key. On import, uploadAttachTemp must run first for each packaged file, filling the
 * shared "attTemUrl" map in SdpOutputParams. importAttContent then parses the JSON, reloads the
 * records, uploads files from the temp cache, rewrites picture paths and saves. getAttApKeys
 * splits "#"-prefixed panel keys out of a key list before export.
 */
package kd.sys.ricc.business.datapacket.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 附件、图片导入导出辅助类
 */
public class AttachAndPictureTransHelper {

	/**
	 * 获取附件大字段、图片、单据附件的内容
	 *
	 * @param dynamicObjects 单据数据
	 * @param attFieldKeys   附件大字段、图片
	 * @param attApKeys      单据附件
	 * @param entityNumber   实体标识
	 * @param localAttachPath 本地附件路径
	 * @return Map<String, Object> 附件、图片内容
	 */
	public static Map<String, Object> getAllAttContentMap(DynamicObject[] dynamicObjects, List<String> attFieldKeys,
			List<String> attApKeys, String entityNumber, String localAttachPath) {
		// An input with no field keys and no panel keys returns this map empty. It also stays
		// empty when nothing was found, because the three result keys are added only at the end,
		// once some content exists.
		Map<String, Object> result = new HashMap<>(16);
		if (attFieldKeys.isEmpty() && attApKeys.isEmpty()) {
			return result;
		}
		Map<String, Object> allPictureMap = new HashMap<>(4);
		Map<String, Object> allAttContentMap = new HashMap<>(16);
		for (DynamicObject oneData : dynamicObjects) {
			Map<String, Object> attContentMap = new HashMap<>(16);
			Map<String, Object> pictureMap = new HashMap<>(16);
			Object pkValue = oneData.getPkValue();
			// Only top-level properties are scanned here. Entry properties recurse through
			// getEntryAttFieldContent, which writes into the same attFieldContentMap and
			// pictureMap, so nested values end up flattened under their own field names.
			if (!attFieldKeys.isEmpty()) {
				Map<String, Object> attFieldContentMap = new HashMap<>(16);
				DataEntityPropertyCollection properties = oneData.getDataEntityType().getProperties();
				for (IDataEntityProperty property : properties) {
					String propertyName = property.getName();
					if (attFieldKeys.contains(propertyName) && property instanceof AttachmentProp) {
						// 附件类型
						List<Map<String, Object>> attachValues = getAttFieldContent(oneData, propertyName, localAttachPath);
						attFieldContentMap.put(propertyName, attachValues);
					} else if (attFieldKeys.contains(propertyName) && property instanceof PictureProp) {
						// 根据图片url，获取图片字符串
						setPictureMap(oneData, pictureMap, propertyName);
					} else if (property instanceof EntryProp) {
						// 明细大字段
						getEntryAttFieldContent(oneData, propertyName, attFieldKeys, pictureMap, attFieldContentMap, localAttachPath);
					}
				}
				// "attfield" is stored even when no field held a file, so whenever attFieldKeys is
				// non-empty every record gets an attContent entry.
				attContentMap.put("attfield", attFieldContentMap);
			}
			// Pictures go into a separate map keyed by the primary key as text, and a record
			// without any picture is left out.
			if (!pictureMap.isEmpty()) {
				allPictureMap.put(String.valueOf(pkValue), pictureMap);
			}
			if (!attApKeys.isEmpty()) {
				Map<String, Object> attApContentMap = new HashMap<>(16);
				for (String attachApKey : attApKeys) {
					// Panels are fetched one record and one panel key at a time. An empty result
					// means the panel has nothing for this record, and no key is written for it.
					Map<String, List<Map<String, Object>>> attachmentAps = AttachmentServiceHelper.getAttachments(entityNumber,
							new Object[]{pkValue}, attachApKey, false);
					if (attachmentAps.isEmpty()) {
						continue;
					}
					// The helper's result is keyed by the primary key in string form, the same
					// form used for allAttContentMap below.
					List<Map<String, Object>> attachAps = attachmentAps.get(String.valueOf(pkValue));
					List<Map<String, Object>> newAttAps = new ArrayList<>(attachAps.size());
					for (Map<String, Object> attachAp : attachAps) {
						Map<String, Object> newAttAp = new HashMap<>(attachAp.size());
						String name = (String) attachAp.get("name");
						long id = (Long) attachAp.get("attPkId");
						// The local name is "<attPkId>_<name>": id 42 with "a.pdf" gives
						// "42_a.pdf". The same text goes into fileContent, so import can find the
						// file's temp cache URL by it.
						String fileName = id + "_" + name;
						String url = (String) attachAp.get("url");
						downAttachFile(fileName, url, localAttachPath);
						newAttAp.put("name", name);
						newAttAp.put("type", attachAp.get("type"));
						newAttAp.put("size", attachAp.get("size"));
						newAttAp.put("attachKey", attachApKey);
						newAttAp.put("fileContent", fileName);
						newAttAps.add(newAttAp);
					}
					attApContentMap.put(attachApKey, newAttAps);
				}
				attContentMap.put("attap", attApContentMap);
			}
			if (!attContentMap.isEmpty()) {
				allAttContentMap.put(String.valueOf(pkValue), attContentMap);
			}
		}
		// The entity number travels with the content so import can reload the records without
		// other context.
		if (!allPictureMap.isEmpty() || !allAttContentMap.isEmpty()) {
			result.put("entityType", entityNumber);
			result.put("allPictureMap", allPictureMap);
			result.put("attContent", allAttContentMap);
		}
		return result;
	}

	// 明细大字段值
	private static void getEntryAttFieldContent(DynamicObject oneData, String entryKey, List<String> attFieldKeys,
			Map<String, Object> pictureMap, Map<String, Object> attFieldContentMap, String localPath) {
		// Walks every row of the entry. The map key is only the field name, so when several rows
		// hold the same field, the last row visited supplies its list or picture.
		DynamicObjectCollection entrys = oneData.getDynamicObjectCollection(entryKey);
		for (DynamicObject entry : entrys) {
			DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
			for (IDataEntityProperty property : properties) {
				String name = property.getName();
				if (attFieldKeys.contains(name) && property instanceof AttachmentProp) {
					// 附件类型
					List<Map<String, Object>> attachValues = getAttFieldContent(entry, name, localPath);
					attFieldContentMap.put(name, attachValues);

				} else if (attFieldKeys.contains(name) && property instanceof PictureProp) {
					// 根据图片url，获取图片字符串
					setPictureMap(entry, pictureMap, name);

				} else if (property instanceof EntryProp) {
					// A nested entry inside a row recurses with the same maps, so any depth is
					// flattened into one level.
					getEntryAttFieldContent(entry, name, attFieldKeys, pictureMap, attFieldContentMap, localPath);
				}
			}
		}
	}

	// 获取附件大字段值
	private static List<Map<String, Object>> getAttFieldContent(DynamicObject dynamicObject, String attFieldKey,
			String localAttachPath) {
		List<Map<String, Object>> attachValues = new ArrayList<>(16);
		DynamicObjectCollection values = dynamicObject.getDynamicObjectCollection(attFieldKey);
		// An empty field, or one whose rows all have a null fbasedataid reference, yields an empty
		// list, and the caller still stores it under the field name.
		if (values.isEmpty()) {
			return attachValues;
		}
		List<DynamicObject> attachContents = values.stream().filter(value -> value.getDynamicObject("fbasedataid") != null)
				.map(value -> value.getDynamicObject("fbasedataid")).collect(Collectors.toList());
		if (attachContents.size() == 0) {
			return attachValues;
		}
		for (DynamicObject attachContent : attachContents) {
			Map<String, Object> attFieldValMap = new HashMap<>(5);
			String name = attachContent.getString("name");
			String url = attachContent.getString("url");
			String id = attachContent.getString("id");
			// Uses the same "<id>_<name>" naming as panel attachments, here with the attachment
			// record's id.
			String fileName = id + "_" + name;
			downAttachFile(fileName, url, localAttachPath);
			attFieldValMap.put("name", name);
			attFieldValMap.put("type", attachContent.get("type"));
			attFieldValMap.put("size", attachContent.get("size"));
			attFieldValMap.put("attachKey", attFieldKey);
			attFieldValMap.put("fileContent", fileName);
			attachValues.add(attFieldValMap);
		}
		return attachValues;
	}

	// 下载附件至本地指定目录
	private static void downAttachFile(String fileName, String url, String localAttachPath) {
		File attachFile = new File(localAttachPath + File.separator + fileName);
		try {
			// Both paths are resolved to canonical form. A name such as "7_../x", which would land
			// outside localAttachPath, is refused with an IOException before any file is opened.
			File baseDir = new File(localAttachPath + File.separator).getCanonicalFile();
			if (!attachFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
				throw new IOException("Invalid attachment file name: " + fileName);
			}
			// The attachment file service writes the download straight into the local file, and
			// try-with-resources closes the stream even when the download throws.
			try (FileOutputStream fos = new FileOutputStream(attachFile)) {
				String realFileUrl = CommonUtil.checkUrl(url);
				FileServiceFactory.getAttachmentFileService().download(realFileUrl, fos, "imsc-ricc");
			}
		} catch (Exception e) {
			String msg = ResManager.loadKDString("文件[%s]下载失败。", "AttachTransHelper_0", "sys-ricc-platform");
			throw new RiccBizException(String.format(msg, fileName, e.getMessage()), e);
		}
	}

	// 根据图片url，获取base64格式的图片字符串
	private static void setPictureMap(DynamicObject oneData, Map<String, Object> pictureMap, String propertyName) {
		String imageUrl = (String) oneData.get(propertyName);
		// A blank URL leaves no entry for this field in pictureMap.
		if (StringUtils.isBlank(imageUrl)) {
			return;
		}
		FileService fs = FileServiceFactory.getImageFileService();
		String pictureStr = "";
		try (InputStream inputStream = fs.getInputStream(imageUrl);
			 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int bytesRead;
			// Copies the image in 4096-byte chunks until end of stream, then encodes the whole
			// content as one base64 string.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
			pictureStr = Base64.getEncoder().encodeToString(output.toByteArray());
		} catch (Exception e) {
			throw new RiccBizException(
					ResManager.loadKDString("文件[%s]下载失败。", "AttachTransHelper_0", "sys-ricc-platform", propertyName));
		}
		// Reached only on success, and the picture is keyed by field name alone.
		pictureMap.put(propertyName, pictureStr);
	}

	/**
	 * 将导出的附件上传至云空间
	 * @param fileInputStream 包中获取的输入流
	 * @param name 文件名
	 * @param sdpOutputParams 导入导出参数
	 */
	public static void importAttContent(InputStream fileInputStream, String name, SdpOutputParams sdpOutputParams) {
		JSONObject dataJson;
		try {
			// Reads the whole packet file into memory. OrderedField keeps the JSON key order of
			// the file in the parsed object.
			String resStr = FileUtils.inputStreamToString(fileInputStream);
			dataJson = JSON.parseObject(resStr, new TypeReference<JSONObject>() {},
					Feature.OrderedField);
		} catch (Exception e) {
			// A parse failure is recorded in sdpOutputParams and the file is skipped instead of
			// the error being thrown.
			sdpOutputParams.append(String.format(
					ResManager.loadKDString("解析文件%s失败。", "AttachTransHelper_1", "sys-ricc-platform"), name), e);
			return;
		}
		// A missing or null entityType stops this file, since no metadata could be loaded without
		// it.
		if (!dataJson.containsKey("entityType") || dataJson.get("entityType") == null) {
			sdpOutputParams.append(String.format(ResManager.loadKDString("文件%s中没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏。",
					"AttachTransHelper_2", "sys-ricc-platform"), name));
			return;
		}
		// entityType is removed so that only the content maps remain in dataJson.
		String entityNum = String.valueOf(dataJson.remove("entityType"));
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
		JSONObject allPictureMap = dataJson.getJSONObject("allPictureMap");
		JSONObject attContentMap = dataJson.getJSONObject("attContent");
		// Record ids come from the keys of both maps and are parsed with Long.valueOf, so they
		// must be numeric text. The set merges a record that appears in both maps.
		Set<Object> idList = new HashSet<>(2);
		if (attContentMap != null && !attContentMap.isEmpty()) {
			idList.addAll(attContentMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet()));
		}
		if (allPictureMap != null && !allPictureMap.isEmpty()) {
			idList.addAll(allPictureMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet()));
		}
		// Records no longer present are simply not returned. If none are left, nothing is uploaded
		// or saved.
		DynamicObject[] datas = BusinessDataServiceHelper.load(idList.toArray(new Object[0]), entityType);
		if (datas.length == 0) {
			return;
		}
		// The first record's properties serve for all records, since every record is loaded with
		// the same entityType.
		DataEntityPropertyCollection properties = datas[0].getDataEntityType().getProperties();
		// The app id is looked up once for the entity and passed to every file upload.
		String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId",
				new Object[]{entityNum});
		// Attachments are handled before pictures. Apart from panel uploads, both only change the
		// loaded objects in memory, and the single save below persists them.
		if (attContentMap != null && !attContentMap.isEmpty()) {
			uploadAttContent(datas, entityNum, appId, attContentMap, sdpOutputParams, properties);
		}
		if (allPictureMap != null && !allPictureMap.isEmpty()) {
			FileService imageFileService = FileServiceFactory.getImageFileService();
			for (DynamicObject oneData : datas) {
				Object pkValue = oneData.getPkValue();
				JSONObject pictureMap = (JSONObject) allPictureMap.get(pkValue);
				// 该单据没有图片
				if (pictureMap == null) {
					continue;
				}
				for (Map.Entry<String, Object> entry : pictureMap.entrySet()) {
					String keyName = entry.getKey();
					String value = (String) entry.getValue();
					// Every top-level property is tested for each picture key. A matching name
					// sets that field directly, and every entry property is also searched for rows
					// that hold a field with this name.
					for (IDataEntityProperty property : properties) {
						String propertyName = property.getName();
						if (keyName.equals(propertyName)) {
							setFieldPicture(imageFileService, oneData, value, propertyName);
						} else if (property instanceof EntryProp) {
							setEntryPictures(imageFileService, oneData, keyName, value, propertyName);
						}
					}
				}
			}
		}

		// A save failure is reported through sdpOutputParams instead of being thrown, even though
		// uploaded files are already stored by then.
		try {
			SaveServiceHelper.save(datas);
		} catch (Exception e) {
			String error = String.format(ResManager.loadKDString("通过SaveServiceHelper.save()方法保存实体标识为“%1$s”的数据出现异常。",
					"AttachTransHelper_4", "sys-ricc-platform"), entityNum);
			sdpOutputParams.append(error, e);
		}
	}

	// 设置单据-图片字段值
	private static void setFieldPicture(FileService imageFileService, DynamicObject oneData, String value, String propertyName) {
		// Base64 decoding runs before the path checks, so malformed picture text throws
		// IllegalArgumentException even when the field would keep its old value.
		byte[] decodedBytes = Base64.getDecoder().decode(value);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedBytes);
		String oldPath = (String) oneData.get(propertyName);
		// The stored path must have at least four "/"-separated segments, or the field keeps its
		// old value; an empty field keeps it too. A path with a leading "/" gives an empty first
		// segment, so "/T/A/D/p.png" becomes "/<tenant>/<account>/<yyyyMMdd>/p.png".
		if (StringUtils.isEmpty(oldPath)) {
			return;
		}
		String[] parts = oldPath.split("/");
		if (parts.length<4) {
			return;
		}
		// The tenant and account come from the current request, so the rewritten path points into
		// the importing environment rather than the exporting one.
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		parts[1] = tenantId;
		parts[2] = accountId;

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
		// The third segment becomes the current date in yyyyMMdd form. The remaining segments,
		// including the file name, are kept.
		String currentYearMonth = LocalDateTime.now().format(formatter);
		parts[3] = currentYearMonth;
		FileItem item = new FileItem(String.join("/", parts), oldPath, inputStream);
		// The path returned by the image service replaces oldPath in the field.
		String newPath = imageFileService.upload(item);
		oneData.set(propertyName, newPath);
	}

	// 设置单据明细中-图片字段值
	private static void setEntryPictures(FileService imageFileService, DynamicObject oneData, String keyName, String value,
			String propertyName) {
		DynamicObjectCollection entryData = oneData.getDynamicObjectCollection(propertyName);
		if (entryData.isEmpty()) {
			return;
		}
		// Properties are read from the first row and applied to all rows. Each row holding the
		// field gets its own upload of the same picture.
		DataEntityPropertyCollection properties = entryData.get(0).getDataEntityType().getProperties();
		for (DynamicObject rowData : entryData) {
			for (IDataEntityProperty property : properties) {
				String name = property.getName();
				if (keyName.equals(name)) {
					setFieldPicture(imageFileService, rowData, value, name);
				} else if (property instanceof EntryProp) {
					setEntryPictures(imageFileService, rowData, keyName, value, name);
				}
			}
		}
	}

	/**
	 * 将用户选择的附件上传至云空间中
	 * @param datas 单据数据
	 * @param entityNum 实体标识
	 * @param appId app编码
	 * @param allAttContentMap 附件内容
	 * @param sdpOutputParams 导入导出参数
	 * @param properties 实体属性
	 */
	private static void uploadAttContent(DynamicObject[] datas, String entityNum, String appId,
			JSONObject allAttContentMap, SdpOutputParams sdpOutputParams, DataEntityPropertyCollection properties) {
		// 文件上传
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		// attTemUrl maps an exported file name ("<id>_<name>") to its temp cache URL and is filled
		// by uploadAttachTemp. Without it, every lookup below finds nothing and the files are
		// skipped.
		Map<String, Object> param = sdpOutputParams.getParam();
		Object attTemUrlObj = param.get("attTemUrl");
		Map<String, String> attTemUrlMap = new HashMap<>(16);
		if (attTemUrlObj != null) {
			attTemUrlMap = (Map<String, String>) attTemUrlObj;
		}
		for (DynamicObject dynamicObject : datas) {
			Object pkValue = dynamicObject.getPkValue();
			String pkValueStr = String.valueOf(pkValue);
			// Records without content in the packet are skipped. The primary key is matched in the
			// string form written on export.
			if (!allAttContentMap.containsKey(pkValueStr) || allAttContentMap.get(pkValueStr) == null) {
				continue;
			}
			Map<String, Object> attContentMap = (Map<String, Object>) allAttContentMap.get(pkValueStr);
			// 单据附件上传
			if (attContentMap.containsKey("attap") && attContentMap.get("attap") != null) {
				Map<String, Object> attApContentMap = (Map<String, Object>) attContentMap.get("attap");
				// Existing panel attachments are replaced only for a record whose package content
				// carries the panels; a package exported without them leaves the panels as they are.
				AttachmentServiceHelper.remove(entityNum, pkValue);
				// Each panel key carries its own list of files, uploaded in one call after its
				// files are processed.
				for (Map.Entry<String, Object> attApEntry : attApContentMap.entrySet()) {
					String attachApKey = attApEntry.getKey();
					List<Map<String, Object>> attachApValues = (List<Map<String, Object>>) attApEntry.getValue();
					if (attachApValues.isEmpty()) {
						continue;
					}
					for (Map<String, Object> attachApValue : attachApValues) {
						String fileContent = (String) attachApValue.get("fileContent");
						String fileName = (String) attachApValue.get("name");
						// 根据fileContent 获取文件流，上传至云空间中
						String tUrl = attTemUrlMap.get(fileContent);
						// A file without a cached temp URL is passed over and stays in the list as
						// exported.
						if (StringUtils.isEmpty(tUrl)) {
							continue;
						}
						try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache()
								.getInputStream(tUrl)) {
							String path = FileUtils.upload2FileService(fileName, entityNum, appId, fileService,
									inputStream);
							attachApValue.put("url", path);
						} catch (Exception e) {
							// An upload failure is reported by file name only. The entry still
							// gets a uid and loses fileContent below.
							sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), fileName));
						}
						attachApValue.put("uid", "rc-upload-" + DB.genGlobalLongId());
						attachApValue.remove("fileContent");
					}
					AttachmentServiceHelper.upload(entityNum, pkValue, attachApKey, attachApValues);
				}
			}
			// 附件字段等上传
			if (attContentMap.containsKey("attfield") && attContentMap.get("attfield") != null) {
				Map<String, Object> attFieldContentMap = (Map<String, Object>) attContentMap.get("attfield");
				Set<String> attachFields = attFieldContentMap.keySet();
				// As on export, only top-level properties are checked here and entry properties
				// recurse, with fields matched purely by name.
				for (IDataEntityProperty property : properties) {
					String propertyName = property.getName();
					if (attachFields.contains(propertyName)) {
						// 附件大字段
						DynamicObjectCollection attFieldDatas = uploadAttFieldContent(dynamicObject, entityNum, appId,
								propertyName, attFieldContentMap, fileService, sdpOutputParams, attTemUrlMap);
						// The returned collection holds one row per saved attachment record and
						// replaces the field's value on the record.
						dynamicObject.set(property, attFieldDatas);
					} else if (property instanceof EntryProp) {
						// 明细中的大字段
						uploadEntryAttField(dynamicObject, entityNum, appId, propertyName, attFieldContentMap, fileService,
								sdpOutputParams, attTemUrlMap);
					}
				}
			}
		}
		// The mapping is removed after this call. The temp files must therefore be cached with
		// uploadAttachTemp before importAttContent runs, and a later import with the same params
		// needs it filled again.
		param.remove("attTemUrl");
	}

	// 上传明细中的大字段至云空间
	private static void uploadEntryAttField(DynamicObject dynamicObject, String entityNum, String appId, String entryKey,
			Map<String, Object> attFieldContentMap, FileService fileService, SdpOutputParams sdpOutputParams,
			Map<String, String> attTemUrlMap) {
		DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection(entryKey);
		// Every row holding the field receives the list stored under that field name. Because
		// uploadAttFieldContent removes fileContent from these shared entries, a later row finds
		// no temp URL and saves the entries carrying the url set for the first row.
		Set<String> attachFields = attFieldContentMap.keySet();
		for (DynamicObject entry : entrys) {
			DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
			for (IDataEntityProperty property : properties) {
				String propertyName = property.getName();
				if (attachFields.contains(propertyName)) {
					DynamicObjectCollection attFieldDatas = uploadAttFieldContent(entry, entityNum, appId, propertyName,
							attFieldContentMap, fileService, sdpOutputParams, attTemUrlMap);
					entry.set(property, attFieldDatas);
				} else if (property instanceof EntryProp) {
					uploadEntryAttField(entry, entityNum, appId, propertyName, attFieldContentMap, fileService, sdpOutputParams,
							attTemUrlMap);
				}
			}
		}
	}

	// 上传文件至云空间
	private static DynamicObjectCollection uploadAttFieldContent(DynamicObject dynamicObject, String entityNum, String appId,
			String attFieldKey, Map<String, Object> attFieldContentMap, FileService fileService,
			SdpOutputParams sdpOutputParams, Map<String, String> attTemUrlMap) {
		// 从临时文件缓存中获取文件，上传至云空间
		DynamicObjectCollection attFieldDatas = dynamicObject.getDynamicObjectCollection(attFieldKey);
		// Clearing first means the field afterwards holds only the packet's files, and an empty
		// list leaves the field empty.
		attFieldDatas.clear();
		List<Map<String, Object>> attachFieldValues = (List<Map<String, Object>>) attFieldContentMap.get(attFieldKey);
		if (attachFieldValues.isEmpty()) {
			return attFieldDatas;
		}

		for (Map<String, Object> attachFieldValue : attachFieldValues) {
			String fileName = (String) attachFieldValue.get("name");
			String fileContent = (String) attachFieldValue.get("fileContent");
			// 根据fileContent 获取文件流，上传至云空间中
			String tUrl = attTemUrlMap.get(fileContent);
			if (StringUtils.isEmpty(tUrl)) {
				continue;
			}
			try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache()
					.getInputStream(tUrl)) {
				String path = FileUtils.upload2FileService(fileName, entityNum, appId, fileService, inputStream);
				attachFieldValue.put("url", path);
			} catch (Exception e) {
				sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), fileName));
			}
			attachFieldValue.remove("fileContent");
			// Set for each entry that had a temp URL, even one whose upload failed.
			attachFieldValue.put("status", "success");
			attachFieldValue.put("uid", "rc-upload-" + DB.genGlobalLongId());
		}

		// The prepared maps become attachment records, and each returned record is then linked
		// into the cleared field.
		List<DynamicObject> attList = AttachmentFieldServiceHelper.saveAttachments(entityNum, "", attachFieldValues);
		for (DynamicObject dyo : attList) {
			// 标记为临时文件
			dyo.set("tempfile", 1);
			// Each record becomes a new field row that references it through fbasedataid_id.
			long attId = dyo.getLong("id");
			DynamicObject newRow = new DynamicObject(attFieldDatas.getDynamicObjectType());
			newRow.set("fbasedataid_id", attId);
			attFieldDatas.add(newRow);
		}
		try {
			// Saves the attachment records themselves with tempfile set. A failure is reported,
			// and the returned collection still holds the new rows.
			SaveServiceHelper.save(attList.toArray(new DynamicObject[0]));
		} catch (Exception e) {
			String error = ResManager.loadKDString("通过SaveServiceHelper.save()方法保存附件字段实体出现异常。", "AttachTransHelper_3",
					"sys-ricc-platform");
			sdpOutputParams.append(error, e);
		}
		return attFieldDatas;
	}

	/**
	 * 将附件文件上传至临时Cache，供导入时使用
	 * @param fileName 附件文件名
	 * @param inputStream 附件文件输入流
	 * @param sdpOutputParams 导入导出参数
	 */
	public static void uploadAttachTemp(String fileName, InputStream inputStream, SdpOutputParams sdpOutputParams) {
		// Keeps only the second "/"-separated segment, so "dir/42_a.pdf" becomes "42_a.pdf",
		// matching fileContent from export. A name without "/" throws
		// ArrayIndexOutOfBoundsException.
		fileName = fileName.split("/")[1];
		byte[] bytes = FileUtils.inputStreamToByte(inputStream);
		// The file is read fully into memory and stored in the temp file cache. The returned URL
		// is what import later reads the file from.
		String tUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, 900);
		// putIfAbsent creates the shared map only once, so successive calls for one packet add to
		// the same map. A repeated file name replaces the earlier URL.
		sdpOutputParams.getParam().putIfAbsent("attTemUrl", new HashMap<String, String>(16));
		Map<String, String> attTemUrlMap = (Map<String, String>) sdpOutputParams.getParam().get("attTemUrl");
		attTemUrlMap.put(fileName, tUrl);
	}

	/**
	 * 从附件字段标识中提取附件标识
	 * @param attachKeys 实体下的所有附件字段标识
	 * @return 仅有附件标识的集合
	 */
	public static List<String> getAttApKeys(List<String> attachKeys) {
		List<String> attachApKeys = new ArrayList<>(16);
		List<String> oriAttachApKeys = new ArrayList<>(16);
		for (String attachKey : attachKeys) {
			// Keys starting with "#" are panel keys. For example, ["#attachmentpanel", "fattach"]
			// returns ["attachmentpanel"] and leaves ["fattach"] in the caller's list.
			if(attachKey.startsWith("#")){
				String attachApKey = attachKey.substring(attachKey.indexOf("#") + 1);
				attachApKeys.add(attachApKey);
				oriAttachApKeys.add(attachKey);
			}
		}
		// The input list is changed in place, so afterwards it holds only field keys, the form
		// getAllAttContentMap takes as attFieldKeys. removeAll also drops any duplicates of a "#"
		// key.
		attachKeys.removeAll(oriAttachApKeys);
		return attachApKeys;
	}
}
