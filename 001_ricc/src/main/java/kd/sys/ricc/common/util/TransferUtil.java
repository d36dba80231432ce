/*
 * Helpers for forms that transfer data to target data centres through the targetdataentry entry.
 * They put a default centre and user into the entry's first row, set each row's transfer type,
 * check that centre and user are filled in pairs, and test for transfer-and-sync rows. They also
 * fill the transfer tip entry and build the login parameters of a destination account. The entry
 * field keys are shared as constants so every helper reads and writes the same columns.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;

/**
 * 传输工具类
 */
public class TransferUtil {
    private static final String TARGET_ENTRY = "targetdataentry";
    private static final String TARGET_CENTER = "targetdatacenter";
    private static final String TARGET_USER = "targetdatacenteruser";
    private static final String TIP_ENTRY = "transtipentry";

    private TransferUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 目标数据中心的登录参数：地址、数据中心编码（账套）与用户
     */
    public static Map<String, Object> destAccountLoginParams(long destAccountPk, String user) {
        // The account is loaded from ricc_destaccount by primary key; its EVNURL field supplies
        // the address and its number supplies the account id.
        DynamicObject destAccount = BusinessDataServiceHelper.loadSingle(destAccountPk, "ricc_destaccount");
        Map<String, Object> loginParams = new HashMap<>(4);
        loginParams.put("url", destAccount.getString("EVNURL"));
        loginParams.put("accountId", destAccount.getString("number"));
        loginParams.put("user", user);
        return loginParams;
    }

    /**
     * 目标数据中心分录默认一行：当前用户可见的默认数据中心，用户为最近传输到该中心的用户
     */
    public static void setDefaultCenterAndUserMulti(IFormView view) {
        long centerId = CommonQuery.getDefaultDataCenter();
        // 0 means no default centre is available, and the entry is then left as it is.
        if (centerId == 0L) {
            return;
        }
        IDataModel model = view.getModel();
        // An empty entry gets a new row; otherwise the first existing row is overwritten, so the
        // default never adds a second row.
        int row = model.getEntryEntity(TARGET_ENTRY).isEmpty() ? model.createNewEntryRow(TARGET_ENTRY) : 0;
        // Both writes sit between beginInit and endInit, the model's initialisation bracket,
        // rather than being made as ordinary edits.
        model.beginInit();
        model.setValue(TARGET_CENTER, centerId, row);
        // The user field gets the phone of the latest user that transferred to this centre.
        model.setValue(TARGET_USER, CommonQuery.getTransferLatestUserPhone(centerId), row);
        model.endInit();
    }

    /**
     * 各行的传输方式：有目标数据中心而未选传输方式的行为在线传输，没有目标数据中心的行清空
     */
    public static void setEntryTransferType(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(TARGET_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            // Rows without a centre lose their transfer type, rows with a centre and a blank type
            // get online transfer, and rows that already have a type keep it.
            if (rows.get(i).getDynamicObject(TARGET_CENTER) == null) {
                model.setValue(CommonConstant.TRANSFER_TYPE, null, i);
            } else if (StringUtils.isBlank(rows.get(i).getString(CommonConstant.TRANSFER_TYPE))) {
                model.setValue(CommonConstant.TRANSFER_TYPE, CommonConstant.OP_TRANSFERONLINE, i);
            }
        }
    }

    /**
     * 传输提示分录：配置项的传输提示（提示项 -> 提示内容）每项一行，没有提示时隐藏
     */
    public static void fillTransTipEntry(IFormView view, Map<String, Object> transTips) {
        // Null or empty tips hide the tip entry. Otherwise rows are appended in the map's
        // iteration order, and each value is written as text through String.valueOf.
        if (transTips == null || transTips.isEmpty()) {
            view.setVisible(Boolean.FALSE, TIP_ENTRY);
            return;
        }
        IDataModel model = view.getModel();
        for (Map.Entry<String, Object> tip : transTips.entrySet()) {
            int row = model.createNewEntryRow(TIP_ENTRY);
            model.setValue("tipitem", tip.getKey(), row);
            model.setValue("tipcontent", String.valueOf(tip.getValue()), row);
        }
    }

    /**
     * 是否有传输并同步的行
     */
    public static boolean isHasSyn(DynamicObjectCollection targetDataEntry) {
        // An empty entry gives false.
        return targetDataEntry.stream()
                .anyMatch(row -> CommonConstant.OP_TRANSFERANDSYN.equals(row.getString(CommonConstant.TRANSFER_TYPE)));
    }

    /**
     * 必输校验：至少一行填了目标数据中心及用户，且没有只填其一的行；通过时为空串
     */
    public static String mustInputValidate(DynamicObjectCollection targetDataEntry) {
        boolean hasTarget = false;
        for (int i = 0; i < targetDataEntry.size(); i++) {
            boolean hasCenter = targetDataEntry.get(i).getDynamicObject(TARGET_CENTER) != null;
            boolean hasUser = StringUtils.isNotBlank(targetDataEntry.get(i).getString(TARGET_USER));
            // A row with only one of centre and user fails at once with its one-based number, e.g.
            // a second row with a centre but no user reports row 2; rows with neither are allowed.
            if (hasCenter != hasUser) {
                return String.format(ResManager.loadKDString("第%d行：请同时填写目标数据中心及目标数据中心用户。", "TransferUtil_0",
                        "sys-ricc-platform"), i + 1);
            }
            hasTarget = hasTarget || hasCenter;
        }
        // If no row had both, including when the entry is empty, the general message is returned;
        // otherwise the empty string means the entry passed.
        return hasTarget ? StringUtils.EMPTY
                : ResManager.loadKDString("请填写目标数据中心及目标数据中心用户。", "TransferUtil_1", "sys-ricc-platform");
    }
}
