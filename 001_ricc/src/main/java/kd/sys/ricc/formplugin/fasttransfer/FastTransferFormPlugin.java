/*
 * Runs a transfer dialog where the user picks target data centers, each with a user and transfer
 * type, for the packets passed in through the "selectRows" custom parameter. Registering the F7
 * listener makes center lookups skip centers already chosen and apply the data center filter.
 * Setting a center fills that row's user. The "ok" operation is validated in beforeDoOperation,
 * and on success afterDoOperation opens a modal progress form whose close also closes this dialog.
 * A sync confirmation answered Yes under "transferandsyn" opens the same progress form, and
 * "preview" checks the focused row before opening a preview form.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.sync.SyncUtil;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TransferUtil;

/**
 * 快速传输表单插件
 */
public class FastTransferFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Shared logger for this plugin class.
	 */
	private static final Log log = LogFactory.getLog(FastTransferFormPlugin.class);
	/**
	 * Action id that links the progress form's close callback to closedCallBack, so closing the
	 * progress form also closes this dialog.
	 */
	private static final String PROGRESS_CLOSE = "progressclose";

	/**
	 * Registers this plugin as the F7 listener of the target center field, so beforeF7Select runs
	 * whenever that lookup opens.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit targetDataCenter = this.getControl("targetdatacenter");
		targetDataCenter.addBeforeF7SelectListener(this);
	}

    /**
     * Fills defaults for a new dialog: the current center and users come first, then transfer
     * types, then tip rows built from the "transtips" custom parameter. That parameter is a JSON
     * string read into a LinkedHashMap, which keeps its key order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
		// 默认当前中心及负责人
		TransferUtil.setDefaultCenterAndUserMulti(this.getView());
		// 设置传输方式
		TransferUtil.setEntryTransferType(getView());
		String transTipMapStr = (String) this.getView().getFormShowParameter().getCustomParam("transtips");
		LinkedHashMap transTipMap = SerializationUtils.fromJsonString(transTipMapStr, LinkedHashMap.class);
		TransferUtil.fillTransTipEntry(this.getView(), transTipMap);
	}

    /**
     * Reacts only to a change of the target center. It uses the row index of the first change in
     * the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if ("targetdatacenter".equals(key)) {
			DynamicObject newCenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// Clearing the center returns here and leaves the row's existing user value unchanged.
			if (newCenter == null) {
				return;
			}
			long newCenterId = newCenter.getLong("id");
			// Fills the row's user from the latest transfer user lookup for the new center.
			// Transfer types are then set again, because they depend on the chosen centers.
			this.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(newCenterId),
					rowIndex);
			// 设置传输方式
			TransferUtil.setEntryTransferType(this.getView());
		}
	}

	/**
	 * Gatekeeper for both operations: a failed check cancels the operation, so afterDoOperation
	 * never sees a rejected "ok".
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate operate = (AbstractOperate) args.getSource();
			String opKey = operate.getOperateKey();
			if (StringUtils.equals("ok", opKey)) {
				// 数据校验
				DynamicObjectCollection targetDataEntry = getModel().getDataEntity(true).getDynamicObjectCollection(
						"targetdataentry");
				// transferValidate returns the first failure message, or null when every check
				// passes.
				String errMsg = transferValidate(targetDataEntry);
				if (StringUtils.isNotEmpty(errMsg)) {
					args.setCancel(true);
					this.getView().showTipNotification(errMsg);
					return;
				}
				// When any row asks for sync, SyncUtil shows a confirmation box; a Yes under
				// "transferandsyn" is handled in confirmCallBack.
				if (TransferUtil.isHasSyn(targetDataEntry)) {
					SyncUtil.showSyncMessageBox(this.getView(), args, this.getPluginName());
				}
			} else if (StringUtils.equals("preview", opKey)) {
				// Preview checks only the focused row, because preview itself uses only that row.
				int focusRow = this.getFocusRow();
				Object destAccount = this.getModel().getValue("targetdatacenter", focusRow);
				Object targetCenterUser = this.getModel().getValue("targetdatacenteruser", focusRow);
				if (Objects.isNull(destAccount) || Objects.isNull(targetCenterUser)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请填写目标数据中心或目标数据中心用户。", "FastTransferFormPlugin_0",
									"sys-ricc-platform", new Object[0]));
					args.setCancel(true);
				}
			}
		}
	}

	/**
	 * Checks required fields first. Then, for each row whose center has a known environment role,
	 * it checks every selected packet and returns the first failure message. A packet fails if its
	 * status cannot be uploaded to that environment. A metadata packet also fails if it is under
	 * control and no confirmed change record exists for it and that center. Returns null when
	 * nothing fails.
	 */
	private String transferValidate(DynamicObjectCollection targetDataEntry) {
		// 必输校验
		String errMsg = TransferUtil.mustInputValidate(targetDataEntry);
		if (StringUtils.isNotEmpty(errMsg)) {
			return errMsg;
		}

		// Loads status, type and the sub-packet custom tag of the selected packets, plus every
		// change confirmation record that points at one of them.
		DynamicObjectCollection packets = QueryServiceHelper.query(
				"ricc_datapacket",
				"status,packettype,id,subdatapacket.custparam_tag",
				new QFilter("id", "in", this.getSelectPacketIds()).toArray());

		DynamicObjectCollection metaConfirmCollection = QueryServiceHelper.query("ricc_meta_confirm",
				"id,headerconfirmstatus,targetdatacenter,package",
				new QFilter("package", "in", this.getSelectPacketIds()).toArray());

		// Groups confirmation records by packet id. With no records the map stays empty, and a
		// lookup yields null, which the isEmpty check below treats as missing.
		Map<Long, List<DynamicObject>> confirmObjMap = new HashMap<>();
		if (CollectionUtils.isNotEmpty(metaConfirmCollection)) {
			confirmObjMap = metaConfirmCollection.stream().collect(Collectors.groupingBy(o -> o.getLong("package")));
		}

		for (DynamicObject targetData : targetDataEntry) {
			DynamicObject targetDataCenter = targetData.getDynamicObject("targetdatacenter");
			if (targetDataCenter != null) {
				// 控制目标数据中心所属环境，是否能够上传此状态的传输包
				String tarEvnType = targetDataCenter.getString("evnType");
				EnvRoleEnum tarEnvRole = EnvRoleEnum.fromVal(tarEvnType);
				// A center whose environment type maps to no role skips every packet check.
				if (tarEnvRole == null) {
					continue;
				}
				for (DynamicObject packet : packets) {
					String status = packet.getString("status");
					boolean canUpload = SysParaUtil.canUploadPacketStatusInEnvType(tarEnvRole.getVal(), status);
					if (!canUpload) {
						return String.format(
								ResManager.loadKDString(
										"您选择的目标数据中心[%s]只能上传审核状态的传输包，请先提交审核后再操作。", "FastTransferFormPlugin_1",
										"sys-ricc-platform", new Object[0]), targetDataCenter.getString("name"));
					}
					String packetType = packet.getString("packettype");
					if (StringUtils.equals(packetType, DataPacketTypeEnum.METADATA.getVal())) {
						String custerParam = (String) packet.get("subdatapacket.custparam_tag");
						JSONObject custerMap = JSON.parseObject(custerParam);
						Object isControlValue = custerMap.get("isControl");
						// A missing isControl counts as true, so only an explicit false in the
						// custom tag lets a metadata packet skip the confirmation checks.
						boolean isControl = (isControlValue == null || (Boolean) isControlValue);
						boolean isMetaControlled = targetDataCenter.getBoolean("ismetacontrolled");
						// The confirmation checks apply only when both the center is
						// metadata-controlled and the packet is controlled.
						if (isMetaControlled && isControl) {
							List<DynamicObject> objs = confirmObjMap.get(packet.getLong("id"));
							if (CollectionUtils.isEmpty(objs)) {
								return String.format(ResManager.loadKDString(
										"您选择的目标数据中心[%s]元数据传输受控，请先通过【元数据对比】生成变更确认单且确认变更后再进行传输。",
										"FastTransferFormPlugin_6", "sys-ricc-platform", new Object[0]),
										targetDataCenter.getString("name"));
							}
							// Example: packet 100 has confirmations only for centers 1 and 2.
							// Choosing center 3 fails here, even though the packet has records.
							Optional<DynamicObject> isPresentOption = objs.stream().filter(
									o -> o.getLong("targetdatacenter") == targetDataCenter.getLong("id")).findFirst();
							if (!isPresentOption.isPresent()) {
								return String.format(ResManager.loadKDString(
										"您选择的目标数据中心[%s]元数据传输受控，请先通过【元数据对比】生成变更确认单且确认变更后再进行传输。",
										"FastTransferFormPlugin_6", "sys-ricc-platform", new Object[0]),
										targetDataCenter.getString("name"));
							}

							// Even when a record exists for this center, any record for it whose
							// header confirm status is "0" also fails with the same message.
							Optional<DynamicObject> first = objs.stream().filter(
											o -> o.getLong("targetdatacenter") == targetDataCenter.getLong("id")
													&& StringUtils.equals(o.getString("headerconfirmstatus"), "0"))
									.findFirst();
							if (first.isPresent()) {
								return String.format(ResManager.loadKDString(
										"您选择的目标数据中心[%s]元数据传输受控，请先通过【元数据对比】生成变更确认单且确认变更后再进行传输。",
										"FastTransferFormPlugin_6", "sys-ricc-platform", new Object[0]),
										targetDataCenter.getString("name"));
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads the focus row before branching. The progress form opens only for a successful "ok",
	 * while preview runs without checking the operation result.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		int focusRow = this.getFocusRow();
		if (StringUtils.equals("ok", opKey) && args.getOperationResult().isSuccess()) {
			this.showSyncProgress();
		}
		if (StringUtils.equals("preview", opKey)) {
			this.preview(focusRow);
		}
	}

	/**
	 * Returns the focused row index of the target entry grid, which preview and its pre-check both
	 * use.
	 */
	private int getFocusRow() {
		EntryGrid entryGrid = this.getControl("targetdataentry");
		return entryGrid.getEntryState().getFocusRow();
	}

	/**
	 * Rebuilds the selected packet ids from "selectRows" and builds login parameters from the
	 * focused row's center and user. The center value is cast without a null check, so this relies
	 * on beforeDoOperation having rejected empty values. The ids and login parameters are passed
	 * JSON-encoded, with previewType "packetToTar", to the preview form.
	 */
	private void preview(int focusRow) {
		String selectRowsStr = (String) getView().getFormShowParameter().getCustomParam("selectRows");
		ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);

		DynamicObject destAccount = (DynamicObject) this.getModel().getValue("targetdatacenter", focusRow);
		long destAccountPk = (long) destAccount.getPkValue();
		String targetCenterUser = (String) this.getModel().getValue("targetdatacenteruser", focusRow);
		Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
		Map<String, Object> showParam = new HashMap<>(2);
		showParam.put("previewType", "packetToTar");

		List<Object> selectIdList = Arrays.stream(listSelectedRows.getPrimaryKeyValues())
				.collect(Collectors.toList());
		showParam.put("selectIds", JSON.toJSONString(selectIdList));
		showParam.put("loginParams", JSON.toJSONString(loginParams));
		FormShowParameter formShowParameter = ShowParameterUtil.simpleFormShowParameter("ricc_dapacket_preview",
				showParam);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Collects only rows that have both a center and a non-empty user. The map is keyed by center
	 * id, and the type list is filled in the same order.
	 */
	private void showSyncProgress() {
		String selectRowsStr = (String) this.getView().getFormShowParameter().getCustomParam("selectRows");
		DynamicObjectCollection targetDataEntry = getModel().getDataEntity(true)
				.getDynamicObjectCollection("targetdataentry");
		Map<Long, String> targetDataMap = new LinkedHashMap<>(targetDataEntry.size());
		List<String> transferTypeList = new ArrayList<>(10);
		for (DynamicObject target : targetDataEntry) {
			if (target.getDynamicObject("targetdatacenter") != null
					&& StringUtils.isNotEmpty(target.getString("targetdatacenteruser"))) {
				// The map and the type list stay aligned by position only while center ids are
				// unique, which the exclusion filter in beforeF7Select supports; a repeated id
				// would overwrite its map entry but still add a type.
				targetDataMap.put(target.getDynamicObject("targetdatacenter").getLong("id"), target.getString("targetdatacenteruser"));
				transferTypeList.add(target.getString("transfertype"));
			}
		}

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("ricc_transferprogress");
		formShowParameter.setCustomParam("selectRows", selectRowsStr);
		formShowParameter.setCustomParam("targetdata", targetDataMap);
		formShowParameter.setCustomParam("transfertype", transferTypeList);
		// The close callback makes closedCallBack close this dialog once the progress form closes.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, PROGRESS_CLOSE));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Closes this dialog only when the returning form is the progress form.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (PROGRESS_CLOSE.equals(actionId)) {
			this.getView().close();
		}
	}

	/**
	 * Opens the progress form only on a Yes answer to the "transferandsyn" confirmation; any other
	 * answer leaves the dialog open.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if ("transferandsyn".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
			this.showSyncProgress();
		}
	}

	/**
	 * Deserializes "selectRows" again on each call, and transferValidate calls it twice, once for
	 * each query.
	 */
	private Object[] getSelectPacketIds() {
		String selectRowsStr = (String) getView().getFormShowParameter().getCustomParam("selectRows");
		ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);
		return listSelectedRows.getPrimaryKeyValues();
	}

	/**
	 * Only the target center lookup is changed. Centers already chosen in any row are excluded,
	 * and the data center filter from CommonUtil is always added.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String propertyName = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		if ("targetdatacenter".equals(propertyName)) {
			DynamicObjectCollection targetDataEntrys = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("targetdataentry");
			// 收集所有已选的目标数据中心，避免同一数据中心可以多次选择
			List<Long> selectDataCenterIds = targetDataEntrys.stream()
					.filter(targetData -> targetData.getDynamicObject("targetdatacenter") != null)
					.map(targetData -> targetData.getDynamicObject("targetdatacenter").getLong("id"))
					.collect(Collectors.toList());
			// The "not in" filter is added only when at least one center is already chosen.
			if (!selectDataCenterIds.isEmpty()) {
				QFilter filter = new QFilter("id", "not in", selectDataCenterIds);
				showParameter.getListFilterParameter().getQFilters().add(filter);
			}
			showParameter.setCustomParam("openStyle", "openStyle_f7");
			// 限制可选的数据中心范围
			showParameter.getListFilterParameter().getQFilters().add(CommonUtil.getDataCenterFilter());
		}
	}
}
