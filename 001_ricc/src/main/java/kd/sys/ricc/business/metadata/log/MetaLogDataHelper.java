/*
 * Reads metadata change history from the log database, opens a modal form that compares two
 * versions, and returns history for a destination account. getMetaDataLog delegates to getMetaLog.
 * getMetaLog joins each version row with its operation row and maps each joined row into a
 * MetaLog, with the newest operation first. getTarMetaLogDatas decides whether to read that
 * history locally or fetch it from another account through ApiUtil. Both paths return the same
 * CustomApiResult shape. showMerge only builds form parameters, sending the two sides under the
 * keys held in LAST_DYM and BASE_DYM.
 */
package kd.sys.ricc.business.metadata.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.enums.RiccObtainDataServiceEnum;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.TransferUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @Desc 元数据分析层数据获取
 */
public class MetaLogDataHelper {

    /**
     * Custom parameter keys that showMerge uses to pass the data_tag of the changed item and of
     * the base item to the diff form.
     */
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";

    /**
     * Returns every logged version row for the given metadata ids, newest operation first.
     */
    public static List<MetaLog> getMetaDataLog(List<String> metaIds) {
        return getMetaLog(metaIds);
    }

    private static List<MetaLog> getMetaLog(List<String> metaIds) {
        // 每个元数据id对应一个参数占位符
        String INParamIdStr = metaIds.stream().map(s -> "?").collect(Collectors.joining(","));
        // The SQL has one placeholder per id, so three ids give "in (?,?,?)". The ids are bound
        // from metaIds.toArray() in the same order. a.ftype is aliased to fmetatype so it does not
        // clash with b.ftype when columns are read by name below.
        String sql = "select b.fid,b.fisv,b.ftype,b.foperator,b.foperatetime,b.fversion,b.fcontent,a.fmetaid,a.fentryid,a.fmetaver, " +
                "a.fdata , a.fbizappid , a.fmetanumber,a.ftype as fmetatype from t_log_metaversion a join t_log_metaoperate b " +
                "on a.fid = b.fid and a.fmetaid in (" + INParamIdStr + ") order by b.foperatetime desc";

        // Runs on the log route. The handler drains the whole result set into a list, so an id
        // with no rows adds nothing and no matches at all give an empty list.
        return DB.query(DBRoute.log, sql, metaIds.toArray(), rs -> {
            List<MetaLog> metaLogs = new ArrayList<>(10);
            while (rs.next()) {
                MetaLog metaLog = new MetaLog();
                metaLog.setId(rs.getLong("fid"));
                metaLog.setVersion(rs.getString("fversion"));
                metaLog.setIsv(rs.getString("fisv"));
                metaLog.setType(rs.getString("ftype"));
                metaLog.setOperator(rs.getLong("foperator"));
                metaLog.setOperateTime(rs.getTimestamp("foperatetime"));
                metaLog.setContent(rs.getString("fcontent"));
                metaLog.setMetaNumber(rs.getString("fmetanumber"));
                metaLog.setMetaId(rs.getString("fmetaid"));
                metaLog.setMetaType(rs.getString("fmetatype"));
                metaLog.setData(rs.getString("fdata"));
                metaLog.setBizAppId(rs.getString("fbizappid"));
                metaLog.setMetaver(rs.getString("fmetaver"));
                metaLogs.add(metaLog);
            }
            return metaLogs;
        });
    }

    /**
     * 打开比对界面
     *
     * @param lastObj     变化的对比项 Value
     * @param currentObj  基准的对比项 Base;
     * @param formView    用于打开比对界面的视图
     */
    public static void showMerge(DynamicObject lastObj, DynamicObject currentObj, IFormView formView) {
        // Opens ricc_metadatadiff modally. currentObj supplies the base side: its data_tag, its
        // metaver as newCommitId, and the number of its bizappid when one is set.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_metadatadiff");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BASE_DYM, currentObj.getString("data_tag"));
        if (currentObj != null && currentObj.get("bizappid") != null) {
            parameter.setCustomParam("bizappid", currentObj.getDynamicObject("bizappid").getString("number"));
        }
        parameter.setCustomParam("newCommitId", currentObj.getString("metaver"));
        // If there is a previous version, both commit ids are sent and the tree is shown. Without
        // one, the compared side is an empty string, oldCommitId is "0" and isNotShowTree is
        // "true".
        if (lastObj != null) {
            parameter.setCustomParam(LAST_DYM, lastObj.getString("data_tag"));
            parameter.setCustomParam("oldCommitId", lastObj.getString("metaver"));
            parameter.setCustomParam("isNotShowTree", "false");
        } else {
            parameter.setCustomParam(LAST_DYM, "");
            parameter.setCustomParam("oldCommitId", "0");
            parameter.setCustomParam("isNotShowTree", "true");
        }
        formView.showForm(parameter);
    }

    /**
     * @param metaIds           元数据id
     * @param destAccountPk     目标账号主键
     * @param targetCenterUser  目标用户名
     */
    public static CustomApiResult<List<MetaLog>> getTarMetaLogDatas(List<String> metaIds, Long destAccountPk,
                                                                    String targetCenterUser) {
        // The current account id is compared below with the destination account's number to tell
        // whether the destination is this same account.
        String accountId = RequestContext.getOrCreate().getAccountId();

        DynamicObject[] destAccounts = BusinessDataServiceHelper.load("ricc_destaccount", "id,number",
                new QFilter[]{new QFilter("id", "=", destAccountPk)});

        // Goes remote when destAccountPk is non-zero and the account is either not found or has a
        // number that differs from the current account id. For example, pk 0, or a pk whose number
        // equals the current account id, reads the local log instead.
        if (destAccountPk != 0 && (destAccounts == null || destAccounts.length <= 0
                || !StringUtils.equals(destAccounts[0].getString("number"), accountId))) {
            Map<String, Object> formParams = new HashMap<>(1);
            formParams.put("metaIds", metaIds);
            Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
            // The remote service receives the ids under "metaIds" plus login parameters built for
            // the target user. Its JSON reply is parsed straight into the same result type that
            // the local path returns.
            String response = ApiUtil.getDestAccountMetaLogData(formParams, loginParams, RiccObtainDataServiceEnum.META_LOG.getType());
            return JSON.parseObject(response, new TypeReference<CustomApiResult<List<MetaLog>>>() {});
        }
        // Local case: the history is read from this environment's log database and wrapped as a
        // success result.
        List<MetaLog> metaDataLog = MetaLogDataHelper.getMetaDataLog(metaIds);
        return CustomApiResult.success(metaDataLog);
    }
}
