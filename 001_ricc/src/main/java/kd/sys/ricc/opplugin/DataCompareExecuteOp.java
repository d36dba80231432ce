/*
 * Checks data compare plans before they run, then creates one ricc_datacompare_rpt report for each
 * plan inside the operation transaction. The validator rejects a plan in five cases:
 * DataCompareHelper.existCompareTask returns false for its id; enable is "0"; an item-type compare
 * has no target data center; the ricc_compare_entry rows are empty; or, for an item-type compare,
 * existDataCheck finds a row with no matching data. Plans that pass reach
 * beginOperationTransaction. It copies the target, ignore flags and batch count onto a new report
 * in BEGINNING status, saves it, and puts its id under rptId in the operation's custom data.
 */
package kd.sys.ricc.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>数据对比执行操作，用于校验执行数据对比方案时的选择的数据对比方案的合法性，并创建数据对比报告.
 *
 * @see AbstractOperationServicePlugIn
 */
public class DataCompareExecuteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 新增创建数据对比报告检验器
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // The tip is cleared for every entity, so a message from one plan is never
                // reported against the next one.
                String tip = null;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    tip = null;

                    Object billPkId = dataEntity.getBillPkId();
                    String number = (String) dataEntity.getBillNo();

                    // 是否存在当前正在执行当前数据对比的任务
                    if (!DataCompareHelper.existCompareTask(billPkId)) {
                        // A plan is rejected when existCompareTask returns false for its primary
                        // key, and the bill number fills the %s placeholder.
                        tip = ResManager.loadKDString("编码为【%s】数据对比方案正在执行数据对比，请等待，或新增数据对比方案再执行对比。",
                                "DataCompareExecuteOp_0", "sys-ricc-platform", number);
                        addErrorMessage(dataEntity, tip);
                    }

                    // 判断数据对比是否启用
                    String enable = (String) dataEntity.getValue("enable");
                    // Only the exact value "0" blocks execution, so a null or any other value
                    // passes this check.
                    if ("0".equals(enable)) {
                        tip = ResManager.loadKDString("执行对比失败，禁用的数据对比方案不允许执行对比，若要对比请先启用该对比方案。",
                                "DataCompareExecuteOp_1", "sys-ricc-platform");
                        addErrorMessage(dataEntity, tip);
                    }

                    // 判断选择目标数据中心是否获取失败
                    String compareType = (String) dataEntity.getValue("comparetype");
                    DynamicObject desAccountObj = (DynamicObject) dataEntity.getValue("targetdatacenter");
                    // A missing target data center is an error only for compare type "item"; other
                    // compare types pass without one.
                    if (StringUtils.equals(compareType, "item") && desAccountObj == null) {
                        tip = ResManager.loadKDString("目标数据中心错误，请选择正确的目标数据中心。", "DataCompareExecuteOp_2", "sys-ricc-platform");
                        addErrorMessage(dataEntity, tip);
                    }

                    // 判断数据对比配置信息的明细中是否存在可以进行对比的数据
                    DynamicObjectCollection entryData = (DynamicObjectCollection) dataEntity.getValue("ricc_compare_entry");
                    // The earlier messages were already added directly, so the tip is cleared here
                    // and the last step reports only the entry-related message, at most one.
                    tip = null;
                    // When the entry is empty, existDataCheck is never called, so no data query
                    // runs for that plan.
                    if (entryData.isEmpty()) {
                        tip = ResManager.loadKDString("对比配置信息为空，请选择需要对象的配置信息在对比。", "DataCompareExecuteOp_3", "sys-ricc-platform");
                    } else {
                        //判断当前数据对比方案中选择的数据信息在当前数据中心中是否存在
                        if (StringUtils.equals(compareType, "item")
                                && !existDataCheck(entryData)) {
                            // For example, with compare type "item" and two rows where the second
                            // row's filter query returns no keys, existDataCheck returns false and
                            // this message is added.
                            tip = ResManager.loadKDString("选择进行对比的数据为空，请重新选择数据。", "DataCompareExecuteOp_4", "sys-ricc-platform");
                        }
                    }

                    // 存在提示信息时添加错误信息
                    if (StringUtils.isNotBlank(tip)) {
                        addErrorMessage(dataEntity, tip);
                    }
                }
            }
        });
    }

    /**
     * 判断数据存在性，如果存在在当前数据中心返回true，否则返回false.
     *
     * @param packEntity 数据包明细分录信息
     * @return boolean
     */
    private boolean existDataCheck(DynamicObjectCollection packEntity) {

        // The rows are checked in order, and the first failing row ends the check with false, so
        // later rows are not queried.
        for (DynamicObject row : packEntity) {
            // 获取配置项
            DynamicObject item = (DynamicObject) row.get("itemid");
            // A row without a configuration item counts as having no data.
            if (item == null) {
                return false;
            }

            // 根据配置项ID，获取配置项对应的实体信息
            String entityNumber = ConfigItemHelper.getEntityNumber(item.getPkValue());
            // 获取数据选择
            String dataSelection = row.getString("dataselection");
            String dataStore = row.getString("datastore_tag");

            // 根据配置项与数据选择，得到过滤条件
            QFilter dataFilter = DataCompareHelper.getEntryRowFilters(entityNumber, dataSelection, dataStore);

            // 执行数据查询
            if (null != dataFilter) {
                // A row whose filter is null is not queried and counts as having data.
                List<Object> pksList = QueryServiceHelper.queryPrimaryKeys(entityNumber, dataFilter.toArray(), null, -1);
                if (pksList.isEmpty()) {
                    return false;
                }
            }

        }
        // This is reached only when every row passed. For example, one row with a null filter plus
        // one row whose query returns a key gives true.
        return true;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // One map is reused for all entities, so the rptId entry ends up holding the id of the
        // most recently created report.
        Map<String, String> customParam = new HashMap<>(2);

        for (DynamicObject dataEntity : dataEntities) {
            // 批次计数
            int batchCount = (int) dataEntity.get("batchcount");
            // 目标中心类型
            String tarCenterType = (String) dataEntity.get("tarcentertype");
            // 目标数据中心
            DynamicObject desAccountObj = (DynamicObject) dataEntity.get("targetdatacenter");
            // 0L is stored in the report when no target data center is set.
            long destAccountPk = desAccountObj == null ? 0L : (long) desAccountObj.getPkValue();
            // 目标数据中心用户
            String targetCenterUser = (String) dataEntity.get("targetdatacenteruser");

            // 忽略创建信息
            Object isIgnoreCreateInfo = dataEntity.get("isignorecreateinfo");
            // 忽略主键
            Object isIgnoreKey = dataEntity.get("isignorekey");
            // 忽略基础资料ID
            Object isIgnoreBdId = dataEntity.get("isignorebdid");
            // 忽略多语言
            Object isIgnoreMultilingual = dataEntity.get("isignoremultilingual");

            // 对比类型
            String compareType = (String) dataEntity.get("comparetype");

            DynamicObject dataPacket = (DynamicObject) dataEntity.get("datapacket");

            // 取得标识，既查询条件为number
            String dataComparePlanNumber = (String) dataEntity.get("number");
            QFilter idFilter = new QFilter("number", "=", dataComparePlanNumber);
            // The plan is looked up again by its number so that its primary key can be linked on
            // the report as datacompareplan.
            DynamicObject dataComparePlan = BusinessDataServiceHelper.loadSingleFromCache("ricc_datacompare_plan", idFilter.toArray());

            // 创建数据对比报告
            DynamicObject dataCompareRpt = BusinessDataServiceHelper.newDynamicObject("ricc_datacompare_rpt");
            // The id is generated before saving, so it is already known when the code rule runs
            // and when it is returned as rptId.
            long dataCompareRptId = DB.genLongId("t_ricc_datacompare_rpt");
            dataCompareRpt.set("id", dataCompareRptId);

            // The bill number comes from the ricc_datacompare_rpt code rule and is evaluated
            // against the new report object.
            String readNumber = CodeRuleServiceHelper.getNumber("ricc_datacompare_rpt", dataCompareRpt, null);
            dataCompareRpt.set("billno", readNumber);
            dataCompareRpt.set("comparetype", compareType);
            // 0 is stored when the plan has no data packet.
            dataCompareRpt.set("datapacket_id", dataPacket == null ? 0 : dataPacket.getPkValue());
            dataCompareRpt.set("tarcentertype", tarCenterType);
            dataCompareRpt.set("targetdatacenter_id", destAccountPk);
            dataCompareRpt.set("targetdatacenteruser", targetCenterUser);
            // BEGINNING is the status that DataCompareRptDelOp checks to refuse deletion while the
            // comparison is running.
            dataCompareRpt.set("comparestatus", CompareStatusEnum.BEGINNING.getVal());
            dataCompareRpt.set("datacompareplan", dataComparePlan.getPkValue());
            dataCompareRpt.set("isignorecreateinfo", isIgnoreCreateInfo);
            dataCompareRpt.set("isignorekey", isIgnoreKey);
            dataCompareRpt.set("isignorebdid", isIgnoreBdId);
            dataCompareRpt.set("isignoremultilingual", isIgnoreMultilingual);
            dataCompareRpt.set("batchcount", batchCount);
            dataCompareRpt.set("creator_id", UserServiceHelper.getCurrentUserId());
            // The report goes through its own save operation, so that entity's save plugins and
            // validators apply to it as well.
            SaveServiceHelper.saveOperate("ricc_datacompare_rpt",
                    new DynamicObject[]{dataCompareRpt}, OperateOption.create());
            customParam.put("rptId", String.valueOf(dataCompareRptId));
            // Callers of the execute operation read the rptId entry from the custom data to find
            // the report that was created.
            this.getOperationResult().setCustomData(customParam);
        }
    }
}
