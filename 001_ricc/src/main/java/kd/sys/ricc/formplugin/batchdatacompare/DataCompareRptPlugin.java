/*
 * Drives the view of one batch data comparison run: a summary grid of compared rows and a detail
 * grid of field-level differences for a single row. Each summary row keeps its differences as a
 * JSON string in "differencedata_tag". On load, on refresh and on a row click, that JSON is parsed
 * and the detail grid is rebuilt from it. Scanning for the first row with differences also caches
 * its index, which afterBindData then uses to select that row. Column headers switch wording by
 * comparison type, and a refresh checks the scheduled task so that a run that has stopped is
 * marked as such.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description 批量数据对比方案的运行结果
 */
public class DataCompareRptPlugin extends AbstractBillPlugIn implements RowClickEventListener {
    //配置项
    private static final String         CONFIG_ITEM         = "configitem";
    //单据页面
    private static final String         PAGE_NUMBER         = "page.number";
    //统计数据汇总明细
    private static final String         RICC_DATA_COMPARE_ENTRY = "ricc_datacompare_entry";
    //比对具体差异
    private static final String         RICC_DIFF_DETAIL_ENTRY = "ricc_diffdetail_entry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on summary rows are sent to entryRowClick, which replaces the detail grid with
        // the clicked row's differences.
        EntryGrid compareEntry = this.getControl(RICC_DATA_COMPARE_ENTRY);
        compareEntry.addRowClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl(RICC_DATA_COMPARE_ENTRY);
        // This runs for each cell as the grid packages its data. In the "operate" operation column
        // it hides the "viewrelevancy" item on rows whose "relevancydata_tag" is blank, so that
        // operation can only be started from rows that carry relevancy data.
        entryGrid.addPackageDataListener(pkEvent -> {
            boolean hasRelevancyData = StringUtils.isNotBlank(pkEvent.getRowData().get("relevancydata_tag"));
            if(pkEvent.getSource() instanceof OperationColumn && "operate".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())){
                // For an operation column, the formatted cell value is the list of its items, so
                // this unchecked cast relies on that column type.
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if("viewrelevancy".equalsIgnoreCase(operationColItem.getOperationKey())){
                        operationColItem.setVisible(hasRelevancyData);
                    }
                }
            }
        });

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setTabAndColumnName();
    }

    /**
     * 设置页签和列名称
     */
    private void setTabAndColumnName() {
        // A custom parameter from the opener takes precedence; the stored "comparetype" field is
        // used when the form was opened without one.
        String compareType = (String) this.getView().getFormShowParameter().getCustomParam("compareType");
        if(StringUtils.isBlank(compareType)) {
            compareType = (String)getModel().getValue("comparetype");
        }
        String curCount;
        String curName;
        // Only "item" gets the current-environment wording; any other value, including a blank
        // one, gets the transfer-package wording.
        if (StringUtils.equals(compareType, "item")) {
            curCount = ResManager.loadKDString("当前环境数量", "DataCompareRptPlugin_0", "sys-ricc-platform");
            curName = ResManager.loadKDString("当前数据中心","DataCompareRptPlugin_1",  "sys-ricc-platform");
        } else {
            curCount = ResManager.loadKDString("传输包数量", "DataCompareRptPlugin_2", "sys-ricc-platform");
            curName = ResManager.loadKDString("传输包", "DataCompareRptPlugin_3", "sys-ricc-platform");
        }
        //设置方案数据数量列名
        EntryGrid gridPlan = this.getControl("ricc_plandata_entry");
        gridPlan.setColumnProperty("curcount", "header", new LocaleString(curCount));
        //设置数据对比当前数据列名
        EntryGrid gridData = this.getControl("ricc_datacompare_entry");
        gridData.setColumnProperty("currentdcentry", "header", new LocaleString(curName));
        //设置单据明细列名
        EntryGrid gridDetail = this.getControl("ricc_diffdetail_entry");
        // The localized template holds a %s placeholder, so the header reads as the chosen
        // current-side name followed by the value suffix.
        String value = String.format(ResManager.loadKDString("%s值","DataCompareRptPlugin_4", "sys-ricc-platform"),curName);
        gridDetail.setColumnProperty("currentvalue", "header", new LocaleString(value));
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // A non-blank "keyfields" value marks a record saved by the older single-item scheme; the
        // tip is only a warning, and loading carries on.
        String keyField = (String)this.getModel().getValue("keyfields");
        if(StringUtils.isNotBlank(keyField)) {
            String tip = ResManager.loadKDString("数据对比方案已升级为支持多配置项对比，原方案信息不可用，请重新配置方案。",
                                 "DataCompareRptPlugin_5", "sys-ricc-platform");
            this.getView().showTipNotification(tip);
        }

        // 设置页签和列名称
        setTabAndColumnName();

        // 获取比对差异明细数据
        DynamicObjectCollection compareInfoEntity = this.getModel().getEntryEntity(RICC_DATA_COMPARE_ENTRY);
        DynamicObjectCollection diffDetailEntity = this.getModel().getEntryEntity(RICC_DIFF_DETAIL_ENTRY);

        //比对差异明细为空时，定位到第一条有差异的对比行并显示其差异明细
        if (compareInfoEntity != null && !compareInfoEntity.isEmpty() && diffDetailEntity.isEmpty()) {
            setDifferenceEntry(findFirstDifferenceData(compareInfoEntity));
        }
    }

    /**
     * @Description 找出第一个有差异的数据
     */
    private String findFirstDifferenceData(DynamicObjectCollection compareInfoEntity) {
        // Rows are scanned in order and the scan stops at the first non-blank tag; the cached
        // index is zero-based. For example, with rows 0 and 1 blank and row 2 filled, "2" is
        // cached and row 2's JSON is returned. If no row matches, the cache is left as it was.
        for (int i = 0; i < compareInfoEntity.size(); i++) {
            DynamicObject entryRow = compareInfoEntity.get(i);
            String firstDifferenceData = (String) entryRow.get("differencedata_tag");
            if (StringUtils.isNotBlank(firstDifferenceData)) {
                this.getView().getPageCache().put("entryCurIndex", String.valueOf(i));
                return firstDifferenceData;
            }
        }
        return null;
    }

    /**
     * 刷新前根据对比任务状态修正对比状态，已有差异明细时取消刷新
     *
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        //对比任务已失败、中止或超时时，修正状态为“意外停止”。
        if (StringUtils.equals(opKey, "refresh")) {
            String compareStatus = (String)getModel().getValue("comparestatus");
            // Only a run still marked as beginning is checked against its task; the task id is
            // cast to String for the lookup.
            if (StringUtils.equals(compareStatus, CompareStatusEnum.BEGINNING.getVal())) {
                Object taskId = getModel().getValue("taskid");
                TaskInfo initTask = ScheduleServiceHelper.queryTask((String) taskId);
                if(initTask != null) {
                    String status = initTask.getStatus();
                    // A task that ended as FAILED, ABORTED or TIMEOUT will not finish the run, so
                    // the status is changed to unusual stop and saved. The save's success message
                    // is suppressed in afterDoOperation.
                    if(status != null && (status.equals("FAILED") || status.equals("ABORTED") || status.equals("TIMEOUT"))) {
                        getModel().setValue("comparestatus", CompareStatusEnum.UNUSUAL_STOP.getVal());
                        this.getView().invokeOperation("save");
                    }
                }
            }
            DynamicObjectCollection diffDetailEntity = this.getModel().getEntryEntity(RICC_DIFF_DETAIL_ENTRY);
            // The refresh is cancelled whenever detail rows exist, after the status check above
            // has run. So the refresh branch in afterDoOperation rebuilds details only when the
            // grid was empty.
            if (!diffDetailEntity.isEmpty()) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        EntryGrid dataCompareEntry = this.getControl(RICC_DATA_COMPARE_ENTRY);
        // The focus row is read before branching, but only the viewrelevancy branch uses it, to
        // read the row whose operation item was clicked.
        int focusRow = dataCompareEntry.getEntryState().getFocusRow();
        if (StringUtils.equals("refresh", operateKey)) {
            DynamicObjectCollection compareInfoEntity = this.getModel().getEntryEntity(RICC_DATA_COMPARE_ENTRY);
            // After a refresh has reloaded the summary rows, the first differing row is found
            // again and its details are filled in.
            setDifferenceEntry(findFirstDifferenceData(compareInfoEntity));

        } else if (StringUtils.equals("viewrelevancy", operateKey)) {

            String relevancyData = (String) getModel().getValue("relevancydata_tag", focusRow);
            Map<String, Object> param = new HashMap<>(4);
            param.put("relevancyData", relevancyData);
            param.put("compareType", getModel().getValue("comparetype"));
            // Opens the relation comparison form in a new main tab and passes the row's relevancy
            // JSON and the comparison type as custom parameters.
            FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("ricc_releation_compare",
                               ShowType.MainNewTabPage, param, null, null);
            getView().showForm(formShowParameter);

        } else if ("viewscheme".equals(operateKey)) {
            DynamicObject plan = (DynamicObject) this.getModel().getValue("datacompareplan");
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            // When no plan is linked, nothing is opened.
            if (plan != null) {
                baseShowParameter.setPkId(plan.getPkValue());
                baseShowParameter.setFormId("ricc_datacompare_plan");
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(baseShowParameter);
            }

        } else if( "save".equals(operateKey)){
            // 不弹出"操作成功"
            event.getOperationResult().setShowMessage(false);
        }
    }


    /**
     * 设置比对差异明细内容
     *
     */
    private void setDifferenceEntry(String differenceData) {

        // Old detail rows are removed first, so each call replaces the grid's contents instead of
        // adding to them.
        this.getModel().deleteEntryData(RICC_DIFF_DETAIL_ENTRY);
        if (StringUtils.isBlank(differenceData)) {
            this.getView().updateView(RICC_DIFF_DETAIL_ENTRY);
            // Rebuilding the display rows is marked as no data change, so these rows do not count
            // as user edits of the record.
            this.getModel().setDataChanged(false);
            return;
        }

        // 解析差异明细数据
        List<Map<String, Object>> dataFromDb = JSON.parseObject(differenceData,
                                                                       new TypeReference<List<Map<String, Object>>>() {
                                                                       }, new Feature[0]);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        int index = 0;
        for (Map<String, Object> oneDataRow : dataFromDb) {
            setter.set("fieldname", oneDataRow.get("fieldName"), index);
            setter.set("fieldkey", oneDataRow.get("fieldKey"), index);
            setter.set("currentvalue", oneDataRow.get("curValue"), index);
            setter.set("targetvalue", oneDataRow.get("tarValue"), index);
            setter.set("differenttype", oneDataRow.get("diffType"), index);
            // The post-increment in the last setter means all six values of one element go to the
            // same row before the index moves on. For example, the first element fills row 0 with
            // seq 1, and the second fills row 1 with seq 2.
            setter.set("seq", index + 1, index++);
        }
        // All rows are created in one batch, between beginInit and endInit.
        model.batchCreateNewEntryRow(RICC_DIFF_DETAIL_ENTRY, setter);
        model.endInit();
        this.getView().updateView(RICC_DIFF_DETAIL_ENTRY);
        this.getModel().setDataChanged(false);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 如果是单据，设置数据中心环境隐藏
        DynamicObject configItem = (DynamicObject) this.getModel().getValue(CONFIG_ITEM);
        if (configItem != null) {
            // The config item's page number is used to look up that page's form metadata by
            // number, from the cache.
            String pageNumber = configItem.getString(PAGE_NUMBER);
            QFilter numberFilter = new QFilter("number", "=", pageNumber);
            DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
                                                                                   numberFilter.toArray());
            String modelType = formMeta == null ? null : formMeta.getString("modeltype");
            // For a bill form model the two data-center name columns are hidden. If the metadata
            // is not found, the model type is null and the columns stay visible.
            if (StringUtils.equals(modelType, "BillFormModel")) {
                this.getView().setVisible(Boolean.FALSE, "curdataname");
                this.getView().setVisible(Boolean.FALSE, "tardataname");
            }
        }

        // 选中第一条有差异的对比行
        String entryCurIndex = this.getView().getPageCache().get("entryCurIndex");
        if (StringUtils.isNotBlank(entryCurIndex)) {
            EntryGrid entryGrid = this.getControl(RICC_DATA_COMPARE_ENTRY);
            entryGrid.selectRows(Integer.parseInt(entryCurIndex));
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();
        // Reads the tag of the clicked row; a blank tag just empties the detail grid.
        String differenceData = (String)getModel().getValue("differencedata_tag", row);
        setDifferenceEntry(differenceData);
    }
}
