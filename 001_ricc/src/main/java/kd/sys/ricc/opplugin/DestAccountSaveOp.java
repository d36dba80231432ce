/*
 * Prepares and checks target data center records on save. The validator rejects any record whose
 * EVNURL fails StringUtils.isUrl. Before the save transaction, each record's status is set to "C"
 * and leading and trailing whitespace is trimmed from its EVNURL. onPreparePropertys loads both
 * fields so these steps can read and write them.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 目标中心的保存操作拦截验证，用于校验目标中心的连接地址格式，并去除地址首尾空格
 *
 */
public class DestAccountSaveOp extends AbstractOperationServicePlugIn {
    /**
     * These are the field keys for the record's status and its environment address, shared by the
     * property list, the validator and the pre-save step.
     */
    private static final String STATUS = "status";
    private static final String EVNURL = "EVNURL";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 为当前对象添加属性
        e.getFieldKeys().add(STATUS);
        e.getFieldKeys().add(EVNURL);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject dyo : entities) {
            // 初始化环境的状态
            dyo.set(STATUS, "C");
            // Trimming strips only the ends, so "  abc  " is stored as "abc" while inner spaces
            // remain.
            dyo.set(EVNURL, dyo.getString(EVNURL).trim());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] entities = this.getDataEntities();
                for (ExtendedDataEntity entity : entities) {
                    // Each record whose address fails the URL check gets its own error message.
                    if (!StringUtils.isUrl((String) entity.getValue(EVNURL))) {
                        this.addErrorMessage(entity, ResManager.loadKDString("环境地址格式不正确，请检查后再保存。", "DestAccountSaveOp_0", "sys-ricc-platform"));
                    }
                }
            }
        });
    }
}
