/*
 * Backs a list of metadata confirmation rows, where the selected list keys serve both as sub-entry
 * ids of ricc_meta_confirm documents and as primary keys of ricc_meta_confirm_detail records.
 * beforeDoOperation stops compare unless exactly two rows are selected. afterDoOperation refreshes
 * the list and, when the operation succeeded, does one of two things: it opens a version diff
 * through MetaLogDataHelper.showMerge, or it rewrites the confirm status of the selected
 * sub-entries and saves their parent documents. For comparedetail, getCompareData pairs the
 * focused record with the next lower version of the same metaid, and the list is sorted newest
 * first.
 */
package kd.sys.ricc.formplugin.metalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description: 元数据确认日志列表界面插件
 */
public class MetaConfirmListPlugin extends AbstractListPlugin {

    // 比对
    private static final String OP_COMPARE = "compare";
    // 确认
    public static final String OP_CONFIRM = "confirm";
    // 取消确认
    public static final String OP_CANCEL = "cancel";

    /**
     * Keys of the two-level entry structure: entries hold sub-entries, and each sub-entry carries
     * the status, user and date written by the confirm and cancel branches.
     */
    public static final String ENTRYENTITY = "entryentity";

    public static final String SUBENTRYENTITY = "subentryentity";

    public static final String CONFIRMSTATUS = "confirmstatus";

    public static final String CONFIRMUSER = "confirmuser";

    public static final String CONFIRMDATE = "confirmdate";

    public static final String ENTRYCONFIRMSTATUS = "entryconfirmstatus";

    // 确认状态，1确认，0未确认
    public static final String CONFIRM_STATUS = "1";
    public static final String CANCEL_STATUS = "0";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for item clicks on the toolbarap toolbar.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), OP_COMPARE) ) {
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            // Cancelling here is what lets afterDoOperation read selectDatas[0] and selectDatas[1]
            // without checking the count again.
            if (listSelectedRows.size() != 2 ) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择两行数据进行对比。", "MetaConfirmListPlugin_0",
                    "sys-ricc-platform", new Object[ 0 ] ));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Shows the newest log rows first by operatetime.
        e.setOrderBy("operatetime desc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        BillList billList = this.getView().getControl("billlistap");
        // The refresh runs before the result is checked, so the list reloads even when the
        // operation failed.
        billList.refresh();
        String operateKey = evt.getOperateKey();
        boolean isSuccess = evt.getOperationResult() != null && evt.getOperationResult().isSuccess();
        // A failed operation, or one that returned no result, does nothing beyond the refresh.
        if (isSuccess) {
            if (StringUtils.equals(operateKey, OP_COMPARE)) {
                // 比较差异
                ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
                // 获取选中行的两条数据用于对比
                DynamicObject[] selectDatas = getSelectRows(listSelectedRows);
                DynamicObject srcObj = selectDatas[0];
                DynamicObject tarObj = selectDatas[1];
                long metaverSrc = srcObj.getLong("metaver");
                long metaverTar = tarObj.getLong("metaver");
                // The loaded array follows load order, not click order, so the metaver test
                // decides which record is the older side; e.g. metaver 7 and 3 selected in either
                // order give showMerge(record 3, record 7).
                if (metaverSrc > metaverTar) {
                    MetaLogDataHelper.showMerge(tarObj, srcObj, this.getView());
                } else {
                    MetaLogDataHelper.showMerge(srcObj, tarObj, this.getView());
                }

            } else if (StringUtils.equals(operateKey, OP_CONFIRM)) {
                // 确认
                ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
                // 获取选中行所属的元数据确认日志
                DynamicObject[] selectDatas = getSelectDatas(listSelectedRows);
                // Each sub-entry whose id is among the selected keys is stamped confirmed with the
                // current user and time. Its parent entry's key is recorded once per entry,
                // however many of its sub-entries matched.
                if (listSelectedRows.size() > 0) {
                    List<String> entryIdList = new ArrayList<>();
                    // Matching uses List.contains, so each selected key must equal the sub-entry
                    // id value, type included.
                    List<Object> list = Arrays.asList(listSelectedRows.getPrimaryKeyValues());
                    Arrays.stream(selectDatas).forEach(selectRow -> selectRow.getDynamicObjectCollection(ENTRYENTITY)
                            .stream().forEach(o -> {
                                // The inner lambda cannot assign a local flag, so a mutable holder
                                // is used, created fresh for every entry.
                                AtomicBoolean isNeedDealEntry = new AtomicBoolean(false);
                                if (CollectionUtils.isNotEmpty(o.getDynamicObjectCollection(SUBENTRYENTITY))) {
                                    //子分录处理
                                    o.getDynamicObjectCollection(SUBENTRYENTITY).stream().forEach(f -> {
                                        if (list.contains(f.get("id"))) {
                                            isNeedDealEntry.set(true);
                                            f.set(CONFIRMSTATUS, CONFIRM_STATUS);
                                            f.set(CONFIRMUSER, RequestContext.get().getCurrUserId());
                                            f.set(CONFIRMDATE, new Date());
                                        }
                                    });
                                }
                                if (isNeedDealEntry.get()) {
                                    entryIdList.add(String.valueOf(o.getPkValue()));
                                }
                            }));
                    OperateOption operateOption = OperateOption.create();
                    // The touched entry keys are passed as one comma-joined text, e.g. entries 11
                    // and 12 give "11,12". They go together with the operation key to a save of
                    // the loaded documents.
                    operateOption.setVariableValue("entryid", entryIdList.stream().collect(Collectors.joining(",")));
                    operateOption.setVariableValue("op_key", operateKey);
                    OperationServiceHelper.executeOperate("save", "ricc_meta_confirm", selectDatas, operateOption);
                }
                // A second refresh runs after the save, so the list shows the statuses just
                // written.
                billList.refresh();
            } else if (StringUtils.equals(operateKey, OP_CANCEL)) {
                // 取消
                ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
                // 获取选中行所属的元数据确认日志
                DynamicObject[] selectDatas = getSelectDatas(listSelectedRows);
                // Mirrors the confirm branch, but writes status 0 and clears the confirming user
                // and date on each matched sub-entry.
                if (listSelectedRows.size() > 0) {
                    List<String> entryIdList = new ArrayList<>();
                    List<Object> list = Arrays.asList(listSelectedRows.getPrimaryKeyValues());
                    Arrays.stream(selectDatas).forEach(selectRow -> selectRow.getDynamicObjectCollection(ENTRYENTITY)
                            .stream().forEach(o -> {
                                AtomicBoolean isNeedDealEntry = new AtomicBoolean(false);
                                if (CollectionUtils.isNotEmpty(o.getDynamicObjectCollection(SUBENTRYENTITY))) {
                                    //子分录处理
                                    o.getDynamicObjectCollection(SUBENTRYENTITY).stream().forEach(f -> {
                                        if (list.contains(f.get("id"))) {
                                            isNeedDealEntry.set(true);
                                            f.set(CONFIRMSTATUS, CANCEL_STATUS);
                                            f.set(CONFIRMUSER, null);
                                            f.set(CONFIRMDATE, null);
                                        }
                                    });
                                }
                                if (isNeedDealEntry.get()) {
                                    entryIdList.add(String.valueOf(o.getPkValue()));
                                }
                            }));
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("entryid", entryIdList.stream().collect(Collectors.joining(",")));
                    operateOption.setVariableValue("op_key", operateKey);
                    OperationServiceHelper.executeOperate("save", "ricc_meta_confirm", selectDatas, operateOption);
                }
                billList.refresh();
            } else if (StringUtils.equals(operateKey, "comparedetail")) {
                // 查看比较差异
                FormOperate operate = (FormOperate) evt.getSource();
                ListSelectedRow listFocusRow = operate.getListFocusRow();
                // getCompareData returns null when the focused record or its version is not found,
                // and then no diff opens.
                DynamicObject[] compareDatas = getCompareData(listFocusRow.getPrimaryKeyValue());
                if (compareDatas != null) {
                    if (compareDatas.length == 2) {
                        //有历史版本直接比较
                        DynamicObject srcObj = compareDatas[0];
                        DynamicObject tarObj = compareDatas[1];
                        long metaverSrc = srcObj.getLong("metaver");
                        long metaverTar = tarObj.getLong("metaver");
                        if (metaverSrc > metaverTar) {
                            MetaLogDataHelper.showMerge(tarObj, srcObj, this.getView());
                        } else {
                            MetaLogDataHelper.showMerge(srcObj, tarObj, this.getView());
                        }
                    } else {
                        //没有历史版本跟自己比较
                        DynamicObject srcObj = compareDatas[0];
                        long metaverSrc = srcObj.getLong("metaver");
                        // With only one version, the diff is opened against the record itself, so
                        // both sides show the same content.
                        MetaLogDataHelper.showMerge(srcObj, srcObj, this.getView());
                    }
                }
            }
        }
    }

    /**
     * 获取元数据确认日志对象
     *
     * @param listSelectedRows
     * @return
     */
    private DynamicObject[] getSelectDatas(ListSelectedRowCollection listSelectedRows) {
        // Loads the ricc_meta_confirm documents that own any selected sub-entry, reading only the
        // fields the confirm and cancel branches use.
        return BusinessDataServiceHelper.load("ricc_meta_confirm",
                "billno,id, headerconfirmstatus,entryentity.id,entryentity.entryconfirmstatus,entryentity.subentryentity,subentryentity.id,subentryentity.confirmstatus,subentryentity.confirmuser,subentryentity.confirmdate,subentryentity.confirmstatus",
                new QFilter[] {new QFilter("entryentity.subentryentity.id", "in", listSelectedRows.getPrimaryKeyValues())});
    }

    /**
     * 获取选中行对应的元数据确认明细
     *
     * @param listSelectedRows
     * @return
     */
    private DynamicObject[] getSelectRows(ListSelectedRowCollection listSelectedRows) {
        DynamicObjectType itemType = EntityMetadataCache.getDataEntityType("ricc_meta_confirm_detail");
        // The selected list keys are used directly as ricc_meta_confirm_detail primary keys.
        return BusinessDataServiceHelper.load(listSelectedRows.getPrimaryKeyValues(), itemType);
    }

    /**
     * 获取比较差异数据
     *
     * @param srcMetaId
     * @return
     */
    private DynamicObject[] getCompareData(Object srcMetaId) {
        DynamicObjectType itemType = EntityMetadataCache.getDataEntityType("ricc_meta_confirm_detail");
        // The focused record is read only to learn its metaid and metaver.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(srcMetaId, itemType);
        if (obj != null) {
            String metaId = obj.getString("metaid");
            String metaVer = obj.getString("metaver");
            // Loads all versions of the same metaid, highest metaver first; the position logic
            // below depends on this order.
            DynamicObject[] objs =
                BusinessDataServiceHelper.load("ricc_meta_confirm_detail", "id, metaid,metaver,data_tag,data,bizappid",
                    new QFilter[] {new QFilter("metaid", "=", metaId)}, "metaver desc");
            if (objs != null && objs.length > 0) {
                OptionalInt indexOption = IntStream.range(0, objs.length)
                        .filter(o -> StringUtils.equals(objs[o].getString("metaver"), metaVer)).findFirst();
                if (indexOption.isPresent()) {
                    int index = indexOption.getAsInt();
                    DynamicObject srcMeta = objs[index];
                    // The last position holds the lowest version, so there is nothing older to
                    // compare with.
                    if (index == objs.length - 1) {
                        return new DynamicObject[] {srcMeta};
                    } else {
                        // Because the array is sorted descending, the first record with a smaller
                        // metaver is the next older version; e.g. versions 9, 5, 2 with source 5
                        // give index 1 and target 2.
                        OptionalInt tarMetaver = IntStream.range(0, objs.length)
                            .filter(o -> objs[o].getLong("metaver") < Long.parseLong(metaVer)).findFirst();
                        if (tarMetaver.isPresent()) {
                            return new DynamicObject[] {srcMeta, objs[tarMetaver.getAsInt()]};
                        }
                        // Reached when every record after the source has the same metaver as the
                        // source, so none is lower.
                        return new DynamicObject[] {srcMeta};
                    }
                }
            }
        }
        // Also returned when no record matches the focused record's metaver.
        return null;
    }

}
