/*
 * Maintains a data comparison plan. The header picks a compare type (single config items or a
 * transfer packet), a target data center and a target user. Each entry row holds one config item
 * with its key fields, a data selection way (filter or manual) and the stored filter or selected
 * data. Field changes cascade through propertyChanged: a new packet rebuilds the entry from its
 * sub-packets, a new item fills its default key fields and export filter, and a new selection way
 * asks for confirmation when data is already stored. Popups and confirm dialogs read the clicked
 * row index from the page cache, so their callbacks depend on an earlier step having stored it.
 * The compare operation is cancelled unless the plan is saved and unchanged; once the operation
 * returns a report id, a scheduled task is dispatched and that report is opened.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.enums.DataSelectWayEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.OpenFilterFormUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 数据对比方案
 *
 */
public class DataComparePlanPlugin extends AbstractBasePlugIn implements HyperLinkClickListener,
    BeforeF7SelectListener {
    /**
     * Close-callback action id of the manual-select list opened by showConfigItemListF7;
     * closedCallBack routes it to setManualSelectData.
     */
    private static final String MANUAL_SELECT_CLOSE_ACTION = "manualselectcloseaction";
    /**
     * Operation key gated by beforeCompareCheck in beforeDoOperation and followed by task dispatch
     * in afterDoOperation.
     */
    private static final String COMPARE = "compare";
    private static final String COMPARE_REPORT = "comparereport";
    /**
     * Multilingual twin of FILTER_TERM; afterLoadData and afterCopyData copy its current-locale
     * text back into FILTER_TERM for each row.
     */
    private static final String FILTER_TERM_L = "filterterm_l";
    /**
     * Task class name given to ScheduleUtil.buildJobFormInfo when startCompareTask dispatches the
     * comparison job.
     */
    private static final String DATA_COMPARE_TASK =
        "kd.sys.ricc.formplugin.batchdatacompare.task.BatchDataCompareTask";
    /**
     * Key of the entry entity and also of its grid control, used both for model access and for
     * getEntryGrid.
     */
    private static final String RICC_COMPARE_ENTRY = "ricc_compare_entry";
    private static final String ITEM_ENTRY = "itemid";
    /**
     * Display field for the row's filter description; it is also a click target that opens the
     * filter condition form.
     */
    private static final String FILTER_TERM = "filterterm";
    /**
     * Hyperlink field of each row that shows the manual selection summary text; a hyperlink click
     * on it opens the selection list.
     */
    private static final String MANUAL_SEL_ITEM = "manualselitem";
    // 存储点击了第几行的缓存key
    private static final String CLICK_ROW_INDEX_CACHE = "clickRowIndexCache";
    // 存储切换的是哪种数据选择方式的缓存key
    private static final String DATA_SELECT_TYPE_CACHE = "dataSelectTypeCache";
    // 切换数据选择方式弹窗缓存key
    private static final String DATA_SELECT_ACTION = "dataSelectAction";
    // 关键字段
    private static final String KEY_FIELDS_ENTRY = "keyfieldsentry";
    // 关键字段显示
    private static final String KEY_FIELDS_ENTRY_SHOW = "keyfieldshow";

    /**
     * Wires the click, hyperlink and F7 events that the rest of this plugin handles.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on FILTER_TERM and KEY_FIELDS_ENTRY_SHOW are handled in click; the
        // MANUAL_SEL_ITEM hyperlink is handled in hyperLinkClick.
        this.addClickListeners(FILTER_TERM, MANUAL_SEL_ITEM, KEY_FIELDS_ENTRY_SHOW);
        // Grid hyperlink clicks reach hyperLinkClick, which opens the manual selection list for
        // the focused row.
        this.getEntryGrid().addHyperClickListener(this);
        BasedataEdit fieldEdit = this.getView().getControl("datapacket");
        // beforeF7Select adjusts the packet picker list before it opens.
        fieldEdit.addBeforeF7SelectListener(this);

    }

    /**
     * A new plan gets the default target center and user first, then entry columns matching the
     * initial compare type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBeforeCenterAndUser();
        this.setEntryFieldVisible();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The header keyfields field belongs to the older single-item plan format; a non-blank
        // value marks a plan saved in that format.
        String keyField = (String)getModel().getValue("keyfields");
        if (StringUtils.isNotBlank(keyField)) {
            // 旧方案的关键字段已不可用，提示用户重新配置方案
            String tip = ResManager.loadKDString("数据对比方案已升级为支持多配置项对比，原方案信息不可用，请重新配置方案。",
                "DataComparePlanPlugin_24", "sys-ricc-platform", new Object[0]);
            getView().showTipNotification(tip);
        }
        // Visibility is set before the rows are touched so the columns match the loaded compare
        // type.
        this.setEntryFieldVisible();
        DynamicObjectCollection packEntry = getModel().getEntryEntity(RICC_COMPARE_ENTRY);
        // FILTER_TERM is not filled from storage directly, so each row's display text is rebuilt
        // from the multilingual field in the user's locale.
        for (int i = 0; i < packEntry.size(); i++) {
            String exportFiltersDescMultilingual =
                ((OrmLocaleValue)getModel().getValue(FILTER_TERM_L, i)).getLocaleValue();
            getModel().setValue(FILTER_TERM, exportFiltersDescMultilingual, i);
        }
        // The copy loop above goes through setValue and would leave the model dirty;
        // beforeCompareCheck refuses to compare a dirty model, so the flag is reset for a freshly
        // opened plan.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The copy does not carry over the legacy header key fields value.
        this.getModel().setValue("keyfields", null);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(RICC_COMPARE_ENTRY);
        // Same per-row locale copy as in afterLoadData, so the copied rows show their filter text.
        for (int i = 0; i < entryEntity.size(); i++) {
            String exportFiltersDescMultilingual =
                ((OrmLocaleValue)getModel().getValue(FILTER_TERM_L, i)).getLocaleValue();
            getModel().setValue(FILTER_TERM, exportFiltersDescMultilingual, i);
        }
        this.setEntryFieldVisible();
    }

    /**
     * 默认设置目标数据中心和用户
     */
    private void setBeforeCenterAndUser() {
        // 设置目标数据中心和用户
        Object targetDataCenter = this.getView().getModel().getValue("targetdatacenter");
        // An existing target center is left as it is, and the user is then not defaulted either.
        if (targetDataCenter != null) {
            return;
        }
        // 取当前用户
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // 上一次选择的数据中心
        long dataCenter = getBeforeDataCenter(currentUserId);
        // Uses the center from the user's latest report, or the default center when there is none.
        getView().getModel().setValue("targetdatacenter", dataCenter);
        // 上一次选择的数据中心用户
        String phone = (String)getView().getModel().getValue("targetdatacenteruser");
        // The user field is filled only when empty, using the latest report for this user and
        // center, or the current user's phone.
        if (StringUtils.isEmpty(phone)) {
            // 获取该中心最后一次执行对比的用户
            getView().getModel().setValue("targetdatacenteruser", getLatestUserPhone(dataCenter, currentUserId));
        }
    }

    /**
     * 获取上一次选择的数据中心
     */
    private long getBeforeDataCenter(long currentUserId) {
        // Takes the user's most recent comparison report (ordered by start time descending, one
        // row) and returns its target center id; with no report, or a report without a center,
        // CommonQuery's default center is returned.
        long beforeDataCenter;
        // 取执行报告上一次对比的数据中心
        QFilter creatorFilter = new QFilter("creator.id", "=", currentUserId);
        // Limit 1 with the descending sort keeps only the newest report created by the current
        // user.
        DynamicObject[] rptDyo = BusinessDataServiceHelper.load("ricc_datacompare_rpt", "targetdatacenter",
            creatorFilter.toArray(), "starttime desc", 1);
        if (rptDyo == null || rptDyo.length <= 0) {
            beforeDataCenter = CommonQuery.getDefaultDataCenter();
        } else {
            DynamicObject center = (DynamicObject)rptDyo[0].get("targetdatacenter");
            if (center != null) {
                beforeDataCenter = center.getLong("id");
            } else {
                beforeDataCenter = CommonQuery.getDefaultDataCenter();
            }
        }
        return beforeDataCenter;
    }

    /**
     * 获取该中心用户最后一次执行对比的用户
     */
    private String getLatestUserPhone(long centerId, long currentUserId) {
        // Filters on both the creator and the chosen center and reads the newest report by
        // creation time, so a user who compared against another center does not get that center's
        // login.
        String phone = "";
        // 执行人id过滤
        QFilter[] idFilter = {new QFilter("creator.id", "=", currentUserId),
            new QFilter("targetdatacenter", "=", centerId)};

        DynamicObject[] rptDyo = BusinessDataServiceHelper.load("ricc_datacompare_rpt",
            "targetdatacenteruser", idFilter, "createtime desc", 1);
        // One matching report gives its stored target user; with none, the current user's own
        // phone is used.
        if (Objects.nonNull(rptDyo) && rptDyo.length > 0) {
            phone = rptDyo[0].getString("targetdatacenteruser");
        } else {
            // 当前中心、当前用户下无报告数据，取当前用户的手机号
            phone = CommonQuery.getCurrentUserPhone();
        }
        return phone;
    }

    /**
     * 设置分录相关字段的可见性
     */
    private void setEntryFieldVisible() {
        // 当对比类型为传输包时，不显示分录中的数据选择方式和过滤条件字段
        String compareType = (String)this.getModel().getValue("comparetype");
        // Any compare type other than "item", including an empty one, is treated as packet mode:
        // both columns are hidden and the whole entry is disabled.
        boolean isItem = StringUtils.equals(compareType, "item");
        // 隐藏或展现分录状态字段
        List<FieldEdit> fieldEdits = getEntryGrid().getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            // Only the data selection and filter term columns change visibility; other columns
            // keep their state.
            if (!"dataselection".equals(fieldKey) && !FILTER_TERM.equals(fieldKey)) {
                continue;
            }
            fieldEdit.setVisible("", isItem);
        }
        // The advanced condition bar and the editable entry exist only in item mode, where rows
        // are added by hand; in packet mode the rows come from the packet.
        this.getView().setVisible(isItem, new String[] {"advconbaritemap"});
        this.getView().setEnable(isItem, new String[] {RICC_COMPARE_ENTRY});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is read, which gives the field, the row and the
        // new value.
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int focusRow = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        if (StringUtils.equals(fieldKey, "comparetype")) {
            // Column visibility is refreshed first, and then the rows built for the previous type
            // are discarded.
            setEntryFieldVisible();
            // 对比类型变更时，清空对比明细分录
            this.getModel().setValue("datapacket", null);
            // When a packet was set, clearing it re-enters propertyChanged through packetChanged,
            // which clears the entry and returns on null.
            this.getModel().deleteEntryData(RICC_COMPARE_ENTRY);
        } else if (StringUtils.equals(fieldKey, "datapacket")) {
            // packetChanged rebuilds every row from the newly chosen packet.
            packetChanged(newValue);
        } else if (StringUtils.equals(fieldKey, ITEM_ENTRY)) {
            // Changing a row's config item refills that row's key fields and default filter,
            // unless packetChanged has set its suppression flag.
            itemEntryChanged(focusRow, newValue);
        } else if (StringUtils.equals(fieldKey, "dataselection")) {
            String dataSelectWay = (String)newValue;
            // May switch directly or ask for confirmation when the row already holds stored data.
            dataSelectionChanged(dataSelectWay, focusRow);
        } else if (StringUtils.equals(fieldKey, FILTER_TERM) && StringUtils.isBlank(newValue)) {
            this.getModel().setValue(FILTER_TERM_L, null, focusRow);
            // 过滤条件清空时，同时清空存储的过滤数据
            this.getModel().setValue("datastore", null, focusRow);
            this.getModel().setValue("datastore_tag", null, focusRow);
        }
    }

    /**
     * 配置项变更时，设置关键字段和过滤条件
     *
     * @param entryRowIndex 分录行
     */
    private void itemEntryChanged(int entryRowIndex, Object newValue) {
        String noChangeCache = getView().getPageCache().get("noChangeCache");
        // packetChanged sets this flag around its own setValue of the item, so packet rows keep
        // manual mode and their packet data instead of the defaults applied below.
        if (StringUtils.equals(noChangeCache, "true")) {
            return;
        }
        // 存在清空值的操作，清空过滤条件和筛选条件
        if (newValue == null) {
            // Clears the row's filter, key field and stored tag values.
            setEntryStoreIsNull(entryRowIndex);
        } else {
            DynamicObject configItem = (DynamicObject)newValue;
            // 如果该配置项不支持数据对比，需要用户重新选择
            if (!isCompare(configItem)) {
                String itemName = configItem.getString("name");
                this.getView().showTipNotification(String
                    .format(ResManager.loadKDString("配置项【%s】不支持数据对比，请检查。", "DataComparePlanPlugin_0",
                        "sys-ricc-platform", new Object[0]), itemName));
                // 配置项本身置空
                this.getModel().setValue("itemid", null, entryRowIndex);
                setEntryStoreIsNull(entryRowIndex);
                return;
            }
            // 带出配置项的关键字段和默认导出过滤条件
            DynamicObject itemConfig =
                BusinessDataServiceHelper.loadSingleFromCache(configItem.getPkValue(), "ricc_configitems");
            setKeyFields(entryRowIndex, itemConfig);
            // The display field and its multilingual twin both receive the item's multilingual
            // export filter description; the raw filter and its tag fill datastore and
            // datastore_tag.
            this.getModel().setValue(FILTER_TERM, itemConfig.get("exportfiltersdesc_l"), entryRowIndex);
            this.getModel().setValue(FILTER_TERM_L, itemConfig.get("exportfiltersdesc_l"), entryRowIndex);
            this.getModel().setValue("datastore", itemConfig.get("exportfilters"), entryRowIndex);
            this.getModel().setValue("datastore_tag", itemConfig.get("exportfilters_tag"), entryRowIndex);

        }
        // The filter field is re-enabled because filter mode is forced next.
        this.getView().setEnable(Boolean.TRUE, entryRowIndex, new String[] {FILTER_TERM});
        // beginInit/endInit set the selection without firing propertyChanged, so
        // dataSelectionChanged does not show its confirm dialog; updateView then pushes the silent
        // value to the client.
        this.getModel().beginInit();
        this.getModel().setValue("dataselection", DataSelectWayEnum.FILTER_SELECT_WAY.getVal(),
            entryRowIndex);
        this.getModel().endInit();
        this.getView().updateView("dataselection", entryRowIndex);
        // Any previous manual selection summary is cleared, since the row now uses a filter.
        this.getModel().setValue(MANUAL_SEL_ITEM, null, entryRowIndex);
    }

    /**
     * 设置过滤条件和筛选条件为空
     */
    private void setEntryStoreIsNull(int entryRowIndex) {
        this.getModel().setValue(FILTER_TERM, null, entryRowIndex);
        this.getModel().setValue(FILTER_TERM_L, null, entryRowIndex);
        this.getModel().setValue(KEY_FIELDS_ENTRY, null, entryRowIndex);
        this.getModel().setValue(KEY_FIELDS_ENTRY_SHOW, null, entryRowIndex);
        this.getModel().setValue("datastore_tag", null, entryRowIndex);
    }

    /**
     * 设置关键字段
     */
    private void setKeyFields(int entryRowIndex, DynamicObject itemConfig) {
        // 导入类型为excel或json时，关键字段可选择
        String importType = itemConfig.getString("importtype");
        // Key fields are editable and prefilled only for items imported as "excel" or "json"; any
        // other import type, for example an empty one, clears and locks them.
        boolean isGeneral = StringUtils.equals(importType, "excel") || StringUtils.equals(importType, "json");
        if (isGeneral) {
            this.getView().setEnable(Boolean.TRUE, entryRowIndex, new String[] {KEY_FIELDS_ENTRY_SHOW});
            try {
                // The key field string is built from the config item id, and its display name is
                // looked up through the item's entity number.
                String itemKeyFields = ConfigItemHelper.buildKeyFields(itemConfig.getLong("id"));
                this.getModel().setValue(KEY_FIELDS_ENTRY, itemKeyFields, entryRowIndex);
                String entityNumber = ConfigItemHelper.getEntityNumber(itemConfig.getPkValue());
                this.getModel().setValue(KEY_FIELDS_ENTRY_SHOW,
                    ConfigItemHelper.getKeyFieldMap(entityNumber, itemKeyFields).get("displayName"),
                    entryRowIndex);
            } catch (Exception e) {
                // Key field errors only show a tip. The item stays selected and the key field
                // values stay unchanged.
                this.getView().showTipNotification(e.getMessage());
            }
        } else {
            // 非excel或json，不可选择关键字段
            this.getModel().setValue(KEY_FIELDS_ENTRY, null, entryRowIndex);
            this.getModel().setValue(KEY_FIELDS_ENTRY_SHOW, null, entryRowIndex);
            this.getView().setEnable(Boolean.FALSE, entryRowIndex, new String[] {KEY_FIELDS_ENTRY_SHOW});
        }
    }

    /**
     * 当变化值为传输包时，展现其包含的配置项
     */
    private void packetChanged(Object newValue) {
        // Old rows are removed first, so clearing the packet leaves an empty entry.
        this.getModel().deleteEntryData(RICC_COMPARE_ENTRY);
        if (newValue == null) {
            return;
        }
        // The packet is loaded fresh, not from cache, so its current sub-packet list is read.
        DynamicObject packetData = BusinessDataServiceHelper.loadSingle(((DynamicObject)newValue).getPkValue(),
            "ricc_datapacket");
        DynamicObjectCollection subDataPackets = packetData.getDynamicObjectCollection("subdatapacket");
        List<Object> bizObjectPk = subDataPackets.stream()
            .map(y -> y.getDynamicObject("bizobject").getPkValue()).collect(Collectors.toList());
        String selectFields = "id,number,name,supportcompare,importtype,keyfields";
        // One cached query loads every referenced config item with the fields that the later
        // checks and setKeyFields read, keyed by primary key for lookup by bizobject_id.
        Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("ricc_configitems", selectFields,
            new QFilter[] {new QFilter("id", "in", bizObjectPk)});
        // 不支持对比的配置项集合
        StringBuilder noCompareStr = new StringBuilder();
        int index = 0;
        for (DynamicObject subDataPacket : subDataPackets) {
            // The index counts every sub-packet, skipped ones included, so packindex keeps the
            // item's position in the packet; with an invalid first sub-packet and a valid second,
            // the new row gets packindex 2.
            index++;
            DynamicObject configItem = configMap.get(subDataPacket.get("bizobject_id"));
            String entryStatus = (String)subDataPacket.get("entrystatus");
            String subPacketType = (String)subDataPacket.get("subpackettype");
            // Skips sub-packets whose item was not found, that are marked invalid, or that are not
            // config-item sub-packets.
            if (configItem != null && !StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), entryStatus)
                && StringUtils.equals(subPacketType, "ricc_configitems")) {
                if (isCompare(configItem)) {
                    int newEntryRow = this.getModel().createNewEntryRow(RICC_COMPARE_ENTRY);
                    // 在变更监听器中用于不执行后续事件
                    this.getView().getPageCache().put("noChangeCache", "true");
                    this.getModel().setValue("packindex", index, newEntryRow);
                    // Packet rows start in manual mode, because the packet already holds a chosen
                    // set of records.
                    this.getModel().setValue("dataselection", DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(),
                        newEntryRow);

                    this.getModel().setValue(ITEM_ENTRY, configItem.getPkValue(), newEntryRow);
                    // 在变更监听器中用于不执行后续事件
                    this.getView().getPageCache().remove("noChangeCache");
                    // 显示传输包中该配置项的数据条数
                    int packetNum = subDataPacket.getInt("packetnum");
                    this.getModel().setValue(MANUAL_SEL_ITEM,
                        String.format(ResManager.loadKDString("已选%s条", "DataComparePlanPlugin_1",
                            "sys-ricc-platform", new Object[0]), packetNum),
                        newEntryRow);
                    // 手动批量插入依然需要展示关键字段，因为后期也可手工选择数据
                    setKeyFields(newEntryRow, configItem);
                    // 筛选条件
                    String customParam = (String)subDataPacket.get("custparam_tag");
                    setDataStore(newEntryRow, customParam);
                } else {
                    String itemName = configItem.getString("name");
                    // Names are joined with commas, and the trailing comma is removed after the
                    // loop, so "A,B," becomes "A,B" in the tip.
                    noCompareStr.append(itemName).append(',');
                }

            }
        }
        if (noCompareStr.length() > 0) {
            noCompareStr.deleteCharAt(noCompareStr.lastIndexOf(","));
            this.getView().showTipNotification(String
                .format(ResManager.loadKDString("配置项【%s】不支持数据对比，请检查。", "DataComparePlanPlugin_0",
                    "sys-ricc-platform", new Object[0]), noCompareStr));
        }
    }

    /**
     * 设置筛选条件到分录的筛选条件字段
     */
    private void setDataStore(int rowIndex, String customParam) {
        if (StringUtils.isNotBlank(customParam) && !StringUtils.equals(customParam, "null")) {
            Map<String, Object> customParamMap =
                JSON.parseObject(customParam, new TypeReference<Map<String, Object>>() {});
            if (customParamMap != null && !customParamMap.isEmpty()) {
                // The list is cast without checking element types; each element is read as a map
                // holding "id" and "number" keys.
                List<Map<String, Object>> previewData = (List<Map<String, Object>>)customParamMap.get("previewData");
                if (previewData != null && !previewData.isEmpty()) {
                    // A later element with the same id overwrites the earlier number.
                    Map<Object, String> dataIdNumberMaps = new HashMap<>(previewData.size());
                    for (Map<String, Object> oneData : previewData) {
                        Object id = oneData.get("id");
                        String number = (String)oneData.get("number");
                        dataIdNumberMaps.put(id, number);
                    }
                    this.getModel().setValue("datastore_tag", JSON.toJSONString(dataIdNumberMaps), rowIndex);
                }
            }
        }
    }

    /**
     * 判断出该配置项是否支持数据对比
     */
    private boolean isCompare(DynamicObject configItem) {
        // Reads the item's supportcompare flag, loaded by both packetChanged's query and the full
        // item load.
        return configItem.getBoolean("supportcompare");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        AbstractOperate operate = (AbstractOperate)event.getSource();
        String opKey = operate.getOperateKey();
        // Only the compare operation is checked; other operations pass through.
        if (StringUtils.equals(opKey, COMPARE) && !beforeCompareCheck()) {
            event.setCancel(true);
        }
    }

    /**
     * 数据预览
     */
    private void previewData() {
        String compareType = (String)this.getModel().getValue("comparetype");
        // Any type other than "item" counts as packet mode here.
        boolean isPacket = !StringUtils.equals(compareType, "item");
        if (isPacket) {
            this.getView().showTipNotification(ResManager.loadKDString("传输包对比时暂不支持数据预览。",
                "DataComparePlanPlugin_2", "sys-ricc-platform", new Object[0]));
            return;
        }
        // The preview uses the grid's focused row, not a cached index.
        int rowKey = getEntryGrid().getEntryState().getFocusRow();
        Object selectRowItem = this.getModel().getValue(ITEM_ENTRY, rowKey);
        if (selectRowItem == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择配置项", "DataComparePlanPlugin_3",
                "sys-ricc-platform", new Object[0]));
            return;
        }
        DynamicObject rowItem = (DynamicObject)selectRowItem;
        FormConfig listFormConfig = ConfigItemHelper.getFormConfig(rowItem.getPkValue());
        if (listFormConfig == null) {
            String showMessage = ResManager.loadKDString("该配置项暂不支持手工选择和数据预览", "DataComparePlanPlugin_4",
                "sys-ricc-platform", new Object[0]);
            this.getView().showTipNotification(showMessage);
            return;
        }
        String entityNumber = listFormConfig.getEntityTypeId();
        // 以下表单不支持数据预览
        boolean forbiddenPreview = StringUtils.equals(entityNumber, "botp_crlist")
            || StringUtils.equals(entityNumber, "bos_manageprinttpl")
            || StringUtils.equals(entityNumber, "botp_wrlistcheckin") || StringUtils.equals(entityNumber, "perm_role")
            || StringUtils.equals(entityNumber, "gl_initbalance");
        if (forbiddenPreview) {
            this.getView().showTipNotification(ResManager.loadKDString("该配置项暂不支持数据预览",
                "DataComparePlanPlugin_5", "sys-ricc-platform", new Object[0]));
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String number = null;
        String name = null;
        // Base data gives number and name properties; a bill uses its bill number for both; other
        // entity types leave both null and are refused below.
        if (entityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType)entityType;
            number = basedataEntityType.getNumberProperty();
            name = basedataEntityType.getNameProperty();
        } else if (entityType instanceof BillEntityType) {
            BillEntityType billEntityType = (BillEntityType)entityType;
            number = billEntityType.getBillNo();
            name = billEntityType.getBillNo();
        }
        if (StringUtils.isBlank(number) && StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("该配置项的配置表单实体没有编码和名称，暂不支持数据预览",
                "DataComparePlanPlugin_6", "sys-ricc-platform", new Object[0]));
            return;
        }
        executePreview(listFormConfig, rowKey);
    }

    /**
     * 打开F7列表预览数据，按分录行的数据选择范围过滤
     */
    private void executePreview(FormConfig listFormConfig, int rowKey) {
        String entityNumber = listFormConfig.getEntityTypeId();
        // 过滤条件
        String dataSelection = (String)this.getModel().getValue("dataselection", rowKey);
        String dataStore = (String)this.getModel().getValue("datastore_tag", rowKey);
        QFilter filters = DataCompareHelper.getEntryRowFilters(entityNumber, dataSelection, dataStore);
        // 针对手工选择的单据，需要过滤出来，仅供预览该数据范围
        QFilter[] filtersArr = filters == null ? new QFilter[0] : filters.toArray();
        String f7ListFormId = listFormConfig.getF7ListFormId();

        Map<String, Object> customParams = new HashMap<>(2);
        if (filters != null) {
            customParams.put("filter", filters.toSerializedString());
        }
        ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(entityNumber, f7ListFormId,
            ShowType.Modal, customParams, Arrays.asList(filtersArr), "",
            "kd.bos.ext.imsc.ricc.form.f7ext.DataPreviewListPlugin");
        // 设置不多选
        listShowParameter.setMultiSelect(false);
        // 不显示已审核
        listShowParameter.setShowApproved(false);
        // The list style is set to 0 and the lookup flag is on, the same settings used for the
        // manual selection list.
        listShowParameter.setF7Style(0);
        DynamicObject itemConfig = (DynamicObject)this.getModel().getValue(ITEM_ENTRY, rowKey);
        // 设置入口参数
        String pageParam = (String)itemConfig.get("pageenterparam");
        ShowParameterUtil.setPageEnterParam(listShowParameter, pageParam);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);
        listShowParameter.setShowTitle(false);
        listShowParameter.setLookUp(true);
        listShowParameter.setCustomParam("entityNumber", entityNumber);

        this.getView().showForm(listShowParameter);
    }

    /**
     * 获取手工选择的数据主键，供列表默认选中
     */
    private List<Object> getManualSelectedPks(int rowIndex) {
        String dataStr = (String)this.getModel().getValue("datastore_tag", rowIndex);
        if (StringUtils.isEmpty(dataStr)) {
            return new ArrayList<>();
        }
        JSONObject selectDatas = JSON.parseObject(dataStr);
        if (selectDatas.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObjectCollection packEntity = getModel().getEntryEntity(RICC_COMPARE_ENTRY);
        DynamicObject row = packEntity.get(rowIndex);
        DynamicObject item = (DynamicObject)row.get(ITEM_ENTRY);
        // Without an entity number no key type can be checked, so nothing is preselected.
        String entityNumber = ConfigItemHelper.getEntityNumber(item.getPkValue());
        if (entityNumber == null) {
            return Collections.emptyList();
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 按表单主键类型转换已选数据的主键，仅支持long和varchar
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        if (primaryKey instanceof LongProp) {
            // Long.parseLong throws on a key that is not numeric.
            return selectDatas.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        } else if (primaryKey instanceof VarcharProp) {
            return new ArrayList<>(selectDatas.keySet());
        }
        String msgTpl =
            ResManager.loadKDString("配置项%s的主键数据类型不符合苍穹的规范，请修改主键的数据类型为long或者varchar",
                "DataComparePlanPlugin_7", "sys-ricc-platform", new Object[0]);
        throw new RiccBizException(String.format(msgTpl, entityNumber));
    }

    /**
     * 执行对比之前的校验
     */
    private boolean beforeCompareCheck() {
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            this.getView().showTipNotification(ResManager.loadKDString("执行对比失败，请先保存数据对比方案。",
                "DataComparePlanPlugin_8", "sys-ricc-platform", new Object[0]));
            return false;
        }
        boolean dataChanged = this.getView().getModel().getDataChanged();
        if (dataChanged) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页面已发生值改变，请先保存后再执行对比。",
                "DataComparePlanPlugin_9", "sys-ricc-platform", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 打开数据对比方案执行报告
     */
    private void openDataCompareRpt() {
        String planNumber = (String)getModel().getValue("number");
        List<QFilter> qFilterList = new ArrayList<>(1);
        // 防止方案未保存的情况下进入数据对比报告列表
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (fromDatabase) {
            // The plan's primary key is cast to Long, so the plan id must be numeric.
            long planId = (Long)getModel().getDataEntity().getPkValue();
            qFilterList.add(new QFilter("datacompareplan.id", "=", planId));
        }
        ListShowParameter showParam = ShowParameterUtil.listShowParameter("ricc_datacompare_rpt",
            "bos_list", ShowType.MainNewTabPage, null, qFilterList, null, null);
        // 此处多pageId传入标识，避免多次打开列表的标签是同一个pageId导致刷新报错
        String pageId = this.getView().getFormShowParameter().getRootPageId();
        // For example plan "P01" under root page "abc" gives page id "P01abc".
        showParam.setPageId(planNumber + pageId);
        String parentPageId = ShowParameterUtil.getParentPageId(this.getView());
        showParam.setParentPageId(parentPageId);
        this.getView().showForm(showParam);
    }

    /**
     * 选择方式改变时触发
     */
    private void dataSelectionChanged(String selection, int rowIndex) {
        // 存储方便弹窗回调时使用
        getPageCache().put(CLICK_ROW_INDEX_CACHE, String.valueOf(rowIndex));
        String filter = ResManager.loadKDString("过滤条件", "DataComparePlanPlugin_15", "sys-ricc-platform",
            new Object[0]);
        String manual = ResManager.loadKDString("手工选择", "DataComparePlanPlugin_16", "sys-ricc-platform",
            new Object[0]);
        String datastoreTag = (String)getModel().getValue("datastore_tag", rowIndex);
        boolean isFilterWay = StringUtils.equals(selection, DataSelectWayEnum.FILTER_SELECT_WAY.getVal());
        if (StringUtils.isBlank(datastoreTag)) {
            // Nothing is stored yet, so the switch happens without asking.
            selectMethodChangedClearData(rowIndex, isFilterWay, Boolean.TRUE);
        } else {
            getPageCache().put(DATA_SELECT_TYPE_CACHE, selection);
            String tip;
            if (isFilterWay) {
                // Format arguments are the new way first and then the way whose data will be
                // cleared; the branch below swaps them.
                tip = ResManager.loadKDString("修改数据选择方式为【%1$s】,将清空【%2$s】数据，请确认是否切换？",
                    "DataComparePlanPlugin_17", "sys-ricc-platform", new Object[] {filter, manual});
            } else {
                tip = ResManager.loadKDString("修改数据选择方式为【%1$s】,将清空【%2$s】数据，请确认是否切换？",
                    "DataComparePlanPlugin_17", "sys-ricc-platform", new Object[] {manual, filter});
            }
            this.getView().showConfirm(tip, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DATA_SELECT_ACTION, this));
        }
    }

    /**
     * 数据选择方式变更时清空另一种选择方式的数据，并将其设置为不可填写
     *
     * @param isDeleteTag 是否同时清空已存储的数据
     */
    private void selectMethodChangedClearData(int rowIndex, boolean isFilterWay, boolean isDeleteTag) {
        String changedType = isFilterWay ? FILTER_TERM : MANUAL_SEL_ITEM;
        String changedBeforeType = isFilterWay ? MANUAL_SEL_ITEM : FILTER_TERM;
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {changedType});
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {changedBeforeType});
        // 避免触发值改变事件，因此需要使用begininit赋值
        this.getModel().beginInit();
        this.getModel().setValue("dataselection",
            isFilterWay ? DataSelectWayEnum.FILTER_SELECT_WAY.getVal() : DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(),
            rowIndex);
        this.getModel().endInit();
        this.getView().updateView("dataselection", rowIndex);
        // Clearing FILTER_TERM goes through propertyChanged, which also clears FILTER_TERM_L and
        // the stored data when the field had a value.
        this.getModel().setValue(changedBeforeType, null, rowIndex);
        if (isDeleteTag) {
            this.getModel().setValue("datastore", null, rowIndex);
            this.getModel().setValue("datastore_tag", null, rowIndex);
            if (!isFilterWay) {
                // Shows the placeholder so the empty manual field still offers a hyperlink to
                // click.
                this.getModel().setValue(MANUAL_SEL_ITEM, getManualSelConditionMes(), rowIndex);
            }
        }

    }

    /**
     * 获取点击分录的缓存索引
     */
    private int getEntryClickIndexFromCache() {
        String indexStr = this.getView().getPageCache().get(CLICK_ROW_INDEX_CACHE);
        return Integer.parseInt(indexStr);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Any result other than Yes, such as Cancel, counts as declining the switch.
        boolean isSuccess = event.getResult().equals(MessageBoxResult.Yes);
        if (StringUtils.equals(callBackId, DATA_SELECT_ACTION)) {
            // 取消时恢复至之前的选择方式
            String dataSelectRow = getPageCache().get(CLICK_ROW_INDEX_CACHE);
            String dataSelectType = getPageCache().get(DATA_SELECT_TYPE_CACHE);
            // The cached value is the way the user asked for, saved by dataSelectionChanged.
            boolean isFilterWay = StringUtils.equals(dataSelectType, DataSelectWayEnum.FILTER_SELECT_WAY.getVal());
            if (isSuccess) {
                // Confirmed: switch to the requested way and wipe the previous way's stored data.
                selectMethodChangedClearData(Integer.parseInt(dataSelectRow), isFilterWay, Boolean.TRUE);
            } else {
                // Declined: the control already shows the requested value, so the opposite way is
                // written back silently and the stored data is kept.
                selectMethodChangedClearData(Integer.parseInt(dataSelectRow), !isFilterWay, Boolean.FALSE);
            }
        }
    }

    /**
     * 显示过滤条件
     */
    private void showDataFilterCondition() {
        // 首先判断存不存在配置项
        int row = this.getEntryGrid().getEntryState().getFocusRow();
        DynamicObject item = (DynamicObject)getModel().getValue(ITEM_ENTRY, row);
        if (item == null) {
            getView().showTipNotification(getItemIsNullMessage());
            return;
        }
        // 根据配置项的页面标识构造可选字段树
        DynamicObject configItem =
            BusinessDataServiceHelper.loadSingleFromCache(item.getPkValue(), "ricc_configitems");
        String formId = configItem.getString("page.basedatafield.number");
        // This config form id is replaced by the form whose fields the condition is built on.
        if (StringUtils.equals("ai_vchtemplate_configs", formId)) {
            formId = "ai_vchtemplate";
        }
        String conditionJson = (String)getModel().getValue("datastore_tag", row);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        // 构造树对象
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, null);
        String flsNodes = SerializationUtils.toJsonString(treeNode);
        OpenFilterFormUtil.showConditionForm(this.getView(), conditionJson, formId, flsNodes, this.getPluginName(),
            "filtereditaction");
    }

    /**
     * 打开手工选择数据的F7列表弹窗
     */
    private void showConfigItemListF7() {
        String compareType = (String)this.getModel().getValue("comparetype");
        boolean isPacket = StringUtils.equals(compareType, "packet");
        // Only the exact compare type "packet" is blocked here.
        if (isPacket) {
            this.getView().showTipNotification(ResManager.loadKDString("对比类型为传输包时不允许手工选择数据。",
                "DataComparePlanPlugin_25", "sys-ricc-platform", new Object[0]));
            return;
        }
        int rowKey = getEntryGrid().getEntryState().getFocusRow();
        // The row is cached before any check, so the close callback later writes to this same row.
        getView().getPageCache().put(CLICK_ROW_INDEX_CACHE, String.valueOf(rowKey));
        Object selectRowItem = this.getModel().getValue(ITEM_ENTRY, rowKey);
        if (selectRowItem == null) {
            getView().showTipNotification(getItemIsNullMessage());
            return;
        }
        DynamicObject rowItem = (DynamicObject)selectRowItem;
        FormConfig listFormConfig = ConfigItemHelper.getFormConfig(rowItem.getPkValue());
        if (listFormConfig == null) {
            String showMessage = ResManager.loadKDString("该配置项暂不支持手工选择和数据预览",
                "DataComparePlanPlugin_4", "sys-ricc-platform", new Object[0]);
            this.getView().showTipNotification(showMessage);
            return;
        }
        String entityNumber = listFormConfig.getEntityTypeId();
        String f7ListFormId = listFormConfig.getF7ListFormId();
        // This layout scheme F7 is opened with the generic list F7 form instead.
        if ("cts_layoutscheme_listf7".equals(f7ListFormId)) {
            f7ListFormId = "bos_listf7";
        }
        ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(entityNumber, f7ListFormId,
            ShowType.Modal, null, null, "", "kd.bos.ext.imsc.ricc.form.f7ext.ManualSelectDataLimitPlugin");
        // 设置入口参数
        String pageParam = (String)rowItem.get("pageenterparam");
        ShowParameterUtil.setPageEnterParam(listShowParameter, pageParam);
        listShowParameter.setMultiSelect(true);
        // 不显示已审核
        listShowParameter.setShowApproved(false);
        listShowParameter.setF7Style(0);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);
        listShowParameter.setShowTitle(false);
        listShowParameter.setLookUp(true);
        // 设置选中已存在的值
        List<Object> selectPks = null;
        // getManualSelectedPks may throw RiccBizException for an unsupported key type, which stops
        // the list from opening.
        selectPks = getManualSelectedPks(rowKey);
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        selectPks.forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
        listShowParameter.setListSelectedRowCollection(selectedRows);
        listShowParameter.setCustomParam("entityNumber", entityNumber);
        // 设置手动选择回调
        listShowParameter.setCloseCallBack(new CloseCallBack(this, MANUAL_SELECT_CLOSE_ACTION));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Routes popup results: filter conditions are written into the clicked row by
     * OpenFilterFormUtil, manual selections go to setManualSelectData, and key field choices fill
     * the key fields of the row cached by click.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, "filtereditaction")) {
            String conditionJson = (String)event.getReturnData();
            OpenFilterFormUtil.receiveCondition(this.getModel(), conditionJson, RICC_COMPARE_ENTRY,
                "datastore_tag", FILTER_TERM, FILTER_TERM_L);

        } else if (StringUtils.equals(actionId, MANUAL_SELECT_CLOSE_ACTION)) {
            setManualSelectData(event);
        } else if (StringUtils.equals(actionId, "keyFieldClose")) {
            Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
            // A null or empty result, for example when the key field popup is closed without
            // choosing, leaves the row unchanged.
            if (returnData != null && !returnData.isEmpty()) {
                this.getModel().setValue(KEY_FIELDS_ENTRY, returnData.get("keyField"), getEntryClickIndexFromCache());
                this.getModel().setValue(KEY_FIELDS_ENTRY_SHOW, returnData.get("displayName"),
                    getEntryClickIndexFromCache());
            }
        }
    }

    /**
     * 设置手动选择返回的数据
     */
    private void setManualSelectData(ClosedCallBackEvent event) {
        int rowIndex = getEntryClickIndexFromCache();
        Object returnData = event.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            setManualSelectData(rowIndex, selectedRows);
        }
    }

    /**
     * 设置手工选择的数据
     */
    private void setManualSelectData(int rowIndex, ListSelectedRowCollection selectedRows) {
        String numberField = null;
        int size = selectedRows.size();
        // 根据首行判断存储单据编号还是编码，两者都有时采用编码
        if (size > 0) {
            ListSelectedRow row = selectedRows.get(0);
            if (StringUtils.isNotEmpty(row.getBillNo())) {
                numberField = "billno";
            }
            if (StringUtils.isNotEmpty(row.getNumber())) {
                numberField = "number";
            }
        }
        Map<Object, String> dataIdNumberMaps = new HashMap<>(size);

        if ("number".equals(numberField)) {
            String configPk = "";
            if (StringUtils.equals(configPk, "ai_vchtemplate_configs")) {
                selectedRows.forEach(
                    x -> dataIdNumberMaps.put(Long.parseLong(String.valueOf(x.getPrimaryKeyValue())), x.getNumber()));
            } else {
                selectedRows.forEach(x -> dataIdNumberMaps.put(x.getPrimaryKeyValue(), x.getNumber()));
            }

        } else if ("billno".equals(numberField)) {
            selectedRows.forEach(x -> dataIdNumberMaps.put(x.getPrimaryKeyValue(), x.getBillNo()));
        } else {
            // A space rather than an empty value keeps an entry for each key in the stored map.
            selectedRows.forEach(x -> dataIdNumberMaps.put(x.getPrimaryKeyValue(), " "));
        }

        String dataStr = JSON.toJSONString(dataIdNumberMaps);
        this.getModel().setValue(MANUAL_SEL_ITEM,
            String.format(ResManager.loadKDString("已选%d条", "DataComparePlanPlugin_18", "sys-ricc-platform",
                new Object[0]), size),
            rowIndex);
        // This JSON is what getManualSelectedPks reads back to preselect rows and what the data
        // scope of the row is built from.
        this.getModel().setValue("datastore_tag", dataStr, rowIndex);
    }

    /**
     * After compare, the operation must return a "rptId" custom value; without one nothing is
     * dispatched or opened. The report operation opens the plan's report list, and datapreview
     * opens the row preview.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        if (StringUtils.equals(operateKey, COMPARE)) {
            String compareType = (String)this.getModel().getValue("comparetype");
            DynamicObject dataPacket = (DynamicObject)this.getModel().getValue("datapacket");
            OperationResult operationResult = event.getOperationResult();
            Map<String, String> customData = operationResult.getCustomData();
            String rptId = customData.get("rptId");
            if (StringUtils.isEmpty(rptId)) {
                return;
            }
            // The task is dispatched before the report page opens, so the report tab appears while
            // the comparison runs.
            startCompareTask(compareType, dataPacket, Long.parseLong(rptId));
            openDataCompareRpt(Long.valueOf(Long.parseLong(rptId)), compareType);
        } else if (StringUtils.equals(operateKey, COMPARE_REPORT)) {
            openDataCompareRpt();
        } else if (StringUtils.equals(operateKey, "datapreview")) {
            // 数据预览
            previewData();
        }
    }

    /**
     * 启动数据对比任务
     *
     * @param compareType 对比类型 传输包或者配置项
     * @param dataPacket 当对比类型为“传输包”时，才有传输包
     */
    private void startCompareTask(String compareType, DynamicObject dataPacket, Long dataCompareRptId) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("planId", this.getModel().getDataEntity().getPkValue());
        param.put("compareType", compareType);
        param.put("dataPacketId", dataPacket == null ? "" : dataPacket.getPkValue());
        param.put("dataCompareRptId", dataCompareRptId);
        String jobName = ResManager.loadKDString("数据对比任务", "DataComparePlanPlugin_19", "sys-ricc-platform",
            new Object[0]);
        JobFormInfo jobFormInfo =
            ScheduleUtil.buildJobFormInfo(jobName, DATA_COMPARE_TASK, "", this.getView(), param);
        jobFormInfo.getJobInfo().setAppId("ricc");
        ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
    }

    /**
     * 打开数据对比报告
     */
    private void openDataCompareRpt(Long dataCompareRptId, String compareType) {
        BillShowParameter billShowDataDetail = new BaseShowParameter();
        billShowDataDetail.setPkId(dataCompareRptId);
        billShowDataDetail.setFormId("ricc_datacompare_rpt");
        billShowDataDetail.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 若打开单据详情页设置此参数true，则先计算权限，若无编辑权限则不允许编辑
        billShowDataDetail.setHasRight(false);
        // 本次对比类型
        billShowDataDetail.setCustomParam("compareType", compareType);
        this.getView().showForm(billShowDataDetail);
        // The page id is read after showForm, so the child view can be fetched and given a
        // notification that stays for 5000 ms.
        String pageId = billShowDataDetail.getPageId();
        IFormView view = this.getView().getView(pageId);
        view.showSuccessNotification(
            ResManager.loadKDString("开始执行数据对比,请手工点击刷新按钮查看对比进度", "DataComparePlanPlugin_20", "sys-ricc-platform",
                new Object[0]),
            5000);
        // Sends the actions queued on the child view, including the notification, to the client.
        this.getView().sendFormAction(view);
    }

    /**
     * A FILTER_TERM click opens the condition editor; a key field click caches the focused row and
     * opens the key field picker with the entity number and the current key field value, whose
     * result returns through "keyFieldClose".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        if (StringUtils.equals(controlKey, FILTER_TERM)) {
            showDataFilterCondition();
        } else if (StringUtils.equals(controlKey, KEY_FIELDS_ENTRY_SHOW)) {
            // 获取分录行的配置项，需要表单实体标识信息
            int focusRow = getEntryGrid().getEntryState().getFocusRow();
            getView().getPageCache().put(CLICK_ROW_INDEX_CACHE, String.valueOf(focusRow));
            DynamicObject item = (DynamicObject)this.getModel().getValue(ITEM_ENTRY, focusRow);
            String entityNumber = ConfigItemHelper.getEntityNumber(item == null ? null : item.getPkValue());
            // A row with no item, or an item whose entity number cannot be found, gets the "please
            // select a config item" tip.
            if (entityNumber == null) {
                this.getView().showTipNotification(getItemIsNullMessage());
                return;
            }
            // 获取已选的关键字段
            String keyFieldsEntry = (String)this.getModel().getValue(KEY_FIELDS_ENTRY);
            // 选择关键字段，需要表单号以及已选的key字段
            Map<String, Object> param = new HashMap<>(2);
            param.put("entityNumber", entityNumber);
            param.put(KEY_FIELDS_ENTRY, keyFieldsEntry);
            CloseCallBack closeCallBack = new CloseCallBack(this, "keyFieldClose");
            FormShowParameter formShowParameter =
                ShowParameterUtil.formShowParameter("ricc_select_keyfields", ShowType.Modal, param, null, null,
                    closeCallBack);
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * Only the manual selection column reacts to hyperlink clicks.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (StringUtils.equals(fieldName, MANUAL_SEL_ITEM)) {
            showConfigItemListF7();
        }
    }

    /**
     * The grid control shares the entry entity's key.
     */
    private EntryGrid getEntryGrid() {
        return this.getView().getControl(RICC_COMPARE_ENTRY);
    }

    private String getItemIsNullMessage() {
        return ResManager.loadKDString("请先选择配置项。", "DataComparePlanPlugin_22", "sys-ricc-platform",
            new Object[0]);
    }

    /**
     * Placeholder text shown in the manual selection column after a row switches to manual with
     * its data cleared.
     */
    private String getManualSelConditionMes() {
        return ResManager.loadKDString("待选择", "DataComparePlanPlugin_23", "sys-ricc-platform", new Object[0]);
    }

    /**
     * For the packet F7, the list hides the approved-records filter option before it opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // 传输包查询不显示已审核
        if (StringUtils.equals(fieldName, "datapacket")) {
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            formShowParameter.setShowApproved(false);
        }
    }
}
