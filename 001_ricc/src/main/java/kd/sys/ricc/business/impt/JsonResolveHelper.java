/*
 * Turns an exported JSON data packet, or a zip of such packets, into maps of bill values that can
 * be compared with database values. resolveJsonFile reads the file through the attachment file
 * service. buildDynamicObject then creates one empty bill of the configured entity per top-level
 * id, and map2DynamicObject fills it, handing entries to map2Entry and subentries to map2SubEntry.
 * Base data references come from the packet's "bd" parts and are resolved by getBdFromFilter. That
 * method builds an id and/or number query from the ricc_initconfig compare key and keeps hits in a
 * per-thread cache, which resolveJsonFile empties first. Each bill is finally flattened by
 * DynamicObjectUtil.object2Map against a template from getCompareRequiresPropMap.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.setter.D;

/**
 * All members are static, and the only state is the thread-local base data cache, so imports
 * running on different threads never share lookups.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JsonResolveHelper {
	private static final Log logger = LogFactory.getLog(JsonResolveHelper.class);
	private static final String FILE_SUFFEX_JSON = ".json";
	private static final String ZIP = ".zip";
	public final static String MAIN_ORG = "mainOrg";
	public final static String NUMBER_FIELD = "numberField";
	// Position of the number in a base data reference list laid out as [entity type, number field,
	// id, number]; the list builders below produce that order and the setters read it by index.
	public final static Integer NUMBER_VAL_INDEX = 3;
	private static final String ID = "id";
	private static final String ENTRYID = "entryid";
	private static final String MASTERID = "masterid";
	private static final String BASEDATA_ID_PROP_SUFFIX = "_id";
	private static final String CONTENT = "content";
	// Outer key is the base data entity number; inner key is the concatenated lookup inputs built
	// in getBdFromFilter.
	private static final ThreadLocal<Map<String, Map<String,DynamicObject>>> bdCaches = ThreadLocal.withInitial(() -> new HashMap<>(8));

	/**
	 * 解析json文件或zip文件为单据DynamicObject 再转单据Map<String, Object>以便和数据库值比较
	 *
	 * @param fileUrl    文件url
	 * @param configItemId 配置项ID
	 * @throws KDException 解析异常
	 */
	public static List<Map<String,	Object>> resolveJsonFile(String fileUrl, Long configItemId) throws KDException {
		// Each parse starts with an empty base data cache of its own thread.
		bdCaches.remove();
		String fileName = FileUtils.getFileNameFromPath(fileUrl);
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		List<Map<String, Object>> dataList = new LinkedList<>();
		// Loaded once and passed down; its "page" number names the entity that every bill in the
		// file is built as.
		DynamicObject configItemObj = BusinessDataServiceHelper.loadSingleFromCache(configItemId, "ricc_configitems");
		// endsWith is case sensitive, so a name ending in ".JSON" or ".ZIP" reaches the error
		// branch.
		if (fileName.endsWith(FILE_SUFFEX_JSON)) {
			try (InputStream in = fileService.getInputStream(fileUrl)) {
				List<DynamicObject> datas = buildDynamicObject(in,configItemObj);
				for (DynamicObject object : datas) {
					Map<String, Object> compareRequiresPropMap = getCompareRequiresPropMap(object.getDataEntityType().getProperties());
					dataList.add(DynamicObjectUtil.object2Map(object, compareRequiresPropMap));
				}
			} catch (Exception e) {
				// Any failure while parsing or filling the bills is rethrown as a KDException
				// carrying the original message.
				throw new KDException(e.getMessage());
			}
		} else if (fileName.endsWith(ZIP)) {
			try (InputStream in = fileService.getInputStream(fileUrl); ZipInputStream zipInputStream = new ZipInputStream(
					in)) {
				ZipEntry nextEntry;
				// getNextEntry positions the stream at the start of the next entry, and reading
				// the ZipInputStream to its end yields only that entry's bytes, so one stream
				// serves every entry in turn.
				while ((nextEntry = zipInputStream.getNextEntry()) != null) {
					String name = nextEntry.getName();
					// Attachment descriptors, the files in the attach/ folder and directory entries
					// hold no bill data, so they are not parsed.
					if (name.endsWith("_attach.json") || name.startsWith("attach/") || nextEntry.isDirectory()) {
						continue;
					}
					List<DynamicObject> datas = buildDynamicObject(zipInputStream,configItemObj);
					for (DynamicObject object : datas) {
						Map<String, Object> compareRequiresPropMap = getCompareRequiresPropMap(object.getDataEntityType().getProperties());
						dataList.add(DynamicObjectUtil.object2Map(object, compareRequiresPropMap));
					}
				}
			} catch (IOException e) {
				logger.error(e);
				throw new KDException(e.getMessage());
			}
		} else {
			String msgTpl = ResManager.loadKDString("文件“%s”无法识别为json或者zip文件，请重新打包进行传输同步或联系管理员进行处理。",
					"JsonResolveHelper_0", "sys-ricc-platform");
			throw new KDException(String.format(msgTpl, fileName));
		}
		return dataList;
	}

	private static List<DynamicObject> buildDynamicObject(InputStream in, DynamicObject configItemObj) {
		// The whole stream is read into memory. OrderedField keeps the packet's key order, so
		// bills are built in file order.
		String resStr = FileUtils.inputStreamToString(in);
		JSONObject dataMap = JSON.parseObject(
				resStr, new TypeReference<JSONObject>() {
		}, Feature.OrderedField);
		// Once "entityType" is removed, every remaining top-level key must be a bill id whose
		// value is an object with "data" and "bd" parts.
		if (dataMap.containsKey("entityType") && dataMap.get("entityType") != null) {
			dataMap.remove("entityType");
		} else {
			logger.error("文件%s中没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏",
					"JsonDataPacketImpl_11", "sys-ricc-platform");
		}
		String entityName =
				configItemObj.getDynamicObject("page").getString("number");
		// 遍历数据包中的单据ID，逐个构造单据对象
		Set<String> idSet = dataMap.keySet();
		List<DynamicObject> objects = new ArrayList<>(idSet.size());
		for (Object id : idSet) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
			// For most entities a numeric id string such as "1001" becomes the Long 1001 here.
			obj.set("id",idCovert(entityName,id));
			Map<String, Object> alldata = (Map<String, Object>) dataMap.get(id);
			JsonResolveHelper.map2DynamicObject(obj, alldata, dataMap, entityName);
			objects.add(obj);
		}
		return objects;
	}

	// Builds one "in" condition per key property over the values found for all given ids, and ANDs
	// the conditions together. Duplicate values collapse in the set. Base data properties are
	// matched on "name.number". With no key properties the result is null.
	private static QFilter getKeyFieldFilter(JSONObject dataMap, List<Object> ids, Set<IDataEntityProperty> queryKeyProps) {
		QFilter filter = null;

		for (IDataEntityProperty prop : queryKeyProps) {
			Set<Object> valueSet = new HashSet<>(4);
			for (Object id : ids) {
				Object keyFieldValue = getPropValueFromDataMap(id.toString(), prop, dataMap);
				if (Objects.nonNull(keyFieldValue)) {
					valueSet.add(keyFieldValue);
				}
			}
			String propName = prop.getName();
			if (prop instanceof BasedataProp) {
				propName = prop.getName() + ".number";
			}
			if (filter == null) {
				filter = new QFilter(propName, "in", valueSet);
			} else {
				filter.and(new QFilter(propName, "in", valueSet));
			}
		}
		return filter;
	}

	// Keeps only top-level properties whose names appear in keyFieldsSet, so entry fields and
	// unknown names are dropped without error.
	private static Set<IDataEntityProperty> getQueryKeyProps(String entityName, Set<String> keyFieldsSet) {
		DataEntityPropertyCollection properties =
				EntityMetadataCache.getDataEntityType(entityName).getProperties();
		Set<IDataEntityProperty> queryKeyProps = new HashSet<>(4);
		for (IDataEntityProperty property : properties) {
			for (String keyField : keyFieldsSet) {
				if (property.getName().equals(keyField)) {
					queryKeyProps.add(property);
				}
			}
		}
		return queryKeyProps;
	}

	// Multilingual text is read in the current request language from "data". Base data takes the
	// number at NUMBER_VAL_INDEX of its "bd" array, and other fields are read directly from
	// "data". An absent field gives null.
	private static Object getPropValueFromDataMap(String id, IDataEntityProperty prop, JSONObject dataMap) {
		Object keyFiledValue = null;
		String name = prop.getName();
		JSONObject bdObject = dataMap.getJSONObject(id).getJSONObject("bd");
		JSONObject dataObject = dataMap.getJSONObject(id).getJSONObject("data");
		if (prop instanceof MuliLangTextProp) {
			JSONObject jsonObject = dataObject.getJSONObject(name);
			if (jsonObject != null) {
				keyFiledValue = jsonObject.get(RequestContext.get().getLang().name());
			}
		} else if (prop instanceof BasedataProp) {
			JSONArray jsonArray = bdObject.getJSONArray(name);
			if (jsonArray != null && !jsonArray.isEmpty()) {
				keyFiledValue = jsonArray.toArray()[NUMBER_VAL_INDEX];
			}
		} else {
			keyFiledValue = dataObject.get(name);
		}
		return keyFiledValue;
	}

	// Loads existing records matching the packet's key fields and indexes them by their key values
	// joined without separators, in keyFieldsSet iteration order. Base data contributes its
	// number, multilingual text its current-language value, and other fields their string value.
	// When no key property matched, the result is an empty map.
	private static Map<String, DynamicObject> loadDynamicObject2Map(String entityName, JSONObject dataMap, List<Object> ids, Set<String> keyFieldsSet) {
		Set<IDataEntityProperty> queryKeyProps = getQueryKeyProps(entityName, keyFieldsSet);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		QFilter filter = getKeyFieldFilter(dataMap, ids, queryKeyProps);
		Map<String, DynamicObject> idsMap = new HashMap<>(4);
		if (filter != null) {
			List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityName, filter.toArray(), null, -1);
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pks.toArray(),
					EntityMetadataCache.getDataEntityType(entityName));
			for (DynamicObject dy : dynamicObjects) {
				StringBuilder tarKey = new StringBuilder();
				for (String key : keyFieldsSet) {
					IDataEntityProperty property = entityType.getProperties().get(key);
					if (property instanceof BasedataProp) {
						tarKey.append(((DynamicObject) dy.get(key)).get("number"));
					} else if (property instanceof MuliLangTextProp) {
						tarKey.append(((Map)dy.get(key)).get(RequestContext.get().getLang().name()));
					} else {
						tarKey.append(dy.getString(key));
					}
				}
				idsMap.put(tarKey.toString(), dy);
			}
		}
		return idsMap;
	}

	/**
	 * 获取数据对象属性集合，生成一个Pro Map
	 *
	 * @param properties    属性合集
	 */
	private static Map<String, Object> getCompareRequiresPropMap(DataEntityPropertyCollection properties) {
		// Builds the property template passed to DynamicObjectUtil.object2Map. Plain and flex
		// fields map to "", and multilingual and attachment fields are left out. Base data fields
		// and multi-select base data fields map to small maps of subfields, and entries map to a
		// template built recursively from their row properties.
		Map<String, Object> propertyMap = new HashMap<>(4);
		for (IDataEntityProperty property : properties) {
			String propertyKey = property.getName();
			if (property instanceof FlexProp) {
				// 辅助属性置空
				propertyMap.put(propertyKey,"");
			} else if (property instanceof DynamicLocaleProperty || property instanceof AttachmentProp) {
				// 多语言和附件字段跳过
				continue;
			} else if (property instanceof BasedataProp) {
				// For a base data field whose number property is "number", this gives {number:"",
				// name:"", id:""}.
				Map<String, Object> baseDataMap = new HashMap<>(4);
				String numberProp = ((BasedataProp) property).getNumberProp();
				baseDataMap.put(numberProp, "");
				baseDataMap.put("name", "");
				baseDataMap.put("id", "");
				propertyMap.put(propertyKey, baseDataMap);
			} else if (property instanceof MulBasedataProp) {
				// Unlike single base data, no "id" key is added for multi-select fields.
				Map<String, Object> mulBaseDataMap = new HashMap<>(4);
				String numberProp = ((MulBasedataProp) property).getNumberProp();
				mulBaseDataMap.put(numberProp, "");
				mulBaseDataMap.put("name", "");
				propertyMap.put(propertyKey, mulBaseDataMap);
			} else if (property instanceof EntryProp) {
				// Each nested entry level gets its own template through recursion, so subentries
				// are covered too.
				DataEntityPropertyCollection entryProperties = ((EntryProp) property)
						.getDynamicCollectionItemPropertyType().getProperties();
				Map<String, Object> entryMap =
						getCompareRequiresPropMap(entryProperties);
				propertyMap.put(propertyKey, entryMap);
			} else {
				propertyMap.put(propertyKey, "");
			}
		}
		return propertyMap;
	}

	/**
	 * 将一个单据数据与对应数据包中Map对应的属性，填充完善
	 *
	 * @param currentObj    目标单据DynamicObject
	 * @param alldata       目标单据数据Map
	 * @param dataMap       全部单据数据Map
	 */
	private static void map2DynamicObject(DynamicObject currentObj, Map<String, Object> alldata, JSONObject dataMap, String entityNumber) {
		// Each bill body has a "data" part with raw field values and a "bd" part with base data
		// references keyed by field name. The references for entry fields sit in alldata under the
		// entry key, where map2Entry reads them.
		Map<String, Object> billMap = (Map<String, Object>) alldata.get("data");
		Map<String, Object> bdMap = (Map<String, Object>) alldata.get("bd");
		if (currentObj != null && billMap != null) {
			// The $pk and $id markers are removed first so the loop never treats them as fields.
			billMap.remove("$pk");
			billMap.remove("$id");
			// 遍历数据中所有的数据
			DataEntityPropertyCollection properties = currentObj.getDataEntityType().getProperties();
			for (Map.Entry<String, Object> entry : billMap.entrySet()) {
				String key = entry.getKey();
				// Keys with no matching property are ignored. A key such as "org_id" resolves to
				// the "org" property, so it is processed like "org" itself.
				IDataEntityProperty prop = getProperty(properties, key);
				if (prop != null) {
					// id and masterid pass through idCovert so they get the entity's id type
					// instead of the raw JSON value.
					if (prop.getName().equals(ID) || prop.getName().equals(MASTERID)) {
						currentObj.set(prop,idCovert(entityNumber,entry.getValue()));
						continue;
					}
					if (prop instanceof BasedataProp) {
						// The value used is the reference list from the bd part, not the data
						// value. The creator is rebuilt from it, while the modifier keeps the
						// value newDynamicObject gave it.
						Object bdValInfo = bdMap.get(prop.getName());
						if (prop instanceof CreaterProp) {
							setBillCreatorObjVal(currentObj, (List) bdValInfo,
									(BasedataProp) prop, dataMap);
						} else if (prop instanceof ModifierProp) {
							// do nothing, 不需要补充修改人
						} else {
							setBaseDataObjVal(currentObj, (List) bdValInfo,
									(BasedataProp) prop, dataMap);
						}
					} else if (prop instanceof MulBasedataProp
							&& !(prop instanceof AttachmentProp)) {
						// 根据包中的id和编码查找对应的基础资料
						Object bdValInfo = bdMap.get(prop.getName());
						// The bd value for a multi-select field is a map with "type", numberField
						// and "content" rather than a list.
						setMultiBaseDataObjVal(currentObj, bdValInfo, prop,
								dataMap);
					} else if (prop instanceof DateTimeProp) {
						// The creation date is set through setBillCreateDateVal, while the
						// modification date keeps its default value.
						if (prop instanceof CreateDateProp) {
							setBillCreateDateVal(currentObj, entry.getValue(), prop);
						} else if (prop instanceof ModifyDateProp) {
							// do nothing, 不需要补充修改时间
						} else {
							currentObj.set(prop, D.t(entry.getValue()));
						}
					} else if (prop instanceof DecimalProp) {
						currentObj.set(prop, D.n(entry.getValue()));
					} else if (prop instanceof BooleanProp) {
						currentObj.set(prop, D.x(entry.getValue()));
					} else if (prop instanceof EntryProp) {
						// The whole entry list is rebuilt from billMap, and its base data
						// references are taken from alldata under the same key.
						map2Entry(currentObj, alldata, billMap, key, dataMap, entityNumber);
					} else {
						currentObj.set(prop, entry.getValue());
					}
				}
			}
		}
	}

	// The reference map holds "type" (the base data entity), numberField and "content", a list of
	// [id, number] pairs. The collection is cleared and then gets one row per resolved record,
	// stored in "fbasedataid". Pairs whose record isn't found are dropped without error. Example:
	// content [[101,"A"],[102,"B"]] with only 101 found gives a single row.
	private static void setMultiBaseDataObjVal(DynamicObject currentObj,
											   Object bdValInfo, IDataEntityProperty prop, JSONObject dataMap) {
		if (bdValInfo != null) {
			Map<String, String> bdValueMap = (Map<String, String>) bdValInfo;
			String basedataEntityNumber =
					bdValueMap.get("type");
			String numberField = bdValueMap.get(JsonResolveHelper.NUMBER_FIELD);
			JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
			DynamicObjectCollection basedatas = currentObj.getDynamicObjectCollection(prop);
			basedatas.clear(); // 此处开始多选基础数据
			for (int i = 0; i < arrays.size(); i++) {
				JSONArray value = arrays.getJSONArray(i);
				// 0-idvalue  1-numbervalue
				String numberVal = value.getString(1);
				DynamicObject bd = getBdFromFilter(basedataEntityNumber,
						numberField, value.getString(0), numberVal, dataMap);
				if (bd != null) {
					DynamicObject newRow =
							new DynamicObject(basedatas.getDynamicObjectType());
					newRow.set("fbasedataid", bd);
					basedatas.add(newRow);
				}
			}
		}
	}

	// Prefers the property named by the key without its last "_id", so "org_id" maps to "org" when
	// that property exists. Otherwise it returns the key's own property, or null. Only the last
	// occurrence is cut, so "a_id_id" is looked up as "a_id".
	private static IDataEntityProperty getProperty(DataEntityPropertyCollection properties, String propkey) {
		IDataEntityProperty prop = properties.get(propkey);
		if (propkey.endsWith(BASEDATA_ID_PROP_SUFFIX)) {
			String bdKey = propkey.substring(0,
					propkey.lastIndexOf(BASEDATA_ID_PROP_SUFFIX));
			IDataEntityProperty bdProp = properties.get(bdKey);
			if (bdProp != null) {
				prop = bdProp;
			}
		}
		return prop;
	}

	/**
	 * 某些业务实体ID为string类型
	 */
	private static Object idCovert(String entityName, Object id) {
		// The four listed entities keep ids exactly as given. Any other id is parsed to Long, so
		// "1001" becomes 1001L, while a value that doesn't parse, such as "abc", is logged and
		// returned unchanged.
		if ("sch_job".equals(entityName) || "sch_schedule".equals(entityName)
				|| "bos_entityobject".equals(entityName)
				|| "sch_taskdefine".equals(entityName)) {
			return id;
		} else {
			try {
				id = Long.parseLong(id.toString());
			} catch (NumberFormatException e) {
				logger.error("idCovert发生异常", e);
			}
			return id;
		}
	}

	/**
	 * 补充并设置单据上的创建人信息
	 */
	private static void setBillCreatorObjVal(DynamicObject currentObj,
											 List<String> bdValInfo, BasedataProp prop, JSONObject dataMap) {
		// The list is read by position as [entity, number field, id, number], so it needs all four
		// elements. A successful lookup sets both the object and its "_id" companion field;
		// otherwise the field keeps its default.
		if (bdValInfo != null && !bdValInfo.isEmpty()) {
			DynamicObject user = getBdFromFilter(bdValInfo.get(0),
					bdValInfo.get(1), bdValInfo.get(2), bdValInfo.get(NUMBER_VAL_INDEX), dataMap);
			if (user != null) {
				currentObj.set(prop, user);
				currentObj.set(prop.getName() + BASEDATA_ID_PROP_SUFFIX,
						user.getPkValue());
			}
		}
	}

	/**
	 * 补充并设置单据上的创建时间
	 */
	private static void setBillCreateDateVal(DynamicObject currentObj,
											 Object dateObj, IDataEntityProperty prop) {
		currentObj.set(prop, D.t(dateObj));
	}

	/**
	 * 基础资料赋值
	 *
	 * @param currentObj 数据包
	 * @param bdValInfo  基础资料数值
	 */
	private static void setBaseDataObjVal(DynamicObject currentObj, List<String> bdValInfo, BasedataProp prop, JSONObject dataMap) {
		// Uses the same lookup and assignment as setBillCreatorObjVal. An empty list, such as
		// getSubEntryBdValInfo returns for a null slot, leaves the field untouched.
		if (bdValInfo != null && !bdValInfo.isEmpty()) {
			String basedataEntityNumber = bdValInfo.get(0);
			String numberVal = bdValInfo.get(NUMBER_VAL_INDEX);
			DynamicObject bd = getBdFromFilter(basedataEntityNumber,
					bdValInfo.get(1), bdValInfo.get(2), numberVal, dataMap);
			if (bd != null) {
				currentObj.set(prop, bd);
				currentObj.set(prop.getName() + BASEDATA_ID_PROP_SUFFIX,
						bd.getPkValue());
			}
		}

	}

	private static DynamicObject getBdFromFilter(String entityName,
												 String numberField, Object id, String number, JSONObject dataMap) {
		// Per-entity cache of the current thread, emptied when resolveJsonFile starts, so a parse
		// never reads base data loaded by an earlier one. Only successful lookups are stored, so a
		// missing base data record is queried again on every call.
		Map<String, DynamicObject> bdCache = bdCaches.get().computeIfAbsent(entityName,k-> new HashMap<>(8));

		// The inputs are concatenated, so entity "e1", field "number", id 100 and number "C01"
		// give "e1number100C01".
		String cacheKey = entityName + numberField + id + number;
		DynamicObject cacheObj = bdCache.get(cacheKey);
		if (cacheObj != null) {
			return cacheObj;
		}

		QFilter filter = null;
		// The id is converted using the base data entity, not the bill entity, so it matches that
		// entity's key type.
		id = idCovert(entityName, id);

		// 获取基础资料对象属性
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		DataEntityPropertyCollection properties = entityType.getProperties();
		// containsNumber guards every number condition, so a number field the base data entity
		// lacks is never queried.
		boolean containsNumber = properties.containsKey(numberField);

		// The compare key is read again on every lookup that misses the cache.
		int bdQueryMethod = getBdQueryMethod();
		switch (bdQueryMethod) {
			case BaseDataQueryMethods.ONLY_ID:
				filter = new QFilter("id", "=", id);
				break;
			case BaseDataQueryMethods.ONLY_NUMBER:
				if (containsNumber) {
					filter = new QFilter(numberField, "=", number);
				}
				break;
			// An OR query can return several records, for example one matching the id and another
			// matching the number; getBdFromCacheResult then picks one of them.
			case BaseDataQueryMethods.ID_OR_NUMBER:
				filter = new QFilter("id", "=", id);
				if (containsNumber && !StringUtils.isEmpty(number)) {
					filter.or(numberField, "=", number);
				}
				break;
			// Any compare key other than 0, 1 or 2, including -1 when ricc_initconfig has no
			// record, requires the id and, when a number is usable, also the number.
			case BaseDataQueryMethods.ID_AND_NUMBER:
			default:
				filter = new QFilter("id", "=", id);
				if (containsNumber && !StringUtils.isEmpty(number)) {
					filter.and(numberField, "=", number);
				}
		}
		// The result maps primary keys to records.
		Map<Object, DynamicObject> baseDataMap =
				BusinessDataServiceHelper.loadFromCache(entityName, new QFilter[]{filter});
		DynamicObject bd = getBdFromCacheResult(numberField, id, number, entityType, containsNumber, baseDataMap);
		if (bd != null) {
			bdCache.put(cacheKey, bd);
		}
		return bd;
	}

	// Chooses one record from the query result. No hits give null, and a single hit is used
	// whatever its id or number. With several hits and a usable number, the record matching both
	// number and id wins; failing that, the last record whose number matches, or null if none
	// does. Without a usable number, the record is taken by id. Example: hits 100 and 200 both
	// numbered "A01" and id 200 return record 200.
	private static DynamicObject getBdFromCacheResult(String numberField, Object id, String number, MainEntityType entityType, boolean containsNumber, Map<Object, DynamicObject> baseDataMap) {
		DynamicObject bd = null;
		if (baseDataMap.isEmpty()) {
			return bd;
		}
		if (baseDataMap.size() == 1) {
			bd = baseDataMap.values().iterator().next();
		} else if (containsNumber && !StringUtils.isEmpty(number)) {
			int numberValueCount = 0;
			for (DynamicObject bdObj : baseDataMap.values()) {
				String numberValue = bdObj.getString(numberField);
				if (StringUtils.equals(numberValue, number)) {
					bd = bdObj;
					if (id.equals(bdObj.getPkValue())) {
						return bdObj;
					}
					numberValueCount++;
				}
			}
		} else {
			bd = baseDataMap.get(id);
		}
		return bd;
	}


	/**
	 * 设置单据分录
	 * @param currentObj     目标单据对象
	 * @param allData        当前单据对象的实际Map信息，数据、基础资料等
	 * @param billMap        单据对象的Map信息
	 */
	private static void map2Entry(DynamicObject currentObj,
			Map<String, Object> allData, Map<String, Object> billMap, String entryKey, JSONObject dataMap, String entityNumber) {
		// 获取包文件中当前分录的基础资料Map信息
		Map<String, Object> entryBdMap =
				(Map<String, Object>) allData.get(entryKey);
		DynamicObjectCollection entrys =
				currentObj.getDynamicObjectCollection(entryKey);
		// Clearing first makes the entry hold exactly the packet's rows, in packet order.
		entrys.clear();
		// 所有的分录值
		List<Map<String, Object>> packetEntryDataList =
				(List<Map<String, Object>>) billMap.get(entryKey);
		// 遍历填充分录的属性值
		// 此处是所有的分录行
		DataEntityPropertyCollection properties =
				entrys.getDynamicObjectType().getProperties();
		// The row index i also selects the matching slot in each content array of the entry's base
		// data references.
		for (int i = 0; i < packetEntryDataList.size(); i++) {
			Map<String, Object> map = packetEntryDataList.get(i);
			map.remove("$pk");
			map.remove("$id");
			DynamicObject newEntry = entrys.addNew();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				String propkey = entry.getKey();
				IDataEntityProperty prop =
						getProperty(properties, propkey);
				if (prop != null) {
					// Row ids are converted with the bill's entity number, not the entry's.
					if (prop.getName().equals(ID) || prop.getName().equals(ENTRYID)) {
						newEntry.set(prop,idCovert(entityNumber, entry.getValue()));
						continue;
					}
					if (prop instanceof BasedataProp) {
						List<String> bdValInfo =
								getEntryBdValInfo(entryBdMap, i, prop);
						if (prop instanceof CreaterProp) {
							setBillCreatorObjVal(newEntry, bdValInfo,
									(BasedataProp) prop, dataMap);
						} else if (prop instanceof ModifierProp) {
							// do nothing, 不需要补充修改人
						} else {
							setBaseDataObjVal(newEntry, bdValInfo,
									(BasedataProp) prop, dataMap);
						}
					} else if (prop instanceof MulBasedataProp
							&& !(prop instanceof AttachmentProp)) {
						// 处理多选基础资料
						Object bdValInfo = entry.getValue();
						// Unlike the bill level, the references come from the row value itself: a
						// JSON array of objects whose "id" is stored in "fbasedataid" as is,
						// without loading the record.
						if (bdValInfo != null) {
							// 此处应该是json对象
							JSONArray bdValInfoList = (JSONArray) bdValInfo;
							DynamicObjectCollection basedatas =
									newEntry.getDynamicObjectCollection(prop);
							basedatas.clear(); // 此处开始多选基础数据
							for (Object id : bdValInfoList) {
								DynamicObject newRow = new DynamicObject(
										basedatas.getDynamicObjectType());
								newRow.set("fbasedataid", ((JSONObject) id).get("id"));
								basedatas.add(newRow);
							}
							newEntry.set(prop, basedatas);
						}
					} else if (!(prop instanceof MulBasedataProp)) {
						Object value = entry.getValue();
						if (prop instanceof DateTimeProp) {
							if (prop instanceof CreateDateProp) {
								setBillCreateDateVal(newEntry, value, prop);
							} else if (prop instanceof ModifyDateProp) {
								// do nothing, 不需要补充修改时间
							} else {
								newEntry.set(prop, D.t(value));
							}
						} else if (prop instanceof DecimalProp) {
							newEntry.set(prop, D.n(value));
						} else if (prop instanceof BooleanProp) {
							newEntry.set(prop, D.x(value));
						} else if (prop instanceof EntryProp) {
							// The parent row index i is passed on so map2SubEntry can find
							// subentry references under content[i].
							map2SubEntry(currentObj, allData, (List<Map<String, Object>>) value, newEntry, propkey, i, dataMap);
						} else {
							newEntry.set(prop, value);
						}
					}
				}
			}
		}
	}

	/**
	 * 填充单据子分录
	 * @param currentObj                       当前单据对象
	 * @param allData                          当前单据对象的实际Map信息，数据、基础资料等
	 * @param packetSubEntryDataList           子分录实体分录数据MAp信息
	 * @param newEntry                         当前分录行对象
	 * @param subEntryKey                      子分录名称
	 * @param entryLine                        分录所在的行
	 */
	private static void map2SubEntry(DynamicObject currentObj,
									 Map<String, Object> allData,
									 List<Map<String, Object>> packetSubEntryDataList,
									 DynamicObject newEntry,
									 String subEntryKey,
									 int entryLine, JSONObject dataMap) {
		// Subentry references are read from allData under the subentry key, nested first by entry
		// row and then by subentry row. Unlike entries, id fields and creation and modification
		// dates get no special handling here and are set like ordinary values.
		DynamicObjectCollection subEntrys =
				newEntry.getDynamicObjectCollection(subEntryKey);
		subEntrys.clear();
		DataEntityPropertyCollection properties = subEntrys.getDynamicObjectType().getProperties();
		for (int subEntryIndex = 0; subEntryIndex < packetSubEntryDataList.size(); subEntryIndex++) {
			Map<String, Object> subEntryData = packetSubEntryDataList.get(subEntryIndex);
			subEntryData.remove("$pk");
			subEntryData.remove("$id");
			DynamicObject newSubEntry = subEntrys.addNew();
			for (Map.Entry<String, Object> entryData : subEntryData.entrySet()) {
				String subEntryFieldKey = entryData.getKey();
				IDataEntityProperty prop = getProperty(properties, subEntryFieldKey);
				if (prop != null) {
					Object value = entryData.getValue();
					if (prop instanceof BasedataProp) {
						List<String> bdValInfo =
								getSubEntryBdValInfo(allData, subEntryKey, entryLine, subEntryIndex, prop);
						if (prop instanceof CreaterProp) {
							setBillCreatorObjVal(newSubEntry, bdValInfo,
									(BasedataProp) prop, dataMap);
						} else if (prop instanceof ModifierProp) {
							// do nothing, 不需要补充修改人
						} else {
							setBaseDataObjVal(newSubEntry, bdValInfo,
									(BasedataProp) prop, dataMap);
						}
					} else if (prop instanceof MulBasedataProp) {
						// 子分录中的多选基础资料跳过
						continue;
					} else if (prop instanceof DateTimeProp) {
						newSubEntry.set(prop, D.t(value));
					} else if (prop instanceof DecimalProp) {
						newSubEntry.set(prop, D.n(value));
					} else if (prop instanceof BooleanProp) {
						newSubEntry.set(prop, D.x(value));
					} else {
						newSubEntry.set(prop, value);
					}
				}
			}
		}
	}

	// Turns content[i] of an entry field's reference map into the [type, number field, id, number]
	// list. Each content element is [id, number] or [id, number, type], and a third element
	// overrides the map's "type". Example: [[5,"U1"]] with type "t" and numberField "number" gives
	// ["t","number","5","U1"] for row 0. A field with no reference map yields an empty list.
	private static List<String> getEntryBdValInfo(Map<String, Object> bdMap, int i, IDataEntityProperty prop) {
		Map<String, String> bdValueMap =
				(Map<String, String>) bdMap.get(prop.getName());
		List<String> bdValInfo = new ArrayList<>(4);
		if (bdValueMap != null) {
			JSONArray arrays =
					(JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
			if (arrays.get(i) != null) {
				JSONArray value = arrays.getJSONArray(i);
				if (value.size() > 2) {
					bdValInfo.add(value.getString(2));
				} else {
					bdValInfo
							.add(bdValueMap.get("type"));
				}
				bdValInfo.add(bdValueMap.get(JsonResolveHelper.NUMBER_FIELD));
				bdValInfo.add(value.getString(0));
				bdValInfo.add(value.getString(1));
			}
		}
		return bdValInfo;
	}

	// Same layout as getEntryBdValInfo, one level deeper at content[entryLine][subEntryIndex]. An
	// empty list is returned when that slot holds null.
	private static List<String> getSubEntryBdValInfo(Map<String, Object> allData, String subEntryKey, int entryLine, int subEntryIndex, IDataEntityProperty prop) {
		Map<String, Object> packetSubBdMap =
				(Map<String, Object>) allData.get(subEntryKey);
		Map<String, String> bdValueMap = (Map<String, String>) packetSubBdMap
				.get(prop.getName());
		List<String> bdValInfo = new ArrayList<>(4);
		JSONArray arrays =
				(JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
		arrays = arrays.getJSONArray(entryLine);
		if (arrays.get(subEntryIndex) != null) {
			JSONArray v = arrays.getJSONArray(subEntryIndex);
			if (v.size() > 2) {
				bdValInfo.add(v.getString(2));
			} else {
				bdValInfo
						.add(bdValueMap.get("type"));
			}
			bdValInfo.add(bdValueMap.get(JsonResolveHelper.NUMBER_FIELD));
			bdValInfo.add(v.getString(0));
			bdValInfo.add(v.getString(1));
			return bdValInfo;
		}
		return Collections.emptyList();
	}

	// Values of the "comparekey" setting in ricc_initconfig; getBdQueryMethod reads it and
	// getBdFromFilter switches on it.
	interface BaseDataQueryMethods {
		/**
		 * 仅根据ID查询
		 */
		int ONLY_ID = 0;
		/**
		 * 仅根据编码查询
		 */
		int ONLY_NUMBER = 1;
		/**
		 * 根据ID或者编码查询
		 */
		int ID_OR_NUMBER = 2;
		/**
		 * 根据ID和编码查询
		 */
		int ID_AND_NUMBER = 3;
	}

	// Returns -1 when no ricc_initconfig record is found, which getBdFromFilter handles like
	// ID_AND_NUMBER. The filter array is empty, so the value comes from whichever record
	// loadSingleFromCache returns.
	private static int getBdQueryMethod() {
		int key = -1;
		DynamicObject data =
				BusinessDataServiceHelper.loadSingleFromCache("ricc_initconfig", "id,comparekey", new QFilter[0]);
		if (data != null) {
			key = data.getInt("comparekey");
		}
		return key;
	}

}
