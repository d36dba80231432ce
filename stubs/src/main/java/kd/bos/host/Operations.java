// Stand-in host: runs an operation of an entity the host's way, with the op plug-ins its metadata names:
// onPreparePropertys, onAddValidators (failing records are left out), beforeExecuteOperationTransaction,
// beginOperationTransaction, the write.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;

public final class Operations {
    private Operations() {
    }

    /** The type of an operation (save, delete, donothing, ...); an operation the metadata lacks is taken by its key. */
    public static String type(String entity, String opKey) {
        JSONObject ops = Metadata.json(entity).getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(opKey);
        return op == null || op.getString("type") == null ? opKey : op.getString("type");
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        JSONObject ops = Metadata.json(entity).getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(opKey);
        List<AbstractOperationServicePlugIn> plugins = Metadata.plugins(op == null ? null : op.getJSONArray("plugins"));
        OperationResult result = new OperationResult();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setOption(option == null ? OperateOption.create() : option);
            plugin.setOperationResult(result);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(validatorArgs);
        }
        Set<Integer> refused = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            List<ExtendedDataEntity> checked = new ArrayList<>();
            for (int i = 0; i < objects.length; i++) {
                if (!refused.contains(i)) {
                    checked.add(new ExtendedDataEntity(objects[i], i));
                }
            }
            validator.setDataEntities(checked.toArray(new ExtendedDataEntity[0]));
            validator.setOperateKey(opKey);
            validator.validate();
            for (ValidationErrorInfo error : validator.getErrors()) {
                result.getAllErrorOrValidateInfo().add(error);
                refused.add(error.getDataEntityIndex());
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            if (!refused.contains(i)) {
                valid.add(objects[i]);
            }
        }
        result.setSuccess(refused.isEmpty());
        if (valid.isEmpty()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, before.getDataEntities());
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(begin);
        }
        // The run ends after the write: unlike the platform, which goes on to raise
        // endOperationTransaction and afterExecuteOperationTransaction on the op plug-ins, this
        // stub calls neither of them.
        String type = type(entity, opKey);
        if ("save".equals(type)) {
            Store.save(before.getDataEntities());
        } else if ("delete".equals(type)) {
            Store.delete(Metadata.type(entity), valid.stream().map(DynamicObject::getPkValue).toArray());
        }
        valid.forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
        return result;
    }
}
