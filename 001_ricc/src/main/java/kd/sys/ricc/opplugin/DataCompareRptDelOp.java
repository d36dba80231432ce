/*
 * Stops deletion of data compare reports whose comparestatus equals CompareStatusEnum.BEGINNING,
 * the status that DataCompareExecuteOp gives every report it creates. onPreparePropertys loads
 * that field so the validator can read it, and any report with another status passes this check.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>数据对比报告删除操作，用于在执行删除时，增加校验，如果是进行中的数据对比方案执行删除操作，则该数据对比报告不允许删除.
 *
 * @see AbstractOperationServicePlugIn
 */
public class DataCompareRptDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // comparestatus is added to the loaded field keys because the validator reads it from each
        // entity, and it may not be loaded otherwise.
        e.getFieldKeys().add("comparestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String compareStatus = (String) dataEntity.getValue("comparestatus");
                    // Each report in the BEGINNING status gets its own error message, while the
                    // other selected reports stay unaffected by this validator.
                    if (StringUtils.equals(compareStatus, CompareStatusEnum.BEGINNING.getVal())) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，对比状态为进行中的对比报告不允许删除。",
                                "DataCompareRptDelOp_0",
                                "sys-ricc-platform"));
                    }
                }
            }
        });
    }
}
