/*
 * Blocks saving a data compare plan when DataCompareHelper.existCompareTask returns false for its
 * primary key. It uses the same check and message text as the validator of the execute operation,
 * so a plan cannot be changed under the same condition that stops it from being executed.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sys.ricc.common.helper.DataCompareHelper;

/**
 * 数据对比方案保存操作，用于拦截执行数据对比任务的保存操作
 *
 */
public class DataComparePlanSavaOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Object billPkId = dataEntity.getBillPkId();
                    String number = (String) dataEntity.getBillNo();
                    // Each rejected plan gets its own message, with its bill number filled into
                    // the text.
                    if (!DataCompareHelper.existCompareTask(billPkId)) {
                        String tip = ResManager.loadKDString("编码为【%s】数据对比方案正在执行数据对比，请等待，或新增数据对比方案再执行对比。",
                                "DataComparePlanSavaOp_0", "sys-ricc-platform", number);
                        addErrorMessage(dataEntity, tip);
                    }
                }
            }
        });
    }
}
