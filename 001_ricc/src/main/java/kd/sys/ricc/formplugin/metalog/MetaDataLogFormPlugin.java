/*
 * Reads custom parameters naming a metadata id, two versions, a destination account and a target
 * data center user. With them it fetches that metadata's logs from the target environment through
 * MetaLogDataHelper.getTarMetaLogDatas, keeps those between the two versions, and fills the
 * entryentity grid. The compare operation requires exactly two selected grid rows and then opens
 * the ricc_metadatadiff form modally, with the lower metaver as the old side. Fetch failures are
 * logged and shown as error notifications, and no rows are added.
 */
package kd.sys.ricc.formplugin.metalog;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.sys.ricc.business.metadata.log.MetaLog;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description 获取目标环境的元数据日志并进行比对
 */

public class MetaDataLogFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(MetaDataLogFormPlugin.class);
    // 比对
    private static final String OP_COMPARE = "compare";
    /**
     * Custom parameter keys under which the diff form receives the older and the newer metadata
     * data.
     */
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";
    //单据体标识
    public static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String metaId = (String) customParams.get("metaId");
        // All three numeric parameters must be present, since String.valueOf turns an absent value
        // into the text null, which Long.valueOf rejects.
        Long srcVersion = Long.valueOf(String.valueOf(customParams.get("srcVersion")));
        Long tarVersion = Long.valueOf(String.valueOf(customParams.get("tarVersion")));
        Long destAccountPk = Long.valueOf(String.valueOf(customParams.get("destAccountPk")));
        String targetCenterUser = (String) customParams.get("targetdatacenteruser");
        List<MetaLog> metaLog = getMetaLog(metaId, srcVersion, tarVersion, destAccountPk, targetCenterUser);
        // An empty result, including the one returned after a failed fetch, leaves the grid as
        // created.
        if (metaLog.size() < 1) {
            return;
        }
        initEntry(metaLog);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), OP_COMPARE)) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // Cancelling here guarantees that afterDoOperation finds exactly two selected indexes.
            if (selectRows.length != 2) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择两行数据进行对比。", "MetaDataLogFormPlugin_0",
                        "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if (StringUtils.equals(operateKey, OP_COMPARE)) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            //借用单据体的值的属性来当数据的模板
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // The selected indexes are grid row positions, so they index the entry collection
            // directly.
            DynamicObject srcObj = entryEntity.get(selectRows[0]);
            DynamicObject tarObj = entryEntity.get(selectRows[1]);
            long metaverSrc = srcObj.getLong("metaver");
            long metaverTar = tarObj.getLong("metaver");
            // Whichever row has the lower metaver is passed first, as the old side; e.g. rows with
            // metaver 4 and 6 give showMerge(row 4, row 6).
            if (metaverSrc > metaverTar) {
                showMerge(tarObj, srcObj);
            } else {
                showMerge(srcObj, tarObj);
            }

        }
    }

    /**
     * lastObj supplies the old side's data and metaver. currentObj supplies the new side's data
     * and metaver and the bizappid number, so its bizappid must be a loaded reference.
     */
    private void showMerge(DynamicObject lastObj, DynamicObject currentObj) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_metadatadiff");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(LAST_DYM, lastObj.getString("data"));
        parameter.setCustomParam(BASE_DYM, currentObj.getString("data"));
        parameter.setCustomParam("bizappid", currentObj.getDynamicObject("bizappid").getString("number"));
        parameter.setCustomParam("newCommitId", currentObj.getString("metaver"));
        parameter.setCustomParam("oldCommitId", lastObj.getString("metaver"));
        parameter.setCustomParam("isNotShowTree", "false");
        this.getView().showForm(parameter);
    }

    private List<MetaLog> getMetaLog(String metaId, Long srcVersion, Long tarVersion, Long destAccountPk,
        String targetCenterUser) {
        CustomApiResult<List<MetaLog>> customApiResult = null;
        try {
            customApiResult =
                MetaLogDataHelper.getTarMetaLogDatas(Collections.singletonList(metaId), destAccountPk, targetCenterUser);
            // A status of false from the target returns an empty list, with that message shown as
            // an error.
            if (!customApiResult.isStatus()) {
                this.getView().showErrorNotification(customApiResult.getMessage());
                return Collections.EMPTY_LIST;
            }

            List<MetaLog> dataList = customApiResult.getData();

            // Filtering applies only when both versions are given and nonzero; otherwise every
            // returned log is kept.
            if (tarVersion != null && tarVersion != 0 && srcVersion != null && srcVersion != 0) {
                dataList = dataList.stream().filter(o -> isBetween(srcVersion, tarVersion, o)).collect(Collectors.toList());
            }

            return dataList;
        } catch (Exception e) {
            // 记录错误日志。
            logger.error("元数据差异比对访问目标环境数据失败", e);
            // The localized pattern places the exception message at %2$s and the trace id at %1$s,
            // matching the argument order below.
            String error = String.format(
                ResManager.loadKDString("访问目标环境失败，错误信息“%2$s”，错误日志TraceId“%1$s”", "MetaDataLogFormPlugin_1", "sys-ricc-platform", new Object[0]),
                RequestContext.get().getTraceId(), e.getMessage());
            this.getView().showErrorNotification(error);
            return Collections.EMPTY_LIST;
        }
    }

    private static boolean isBetween(Long srcVersion, Long tarVersion, MetaLog obj) {
        // Inclusive range check that works whichever version is larger; e.g. src 8 and tar 3 keep
        // metaver 3 through 8. Each metaver must be numeric text, or parseLong throws.
        return (Long.parseLong(obj.getMetaver()) >= tarVersion && Long.parseLong(obj.getMetaver()) <= srcVersion) || (
            Long.parseLong(obj.getMetaver()) >= srcVersion && Long.parseLong(obj.getMetaver()) <= tarVersion);
    }

    private void initEntry(List<MetaLog> metaLogs) {
        // Clearing first makes the new rows start at index 0, which the loop relies on when it
        // uses each row index as the position in metaLogs.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        int[] indexes = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, metaLogs.size());
        for (int index : indexes) {
            MetaLog metaLog = metaLogs.get(index);
            this.getModel().setValue("isv", metaLog.getIsv(), index);
            this.getModel().setValue("type", metaLog.getType(), index);
            this.getModel().setValue("operator", metaLog.getOperator(), index);
            this.getModel().setValue("operatetime", metaLog.getOperateTime(), index);
            this.getModel().setValue("version", metaLog.getVersion(), index);
            this.getModel().setValue("content", metaLog.getContent(), index);
            this.getModel().setValue("version", metaLog.getVersion(), index);
            this.getModel().setValue("metaid", metaLog.getMetaId(), index);
            this.getModel().setValue("metanumber", metaLog.getMetaNumber(), index);
            this.getModel().setValue("metatype", metaLog.getMetaType(), index);
            this.getModel().setValue("data", metaLog.getData(), index);
            this.getModel().setValue("bizappid", metaLog.getBizAppId(), index);
            this.getModel().setValue("metaver", metaLog.getMetaver(), index);
        }
        // Redraws the grid so the values set row by row become visible.
        this.getView().updateView(ENTRY_ENTITY);
    }

}
