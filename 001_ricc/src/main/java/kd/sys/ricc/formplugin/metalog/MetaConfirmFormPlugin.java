/*
 * Backs a metadata change-log confirmation form in which each parent entry row owns a sub entry of
 * change records, each with a confirmation status. beforeDoOperation checks the selection for the
 * sub-compare, confirm, cancel and compare operations. afterDoOperation then opens a diff view, or
 * writes status, user and date into the model and saves it through the save operation. Every
 * confirm or cancel ends in dealSumData, which rebuilds a per-operator summary entry from all sub
 * rows. compareEntry fetches logs for one parent row from the chosen log center and hands the
 * matching versions to showMerge, which opens the modal diff form.
 */
package kd.sys.ricc.formplugin.metalog;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.metadata.log.MetaLog;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 元数据变更日志确认表单插件
 * 按确认人汇总子分录的总数量、已确认数量及未确认数量
 */
public class MetaConfirmFormPlugin extends AbstractFormPlugin{
    /** 日志 */
    private final static Log logger = LogFactory.getLog(MetaConfirmFormPlugin.class);
    /** 资源所属项目 */
    private final static String SYS_RICC_PLATFORM = "sys-ricc-platform";
    // 字段标识
    private final static String LAST_DYM = "lastDym";
    /**
     * Custom-parameter key for the newer log's data in the diff form; LAST_DYM carries the older
     * one.
     */
    private final static String BASE_DYM = "baseDym";
    private final static String OP_SUB_COMPARE = "subcompare";
    private final static String OP_COMPARE = "compare";
    /**
     * Parent entry; each of its rows holds its own SUB_ENTRY_ENTITY collection, which the confirm,
     * cancel and sub-compare operations act on.
     */
    private final static String ENTRY_ENTITY = "entryentity";
    private final static String SUB_ENTRY_ENTITY = "subentryentity";
    private final static String OP_CONFIRM = "confirm";
    /**
     * Boolean row field read by setEntryOperationVisible to decide whether the comparedetail
     * operation is shown on that row.
     */
    private final static String HASDIFF = "hasdiff";
    private final static String OP_CANCEL = "cancel";
    private final static String CONFIRMSTATUS = "confirmstatus";
    private final static String CONFIRMUSER = "confirmuser";
    private final static String CONFIRMDATE = "confirmdate";
    /**
     * Parent-row status, set from the sub rows' statuses after confirm or cancel.
     */
    private final static String ENTRYCONFIRMSTATUS = "entryconfirmstatus";
    // 子分录确认状态值
    private final static String CONFIRM_STATUS = "1";
    /**
     * Status "0" means unconfirmed; all status checks compare strings against these two values, so
     * a status that is neither counts as neither.
     */
    private final static String CANCEL_STATUS = "0";

    @Override
    public void initialize() {
        // The package-data listener is attached during initialize so it is in place before the
        // entry grid first renders its rows.
        super.initialize();
        // 设置分录操作列是否可见
        setEntryOperationVisible();
    }

    /**
     * Only the item-click listener for subtoolbarap is added here; super.registerListener is not
     * called.
     */
    @Override
    public void registerListener(EventObject e){
        //注册事件
        this.addItemClickListeners("subtoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        dealSumData();
        // The summary rows written by dealSumData go through setValue, so the dirty flag is
        // cleared again to keep the bound form from counting as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 操作执行前事件
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), OP_SUB_COMPARE)) {
            EntryGrid entryGrid = this.getControl(SUB_ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // Exactly two rows are required because afterDoOperation reads selectRows[0] and
            // selectRows[1] directly.
            if (selectRows.length != 2) {
                //请选择两行数据进行对比。
                this.getView().showTipNotification(ResManager.loadKDString("请选择两行数据进行对比。", "MetaConfirmFormPlugin_0", SYS_RICC_PLATFORM));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(operate.getOperateKey(), OP_CONFIRM)) {
            EntryGrid subEntryGrid = this.getControl(SUB_ENTRY_ENTITY);
            int[] selectRows = subEntryGrid.getSelectRows();
            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUB_ENTRY_ENTITY);
            // With rows selected, confirm is refused if any selected row is already "1"; with none
            // selected the whole sub entry is the target, so one confirmed row anywhere refuses it
            // (statuses 0,1,0 with no selection are rejected).
            boolean isExist = false;
            if (selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject obj = subEntryEntity.get(selectRow);
                    if (StringUtils.equals(obj.getString(CONFIRMSTATUS), CONFIRM_STATUS)) {
                        isExist = true;
                        break;
                    }
                }
            } else {
                Optional<DynamicObject> confirmstatus = subEntryEntity.stream()
                        .filter(o -> StringUtils.equals(o.getString(CONFIRMSTATUS), CONFIRM_STATUS)).findAny();
                isExist = confirmstatus.isPresent();
            }
            if (isExist) {
                //请选择待确认的数据进行确认。
                this.getView().showTipNotification(ResManager.loadKDString("请选择待确认的数据进行确认。", "MetaConfirmFormPlugin_1", SYS_RICC_PLATFORM));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(operate.getOperateKey(), OP_CANCEL)) {
            EntryGrid subEntryGrid = this.getControl(SUB_ENTRY_ENTITY);
            int[] selectRows = subEntryGrid.getSelectRows();
            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUB_ENTRY_ENTITY);
            // Mirror of the confirm check: cancel is refused if any targeted row, selected or all,
            // still has status "0".
            boolean isExist = false;
            if (selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject obj = subEntryEntity.get(selectRow);
                    if (StringUtils.equals(obj.getString(CONFIRMSTATUS), CANCEL_STATUS)) {
                        isExist = true;
                        break;
                    }
                }
            } else {
                Optional<DynamicObject> confirmstatus = subEntryEntity.stream()
                        .filter(o -> StringUtils.equals(o.getString(CONFIRMSTATUS), CANCEL_STATUS)).findAny();
                isExist = confirmstatus.isPresent();
            }
            if (isExist) {
                //请选择已确认的数据进行取消确认。
                this.getView().showTipNotification(ResManager.loadKDString("请选择已确认的数据进行取消确认。", "MetaConfirmFormPlugin_2", SYS_RICC_PLATFORM));
                args.setCancel(true);
            }
        }else if(StringUtils.equals(operate.getOperateKey(), OP_COMPARE)){
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // Only one parent row may be selected, although afterDoOperation takes the row from
            // the current-row index rather than the selection.
            if (selectRows.length != 1) {
                //请选择一行数据进行对比。
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行对比。", "MetaConfirmFormPlugin_3", SYS_RICC_PLATFORM));
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作后事件
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // A null operation result counts as failure, so none of the follow-up steps run.
        boolean isSuccess = evt.getOperationResult() != null && evt.getOperationResult().isSuccess();
        if (isSuccess) {
            if (StringUtils.equals(operateKey, OP_SUB_COMPARE)) {
                EntryGrid entryGrid = this.getControl(SUB_ENTRY_ENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SUB_ENTRY_ENTITY);
                DynamicObject srcObj = entryEntity.get(selectRows[0]);
                DynamicObject tarObj = entryEntity.get(selectRows[1]);
                long metaverSrc = Long.valueOf(srcObj.getLong("metaver"));
                long metaverTar = Long.valueOf(tarObj.getLong("metaver"));
                // The row with the lower metaver is always passed first: metavers 5 and 3 give
                // showMerge(row with 3, row with 5), whatever the selection order.
                if (metaverSrc > metaverTar) {
                    // 对比
                    MetaLogDataHelper.showMerge(tarObj, srcObj, this.getView());
                } else {
                    // 对比
                    MetaLogDataHelper.showMerge(srcObj, tarObj, this.getView());
                }
            } else if (StringUtils.equals(operateKey, OP_CONFIRM)) {
                DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUB_ENTRY_ENTITY);
                EntryGrid subEntryGrid = this.getControl(SUB_ENTRY_ENTITY);
                int[] selectRows = subEntryGrid.getSelectRows();
                // Same targeting rule as the check before the operation: only the selected rows,
                // or every sub row when none is selected, get status "1", the current user and the
                // current time.
                if (selectRows.length > 0) {
                    for (int selectRow : selectRows) {
                        this.getModel().setValue(CONFIRMSTATUS, CONFIRM_STATUS, selectRow);
                        this.getModel().setValue(CONFIRMUSER, RequestContext.get().getCurrUserId(), selectRow);
                        this.getModel().setValue(CONFIRMDATE, new Date(), selectRow);
                    }
                } else {
                    for (int row = 0; row < subEntryEntity.size(); row++) {
                        this.getModel().setValue(CONFIRMSTATUS, CONFIRM_STATUS, row);
                        this.getModel().setValue(CONFIRMUSER, RequestContext.get().getCurrUserId(), row);
                        this.getModel().setValue(CONFIRMDATE, new Date(), row);
                    }
                }
                // 校验子分录确认状态为未确认是否存在未确认数据，不存在时，将当前父分录确认状态更新为确认状态
                int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                // The parent row becomes "1" only when no sub row in the current sub entry still
                // has "0"; otherwise its status is left unchanged.
                Optional<DynamicObject> confirmStatus = subEntryEntity.stream()
                        .filter(o -> StringUtils.equals(o.getString(CONFIRMSTATUS), CANCEL_STATUS)).findAny();
                if (!confirmStatus.isPresent()) {
                    this.getModel().setValue(ENTRYCONFIRMSTATUS, CONFIRM_STATUS, index);
                }
                // The whole data entity, with all parent rows, is saved through the save operation
                // of ricc_meta_confirm before the summary is rebuilt.
                OperationServiceHelper.executeOperate("save", "ricc_meta_confirm", new DynamicObject[]{this.getModel().getDataEntity(true)});
                // 汇总确认信息
                dealSumData();
            } else if (StringUtils.equals(operateKey, OP_CANCEL)) {
                EntryGrid subEntryGrid = this.getControl(SUB_ENTRY_ENTITY);
                int[] selectRows = subEntryGrid.getSelectRows();
                DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUB_ENTRY_ENTITY);
                if (selectRows.length > 0) {
                    for (int selectRow : selectRows) {
                        this.getModel().setValue(CONFIRMSTATUS, CANCEL_STATUS, selectRow);
                        this.getModel().setValue(CONFIRMUSER, null, selectRow);
                        this.getModel().setValue(CONFIRMDATE, null, selectRow);
                    }
                } else {
                    for (int row = 0; row < subEntryEntity.size(); row++) {
                        this.getModel().setValue(CONFIRMSTATUS, CANCEL_STATUS, row);
                        this.getModel().setValue(CONFIRMUSER, null, row);
                        this.getModel().setValue(CONFIRMDATE, null, row);
                    }
                }
                // 设置分录确认状态为未确认
                int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                // The parent row is set to "0" even when only some of its sub rows were cancelled,
                // because any cancelled row leaves it not fully confirmed.
                this.getModel().setValue(ENTRYCONFIRMSTATUS, CANCEL_STATUS, index);
                OperationServiceHelper.executeOperate("save", "ricc_meta_confirm", new DynamicObject[]{this.getModel().getDataEntity(true)});
                // 汇总确认信息
                dealSumData();
            }else if(StringUtils.equals(operateKey, OP_COMPARE)){
                int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                DynamicObject entryObj = entryEntity.get(index);
                // The current parent row is compared against the target center's logs; its srcid,
                // srcversion and tarversion drive the lookup.
                compareEntry(entryObj);
            }
        }
    }

    /**
     * 元数据对比分录
     * @param entryData
     */
    private void compareEntry(DynamicObject entryData){
        // 获取元数据服务连接信息
        List<String> metaIds = Collections.singletonList(entryData.getString("srcid"));
        // 0 is passed when no log data center is chosen; how the helper treats 0 is decided there.
        final Long destAccountPk = loadLogCenter();
        final String targetCenterUser = (String)this.getModel().getValue("targetdatacenteruser");
        CustomApiResult<List<MetaLog>> customApiResult = null;
        try {
            customApiResult = MetaLogDataHelper.getTarMetaLogDatas(metaIds, destAccountPk, targetCenterUser);
            // A failed API status shows the returned message and stops without touching the view
            // further.
            if (!customApiResult.isStatus()) {
                this.getView().showErrorNotification(customApiResult.getMessage());
                return;
            }
            if (CollectionUtils.isNotEmpty(customApiResult.getData())){
                // Logs are grouped by metaId and only those of this row's srcid are kept, then
                // only those whose metaver equals tarversion or srcversion: metavers 3, 4 and 7
                // with src 7 and tar 3 keep 3 and 7.
                Map<String, List<MetaLog>> metaLogMap = customApiResult.getData().stream()
                        .collect(Collectors.groupingBy(o -> o.getMetaId()));
                List<MetaLog> metaLogs = metaLogMap.get(entryData.getString("srcid"));
                if (CollectionUtils.isNotEmpty(metaLogs)){
                    Long tarVersion = entryData.getLong("tarversion");
                    Long srcVersion = entryData.getLong("srcversion");
                    metaLogs = metaLogs.stream().filter(o -> Long.parseLong(o.getMetaver()) == tarVersion.longValue() ||
                            Long.parseLong(o.getMetaver()) == srcVersion.longValue()).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(metaLogs)){
                        // With two or more matches only the first two are compared and the higher
                        // metaver becomes src (base data, newCommitId), so 3 and 7 give
                        // showMerge(log 7, log 3); a single match is shown alone with no target.
                        if (metaLogs.size() > 1){
                            long metaverSrc = Long.parseLong(metaLogs.get(0).getMetaver());
                            long metaverTar = Long.parseLong(metaLogs.get(1).getMetaver());
                            if (metaverSrc > metaverTar){
                                showMerge(metaLogs.get(0), metaLogs.get(1));
                            } else{
                                showMerge(metaLogs.get(1), metaLogs.get(0));
                            }
                        }else {
                            showMerge(metaLogs.get(0), null);
                        }
                    }
                }
            }
        }catch (Exception e){
            // 元数据差异比对构造分录失败
            logger.error("元数据差异比对构造分录失败", e);
            // Placeholders are positional: %1$s takes the trace id and %2$s the exception message,
            // so the order of the arguments is fixed. Parse errors on metaver and null versions
            // also end up in this branch.
            String error = String.format(ResManager.loadKDString("元数据差异比对构造分录失败，错误信息“%2$s”，错误日志TraceId“%1$s”", "MetaConfirmFormPlugin_4"
                    , SYS_RICC_PLATFORM, new Object[0]), RequestContext.get().getTraceId(), e.getMessage());
            this.getView().showErrorNotification(error);
        }
    }

    /**
     * 汇总并设置行数据
     */
    private void dealSumData(){
        // Sub rows of every parent row are flattened together, not just those of the current one,
        // so the summary covers the whole document.
        DynamicObjectCollection entryObjs = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(entryObjs)) {
            DynamicObjectCollection metaConfirmDetail = new DynamicObjectCollection();
            // 获取源元数据分析日志记录数据
            entryObjs.stream().forEach(o -> metaConfirmDetail.addAll(o.getDynamicObjectCollection(SUB_ENTRY_ENTITY)));

            if (CollectionUtils.isNotEmpty(metaConfirmDetail)) {
                // Grouping is by the operator's id. Each operator gets one summary row: 3 sub rows
                // of which 2 are "1" give totalnum 3, confirmednum 2, unconfirnum 1. unconfirnum
                // counts every row not "1".
                Map<Long, List<DynamicObject>> detailsByOperator = metaConfirmDetail.stream()
                        .collect(Collectors.groupingBy(o -> o.getDynamicObject("operator").getLong("id")));
                // Old summary rows are deleted first and exactly one row per operator is created,
                // so the write index below stays within range.
                this.getModel().deleteEntryData("unconfirmentry");
                this.getModel().batchCreateNewEntryRow("unconfirmentry",detailsByOperator.size());
                //添加每一行数据
                int index = 0;
                for (Map.Entry<Long, List<DynamicObject>> mapEntry : detailsByOperator.entrySet()) {
                    this.getModel().setValue("relationuser", mapEntry.getKey(), index);
                    this.getModel().setValue("totalnum", mapEntry.getValue().size(),index);
                    long confirmStatusNum = mapEntry.getValue().stream()
                            .filter(o -> StringUtils.equals(o.getString(CONFIRMSTATUS), CONFIRM_STATUS)).count();
                    this.getModel().setValue("confirmednum", confirmStatusNum,index);
                    this.getModel().setValue("unconfirnum", mapEntry.getValue().size() - confirmStatusNum,index);
                    index++;
                }
            }
        }
        // The summary is display-only and must not leave the form marked as changed; this also
        // runs when there are no entries and the summary is left as it was.
        this.getModel().setDataChanged(false);
    }

    /**
     * 查看对比结果
     * @param src 源数据
     * @param target 目标数据
     */
    private void showMerge(MetaLog src, MetaLog target) {
        // Opens ricc_metadatadiff as a modal, with src as the newer side (BASE_DYM, newCommitId)
        // and the bizappid parameter set to the number of src's business app.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_metadatadiff");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BASE_DYM, src.getData());
        parameter.setCustomParam("bizappid", EntityMetadataCache.getAppInfo(src.getBizAppId()).getNumber());
        parameter.setCustomParam("newCommitId", src.getMetaver());
        if (target != null) {
            parameter.setCustomParam(LAST_DYM, target.getData());
            parameter.setCustomParam("oldCommitId", target.getMetaver());
            parameter.setCustomParam("isNotShowTree", "false");
        } else {
            parameter.setCustomParam(LAST_DYM, "");
            parameter.setCustomParam("oldCommitId", "0");
            parameter.setCustomParam("isNotShowTree", "true");
        }
        this.getView().showForm(parameter);
    }

    /**
     * 设置分录操作列是否可见
     */
    private void setEntryOperationVisible() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Runs for each packaged cell. hasdiff is read from the row first, and only cells of an
        // operation column are changed, by hiding their comparedetail item when the row has no
        // difference.
        entryGrid.addPackageDataListener(pkgEvent -> {
            boolean hasDiff = pkgEvent.getRowData().getBoolean(HASDIFF);
            Object source = pkgEvent.getSource();
            boolean isOperationColumn = source instanceof OperationColumn;
            if (isOperationColumn) {
                List<OperationColItem> operationColItems = (List)pkgEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("comparedetail".equalsIgnoreCase(operationColItem.getOperationKey()) && !hasDiff) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * 获取日志数据中心ID，未选择时返回0
     */
    private Long loadLogCenter(){
        // Reads the logdatacenter reference and returns its id, or 0 when the field is empty.
        DynamicObject obj = (DynamicObject) this.getModel().getValue("logdatacenter");
        if (obj != null){
            return obj.getLong("id");
        }
        return 0L;
    }
}
