/*
 * Exports and imports customers through the base JSON packet implementation with two export
 * adjustments. Before conversion, any invoice, payment or delivery customer reference that points
 * at the customer itself is cleared. After a batch is exported, the "bitindex" key is removed from
 * each record's data map. The special after-import hook does nothing.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>
 * 类描述：bd_customer （客户导入导出服务类）<br>
 */
public class CustomerImpl extends JsonDataPacketImpl {

	/**
	 * 导出前清除引用客户自身的开票、付款、收货客户字段
	 */
	@Override
	protected void beforeConvertToMap(DynamicObject[] batchData) {
		// This override does only the self-reference clearing; a null or empty batch is left as it
		// is.
		if (batchData != null && batchData.length > 0) {
			Arrays.stream(batchData).forEach(o->dealCustomerSelfDepData(o));
		}
	}


	/**
	 * Empty body: customers need no extra work after a batch import.
	 */
	protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
		// 客户导入后无需特殊处理
	}

	@Override
	protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
		// Each batch value is expected to be a map whose "data" entry is the record's field map;
		// null values and missing data maps are skipped. A value of any other type fails the
		// unchecked cast.
		for (Map.Entry<String, Object> entry : batchContentMap.entrySet()) {
			Map<String, Object> data = (Map<String, Object>) entry.getValue();
			if(data != null){
				Map<String, Object> billMap = (Map<String, Object>) data.get("data");
				if(billMap != null){
					billMap.remove("bitindex");
				}
			}

		}
	}

	/**
	 * The referenced customer's id is compared with the record's own id as strings. For example,
	 * customer 100 whose invoice customer is also 100 has that field set to null, while a payment
	 * customer of 200 is kept.
	 */
	private static void dealCustomerSelfDepData(DynamicObject o) {
		if(o == null){
			return;
		}
		if(o.getDynamicObject("invoicecustomerid") != null && StringUtils.equals(o.getDynamicObject("invoicecustomerid").getString("id"),o.getString("id"))){
			o.set("invoicecustomerid",null);
		}
		if(o.getDynamicObject("paymentcustomerid") != null && StringUtils.equals(o.getDynamicObject("paymentcustomerid").getString("id"),o.getString("id"))){
			o.set("paymentcustomerid",null);
		}
		if(o.getDynamicObject("delivercustomerid") != null && StringUtils.equals(o.getDynamicObject("delivercustomerid").getString("id"),o.getString("id"))){
			o.set("delivercustomerid",null);
		}
	}

}
