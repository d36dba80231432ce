/*
 * Opens configuration-item pages and builds the data they need: it loads a configuration item,
 * resolves its app, page type, plugin and target view, and shows it as a form or list with a fixed
 * set of custom parameters. Other helpers open the add-to-packet and add-transfer dialogs and read
 * export-all filters and key fields. The largest path is generalProvideDataImpl, which unpacks a
 * compressed preview payload and matches its rows against records in the current environment. Rows
 * on each side are joined by a key built from the key-field values separated by "$$$". Key-field
 * defaults come from one init-config record when the item sets none.
 */
package kd.sys.ricc.business.configitem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.NewPortalService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

public class ConfigItemHelper {

    /**
     * Throwing here blocks instantiation, even through reflection; every member is static.
     */
    private ConfigItemHelper() {
        throw new IllegalStateException("Utility class");
    }

    private static final Log log = LogFactory.getLog(ConfigItemHelper.class);

    /**
     * Field name of the page registration JSON on a configuration item; it also passes that JSON
     * through to the opened page under the same key.
     */
    public static final String PAGE_ENTER_PARAM = "pageenterparam";
    /**
     * Name of the block under "params" in the page registration JSON that can carry
     * riccCustomDynamicPlugin.
     */
    public static final String SET_CUSTOM_PARAM = "setCustomParam";

    /**
     * Select list for getExportAllFiltersByNumber; the alias entitynumber and the fields
     * canexportall and exportfilters_tag are exactly what getExportAllFiltersByGuideDy reads.
     */
    public static final String ONK_KEY_SELECT_FIELDS =
            "page.basedatafield.number as entitynumber,canexportall, exportfilters_tag";

    /**
     * Map key under which getNumberAndMainOrg stores the entity's main org field; disPoseKeyField
     * and buildKeyFields read it back.
     */
    public static final String MAIN_ORG = "mainOrg";

    /**
     * Map key under which getNumberAndMainOrg stores the bill number field; a blank value there
     * makes the key-field builders throw.
     */
    public static final String NUMBER_FIELD = "numberField";

    /**
     * 通过配置项ID打开配置项
     *
     * @param configItemId 配置项ID
     * @param view 当前界面
     * @param needAddPacketBt 是否需要附加加入数据包按钮
     */
    public static void openConfigFormById(long configItemId, IFormView view, boolean needAddPacketBt) {
        // Loads the full item, not a query projection, because openConfigForm reads nested fields
        // such as page.bizappid and the relyitementry rows; a missing id gives null, which
        // openConfigForm reports as a tip.
        DynamicObject configItem = BusinessDataServiceHelper.loadSingle(configItemId, "ricc_configitems");
        openConfigForm(configItem, view, needAddPacketBt);
    }

    /**
     * 通过配置项编码打开配置项
     *
     * @param configItemNumber 配置项编码
     * @param view 当前界面
     * @param needAddPacketBt 是否需要附加加入数据包按钮
     */
    public static void openConfigFormByNumber(String configItemNumber, IFormView view, boolean needAddPacketBt) {
        QFilter qFilter = new QFilter("number", "=", configItemNumber);
        // The page size of 1 limits the query to one key. The number must exist, because get(0) on
        // an empty result throws before any tip can be shown.
        List<Object> configItemId = QueryServiceHelper.queryPrimaryKeys("ricc_configitems", qFilter.toArray(), null, 1);
        openConfigFormById((Long) configItemId.get(0), view, needAddPacketBt);
    }

    /**
     * 打开配置项
     *
     * @param configItem 配置项
     * @param view 当前界面
     * @param needAddPacketBt 是否需要附加加入数据包按钮
     */
    public static void openConfigForm(DynamicObject configItem, IFormView view, boolean needAddPacketBt) {
        // A null item is reported to the user instead of thrown, since it usually means the row
        // was deleted after the list was loaded.
        if (configItem == null) {
            view.showTipNotification(
                ResManager.loadKDString("数据库中找不到勾选的数据，有可能已被别人删除，请刷新试试。", "ConfigItemHelper_0", "sys-ricc-platform",
                    new Object[] {}));
            return;
        }

        // The app record is looked up by the page's bizappid. Its number, not its id, becomes
        // appId for the custom parameters and for setServiceAppId.
        String bizAppId = configItem.getString("page.bizappid");
        DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
        if (appInfo == null) {
            view.showTipNotification(String.format(
                ResManager.loadKDString("数据库中找不到应用id=%s信息，请刷新试试。", "ConfigItemHelper_1", "sys-ricc-platform", new Object[] {}), bizAppId));
            return;
        }

        // 打开页面
        String formId = configItem.getString("page.number");
        String pageType = configItem.getString("pagetype");
        // For the "custom" page type the real page type is stored in custompage. The value that
        // results decides later between a dynamic form and a list.
        if ("custom".equals(pageType)) {
            pageType = configItem.getString("custompage");
        }

        String appId = appInfo.getString("number");
        String pageCode = configItem.getString("number");

        // 预置参数
        Map<String, Object> customParams = prepareCustomParams(configItem, view, pageType, appId);
        String hiddenButton = configItem.getString("hiddenbuttonfield");
        customParams.put("hiddenbutton", hiddenButton);
        String caption = configItem.getString("name");

        String transTips = configItem.getString("transtips");
        customParams.put("transtips", transTips);

        String dynamicPlugin = getDynamicPlugin(configItem, needAddPacketBt);

        // The default is a new main tab. It changes to Modal only when the new portal names a
        // target app whose page is not open.
        ShowType showType = ShowType.MainNewTabPage;

        RequestContext context = RequestContext.get();
        boolean isNewPortal = NewPortalService.isPersonalSettingNewPortal(context.getCurrUserId(), context.getAccountId());

        boolean isOpenOnOtherApp = false;
        String spAppId = null;
        IFormView spAppView = null;
        // On the new portal, an item that names a target app through setAppId opens inside that
        // app's already-open page. If that page is not found, the item falls back to a modal
        // dialog over the current view.
        if (isNewPortal) {
            // 新门户下获取指定的目标应用，找到该应用页面则在其中打开，否则以模态方式打开
            spAppId = getSpAppId(configItem);
            if (spAppId != null) {
                spAppView = getSpAppView(view, spAppId);
                if (spAppView != null) {
                    isOpenOnOtherApp = true;
                    spAppView.activate();
                    // 刷新工作台页面
                    view.sendFormAction(spAppView);
                } else {
                    showType = ShowType.Modal;
                }
            }
        }

        FormShowParameter formShowParameter;
        // Only the bos_dynamicform page type opens as a plain form. Every other type, including
        // one copied from custompage, goes through listShowParameter with pageType passed as is.
        if ("bos_dynamicform".equals(pageType)) {
            formShowParameter = ShowParameterUtil.formShowParameter(formId, showType, customParams, caption, dynamicPlugin);
        } else {
            formShowParameter = ShowParameterUtil.listShowParameter(formId, pageType, showType, customParams, null, caption, dynamicPlugin);
        }
        // Both adjustments run before showForm because they change the plugin list and custom
        // parameters that the parameter carries to the client.
        setPluginOrder(formId, formShowParameter);
        setServiceAppId(appId, formShowParameter);
        // The page id joins the item number with the parent page id. Opening the same item again
        // under the same app page or root page therefore yields the same page id, for example
        // "itemA" plus "root1" gives "itemAroot1".
        if (isOpenOnOtherApp) {
            String spAppViewPageId = spAppView.getPageId();
            formShowParameter.setParentPageId(spAppViewPageId);
            formShowParameter.setPageId(pageCode + spAppViewPageId);
            spAppView.showForm(formShowParameter);
            // 刷新工作台页面
            view.sendFormAction(spAppView);
        } else {
            // In a modal the current view becomes the parent. Otherwise the parent comes from
            // ShowParameterUtil, as setParentPageId explains.
            boolean isModal = showType.equals(ShowType.Modal);
            setParentPageId(view, formShowParameter, isModal);
            formShowParameter.setPageId(pageCode + view.getFormShowParameter().getRootPageId());
            view.showForm(formShowParameter);
        }
    }

    /**
     * The app page id is the app id prefixed to the main view's page id, for example "cr" plus
     * "main01" gives "cr" + "main01". The result is null when no main page id is known or no view
     * with that id exists.
     */
    private static IFormView getSpAppView(IFormView view, String appId) {
        IFormView baseview = null;
        String mainPageId = getMainViewPageId(view);
        if (StringUtils.isNotEmpty(mainPageId)) {
            String appPageId = appId + mainPageId;
            baseview = view.getViewNoPlugin(appPageId);
        }
        return baseview;
    }

    /**
     * Reads params.setAppId from the registration JSON. The lower-case key "appid" is tried first
     * and "appId" only when that is empty. The result is null when there is no JSON or no setAppId
     * block.
     */
    private static String getSpAppId(DynamicObject configItem) {
        String spAppId = null;
        // 从页面注册参数中读取目标应用，示例：
        // {"schemaversion":"3.9","params":{"setAppId":{"appId":"cr"}}}
        String pageEnterParam = configItem.getString(ConfigItemHelper.PAGE_ENTER_PARAM);
        if (pageEnterParam != null && !pageEnterParam.isEmpty()) {
            Map<String, Map<String, Object>> map =
                    (Map<String, Map<String, Object>>) (Map) JSONObject.parseObject(pageEnterParam).getJSONObject("params");
            Map<String, Object> customParam = map.get("setAppId");
            if (customParam != null) {
                spAppId = (String) customParam.get("appid");
                if (StringUtils.isEmpty(spAppId)) {
                    spAppId = (String) customParam.get("appId");
                }
            }
        }
        return spAppId;
    }

    /**
     * 获取配置项页面的动态列表插件
     *
     * @param guide 配置项
     * @param needAddPacketBt 是否需要附加加入数据包按钮
     * @return 插件类名
     */
    public static String getDynamicPlugin(DynamicObject guide, boolean needAddPacketBt) {
        // 优先使用页面注册参数中指定的插件，示例：
        // {"schemaversion":"3.9","params":{"setCustomParam":{"riccCustomDynamicPlugin":"开发者自定义注册插件"}}}
        String pageEnterParam = guide.getString(ConfigItemHelper.PAGE_ENTER_PARAM);
        // A plugin named in the registration JSON overrides both built-in plugins, whatever
        // needAddPacketBt is.
        String specialDynamicPlugin = getSpecialDynamicPlugin(pageEnterParam);
        if (StringUtils.isNotEmpty(specialDynamicPlugin)) {
            return specialDynamicPlugin;
        }

        // Without a registered plugin, the flag only chooses between the plain dynamic list plugin
        // and the one that adds the add-to-packet button.
        if (!needAddPacketBt) {
            return "kd.bos.ext.imsc.ricc.form.listext.DynamicListPlugin";
        }
        return "kd.bos.ext.imsc.ricc.form.listext.DynamicButtonListPlugin";
    }

    // 读取页面注册参数 setCustomParam 中的 riccCustomDynamicPlugin
    public static String getSpecialDynamicPlugin(String pageEnterParam) {
        // An empty or null JSON gives the empty string, which getDynamicPlugin treats as "no
        // override".
        if (StringUtils.isEmpty(pageEnterParam)) {
            return "";
        }
        Map<String, Map<String, Object>> map;
        map = (Map<String, Map<String, Object>>) (Map) JSON.parseObject(pageEnterParam).getJSONObject("params");
        // Every block under "params" is walked, but a value is returned only for
        // riccCustomDynamicPlugin inside setCustomParam. Each value met on the way is cast to
        // String.
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> tempMap = entry.getValue();
            for (Map.Entry<String, Object> anoentry : tempMap.entrySet()) {
                String name = anoentry.getKey();
                String value = (String)anoentry.getValue();
                if (SET_CUSTOM_PARAM.equals(key) && "riccCustomDynamicPlugin".equals(name)) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * 获取向配置项页面传递的自定义参数
     *
     * @param guide 当前行配置项
     * @param view 当前界面
     * @param pageType 当前页面类型
     * @param appId 应用编码
     * @return 自定义参数
     */
    public static Map<String, Object> prepareCustomParams(DynamicObject guide, IFormView view, String pageType, String appId) {
        // Builds the full parameter map the opened page reads. Keys such as guideId, riccFormId,
        // packettype and pageenterparam let the page's plugins reach back to this item.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("number", guide.getString("number"));

        DynamicObjectCollection relyItems = guide.getDynamicObjectCollection("relyitementry");
        StringBuilder relyItemName = new StringBuilder();
        StringBuilder relyItemNoExportAll = new StringBuilder();
        // Each dependency's name gets a trailing comma. With dependencies A (exports all) and B
        // (does not), relyitemname becomes "A,B," and noexportallname becomes "B,". Rows with no
        // linked item are skipped, and the two StringBuilders themselves are stored in the map.
        for (DynamicObject relyItemRow : relyItems) {
            DynamicObject relyItem = (DynamicObject) relyItemRow.get("relyitem");
            if (relyItem == null) {
                continue;
            }
            // 记录不支持导出全部的依赖配置项
            boolean relyIsExportAll = relyItem.getBoolean("canexportall");
            if (!relyIsExportAll) {
                relyItemNoExportAll.append(relyItem.getLocaleString("name").getLocaleValue()).append(',');
            }
            relyItemName.append(relyItem.getLocaleString("name").getLocaleValue()).append(',');
        }
        // 依赖项名称
        customParams.put("relyitemname", relyItemName);
        // 依赖项中不支持导出全部的
        customParams.put("noexportallname", relyItemNoExportAll);
        // 配置项名称
        customParams.put("guideName", guide.getString("name"));
        // 是否导出全部，配置项是否支持导出全部需要从配置项拿
        customParams.put("canexportall", guide.getBoolean("canexportall"));
        // 配置项绑定的页面编码
        customParams.put("riccFormId", guide.getString("page.number"));
        // 配置项绑定的页面类型
        customParams.put("pageType", pageType);
        // 配置项的id
        customParams.put("guideId", guide.get("id"));
        // 配置项的操作类型
        customParams.put("packettype", DataPacketTypeEnum.CONFIG.getVal());
        // 配置项绑定页面的模型类型
        customParams.put("riccModelType", guide.getString("page.modeltype"));
        customParams.put("custParamPage", guide.getString("custparampage"));
        customParams.put("appId", appId);
        customParams.put("checkRightAppId", appId);
        customParams.put("importType", guide.getString("importtype"));
        // The raw registration JSON is passed on so the page can read its own setCustomParam
        // values.
        customParams.put(PAGE_ENTER_PARAM, guide.get(PAGE_ENTER_PARAM));
        customParams.put("canAddPacket", SysParaUtil.canAddPacket());
        customParams.put("supportAddToPacket", guide.getBoolean("supportaddtopacket"));
        return customParams;
    }

    /**
     * Modal dialogs hang under the view that opened them. Non-modal tabs take the parent that
     * ShowParameterUtil derives from the current view.
     */
    public static void setParentPageId(IFormView currentView, FormShowParameter targetShowParameter, boolean isModal) {
        String parentPageId = null;
        if (isModal) { // 模态窗口以当前页面为父页面，非模态则从原界面取父页面
            parentPageId = currentView.getPageId();
        } else {
            parentPageId = ShowParameterUtil.getParentPageId(currentView);
        }
        targetShowParameter.setParentPageId(parentPageId);
    }

    /**
     * Falls back to the root page id when the view has no main view. getSpAppView relies on this
     * to build the target app page id.
     */
    public static String getMainViewPageId(IFormView view) {
        IFormView mainView = view.getMainView();
        if (mainView != null) {
            return mainView.getPageId();
        } else {
            return view.getFormShowParameter().getRootPageId();
        }
    }

    /**
     * For the two quote forms only, the last plugin becomes the first so it runs before the
     * others; [P1,P2,P3] becomes [P3,P1,P2]. The list must not be empty, because remove(size - 1)
     * would throw.
     */
    public static void setPluginOrder(String formId, FormShowParameter formShowParameter) {
        if ("plat_quotestrategy".equals(formId) || "plat_quotescheme".equals(formId)) {
            // 将最后一个插件移到首位
            List<Plugin> plugins = formShowParameter.getFormConfig().getPlugins();
            plugins.add(0, plugins.remove(plugins.size() - 1));
        }
    }

    public static void setServiceAppId(String appId, FormShowParameter formShowParameter) {
        // 跨应用打开配置项时设置ServiceAppId
        String serviceAppId = formShowParameter.getServiceAppId();
        // ServiceAppId is replaced only when the parameter still points at ricc or bos and the
        // item's app is some other app. The app number then comes from the form config, and for a
        // list that is the config of the bill form behind it.
        if (isRootToCurrentApp(serviceAppId) && !"ricc".equals(appId)) {
            FormConfig formConfig = null;
            if (formShowParameter instanceof ListShowParameter) {
                formConfig = FormMetadataCache.getFormConfig(((ListShowParameter)formShowParameter).getBillFormId());
            } else {
                formConfig = formShowParameter.getFormConfig();
            }
            String bizAppNumber = formConfig.getBizAppNumber();
            formShowParameter.setCustomParam("ServiceAppId", bizAppNumber);
        }
    }

    /**
     * Treats both ricc and bos as meaning "opened from this app's own context" for
     * setServiceAppId.
     */
    public static boolean isRootToCurrentApp(String serviceAppId) {
        return "ricc".equals(serviceAppId) || "bos".equals(serviceAppId);
    }

    /**
     * 打开加入数据包表单
     * @param listSelectedRows 列表选中行
     * @param dataListPageId 列表页面ID
     * @param customParam 向配置项取的自定参数
     * @param view 当前界面
     * @param callBackPluginName 回调插件
     */
    public static void openAddPacketForm(ListSelectedRowCollection listSelectedRows, String dataListPageId,
                                         Map<String, Object> customParam, IFormView view, String callBackPluginName) {
        // Put order matters. The view's own custom parameters overwrite dataPacketOpenFrom and
        // selectedData if they share those keys, while ServiceAppId, parentPageId and custParam
        // are written afterwards and always win.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("dataPacketOpenFrom", "openFromGuide");
        customParams.put("selectedData", listSelectedRows.serialize());
        customParams.putAll(view.getFormShowParameter().getCustomParams());
        customParams.put("ServiceAppId", "ricc");
        customParams.put("parentPageId", dataListPageId);
        customParams.put("custParam", customParam);
        //弹窗
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_fastaddpacket");
        formShowParameter.setSendToClient(true);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // When the dialog closes, the named plugin gets the action id addPacketClose, which is how
        // it tells this dialog from the transfer dialog.
        formShowParameter.setCloseCallBack(new CloseCallBack(callBackPluginName, "addPacketClose"));
        view.showForm(formShowParameter);
    }

    /**
     * 打开添加迁移界面
     * @param selectedRows 列表选中行
     * @param dataListPageId 列表页面ID
     * @param customParam 向配置项取的自定参数
     * @param view 当前界面
     * @param callBackPluginName 回调插件
     */
    public static void openAddTransferForm(ListSelectedRowCollection selectedRows, String dataListPageId,
                                           Map<String, Object> customParam, IFormView view, String callBackPluginName) {
        // Same parameter order and override rules as openAddPacketForm. Only the form id and the
        // close action id differ.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("dataPacketOpenFrom", "openFromGuide");
        customParams.put("selectedData", selectedRows.serialize());
        customParams.putAll(view.getFormShowParameter().getCustomParams());
        customParams.put("ServiceAppId", "ricc");
        customParams.put("parentPageId", dataListPageId);
        customParams.put("custParam", customParam);
        //弹窗
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_addtansfer");
        formShowParameter.setSendToClient(true);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The named plugin receives addTransferClose when this dialog closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(callBackPluginName, "addTransferClose"));
        view.showForm(formShowParameter);
    }

    /**
     * 根据配置项ID获取配置项信息
     * @param id ID
     * @param packetType 引入实体类型
     * @return 配置项动态实体
     */
    public static DynamicObject queryGuideById(Object id, String packetType) {
        // The select list depends on the packet type. Configuration items expose the page number
        // as formid and the basedata entity as entityid. Basedata items expose the app's id and
        // number as bizappid and appid. Any other type returns null without querying.
        QFilter qFilter = new QFilter("id", "=", id);
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            return QueryServiceHelper.queryOne("ricc_configitems", "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid,supportpreview,supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry,sortfield,sortway, istransferattach, attachmentfield",
                    qFilter.toArray());
        } else if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            return QueryServiceHelper.queryOne("ricc_basedata_item",
                    "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid.id bizappid, page.bizappid.number appid, canexcel,importtemplateid,pageenterparam",
                    qFilter.toArray());
        }
        return null;
    }

    /**
     * 根据配置项number查找配置项
     * @return 配置项
     */
    public static DynamicObject queryGuideByNumber(Object number, String selectField) {
        // selectField is passed through as the query's select list, so the returned object has
        // only those fields and aliases.
        QFilter qFilter = new QFilter("number", "=", number);
        return QueryServiceHelper.queryOne("ricc_configitems", selectField, qFilter.toArray());
    }

    /**
     * 根据配置项number查询配置项上的基础实体编码和导出全部过滤条件
     *
     * @param guideNumber 配置项编码
     * @return 基础实体对应的过滤条件
     */
    public static QFilter[] getExportAllFiltersByNumber(String guideNumber) {
        DynamicObject config = queryGuideByNumber(guideNumber, ONK_KEY_SELECT_FIELDS);
        return getExportAllFiltersByGuideDy(config);
    }

    /**
     * 根据配置项Dy获取导出全部过滤条件
     *
     * @param config 配置项
     * @return 过滤条件，未设置时为null
     */
    public static QFilter[] getExportAllFiltersByGuideDy(DynamicObject config) {
        // A missing item yields null, the same value as an item with no export filter.
        if (config == null) {
            return null;
        }
        QFilter[] oneKeyFitler = null;
        boolean canExportAll = config.getBoolean("canexportall");
        String entityNumber = config.getString("entitynumber");
        // An item that does not allow export-all stops batch packing with a business exception
        // naming the entity.
        if (!canExportAll) {
            throw new RiccBizException(String.format(
                ResManager.loadKDString("实体%s不支持批量打包", "ConfigItemHelper_2", "sys-ricc-platform", new Object[] {}), entityNumber));
        }
        // The stored filter is a serialized CRCondition. FilterBuilder turns it into a QFilter
        // against the item's entity. A blank string leaves the result null, meaning no extra
        // restriction.
        String filterStr = config.getString("exportfilters_tag");
        if (!StringUtils.isEmpty(filterStr)) {
            CRCondition crCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), crCondition.getFilterCondition());
            fb.buildFilter();
            oneKeyFitler = fb.getQFilter().toArray();
        }
        return oneKeyFitler;
    }

    /**
     * 处理基础资料唯一值
     * 
     * @param entityNumber 实体编码
     * @param keyFields 已设置的唯一值字段
     * @param itemName 配置项名称
     * @return 唯一值字段
     */
    public static String disPoseKeyField(String entityNumber, String keyFields, String itemName) {
        // Key fields count as unset when blank or made only of commas, such as ",,". Set key
        // fields are returned unchanged.
        if (StringUtils.isBlank(keyFields) || keyFields.replace(",", "").length() == 0) {
            // The global default comes from one fixed init-config record. "id" makes matching use
            // the primary key. Any other value means number plus main org.
            DynamicObject initConfig =
                BusinessDataServiceHelper.loadSingle(Long.valueOf(1367275628033736704L), "ricc_initconfig");
            String defaultKeyFields = (String)initConfig.get("defaultkeyfields");
            if (StringUtils.equals(defaultKeyFields, "id")) {
                keyFields = "id";
            } else {
                QFilter numberFilter = new QFilter("number", "=", entityNumber);
                DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", numberFilter.toArray());
                String modelType = formMeta.getString("modeltype");
                Map<String, String> numberAndMainOrg = new HashMap<>(2);
                // 只有单据和基础资料需要获取MainOrg和numberField
                if (StringUtils.equals(modelType, "BillFormModel") || StringUtils.equals(modelType, "BaseFormModel")) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    numberAndMainOrg = getNumberAndMainOrg(mainEntityType);
                }
                String numberField = numberAndMainOrg.get(NUMBER_FIELD);
                if (StringUtils.isBlank(numberField)) {
                    throw new RiccBizException(String
                        .format(ResManager.loadKDString(
                            "配置项%s未设置数据替换规则的唯一值，根据参数设置中同步默认匹配字段为：编码+创建组织，该配置项未设置编码字段，请修改数据替换规则的唯一值。",
                            "ConfigItemHelper_3", "sys-ricc-platform", new Object[] {}), itemName));
                }
                String mainOrg = numberAndMainOrg.get(MAIN_ORG);
                // The result is wrapped in commas. With number field "number" and main org
                // "createorg" it is ",number,createorg,"; without a main org it is ",number,".
                if (StringUtils.isNotBlank(mainOrg)) {
                    keyFields = ',' + numberField + ',' + mainOrg + ',';
                } else {
                    keyFields = ',' + numberField + ',';
                }
            }
        }
        return keyFields;
    }

    /**
     * 根据对象实体获取number字段和mainorg字段
     * 
     * @param mainEntityType 对象
     * @return 两个值
     */
    public static Map<String, String> getNumberAndMainOrg(MainEntityType mainEntityType) {
        // The entity must be a BillEntityType, because the cast for getBillNo throws otherwise.
        // The main org may be null or blank, and callers then use the number field alone.
        Map<String, String> numberAndMainOrg = new HashMap<>(2);
        String mainOrg = mainEntityType.getMainOrg();
        numberAndMainOrg.put(MAIN_ORG, mainOrg);
        String numberField = ((BillEntityType)mainEntityType).getBillNo();
        numberAndMainOrg.put(NUMBER_FIELD, numberField);
        return numberAndMainOrg;
    }

    /**
     * Builds one page of preview rows. It decodes the custparam payload, matches its rows to
     * current records by key fields, optionally filters by a text field, and returns the requested
     * page. Errors from decoding or empty input come back as a CommonUtil.fail map instead of
     * being thrown.
     */
    public static Map<String, Object> generalProvideDataImpl(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        StringBuilder errMessage = new StringBuilder(ResManager.loadKDString("获取预览数据失败：",
            "ConfigItemHelper_4", "sys-ricc-platform", new Object[]{}));
        String entityNumber = (String)params.get("entityNumber");
        String encodeStr = (String) params.get("custparam");
        // custparam is Base64 of GZIP-compressed UTF-8 JSON, so decoding runs in that order:
        // Base64, then gunzip, then UTF-8 text.
        byte[] decode = Base64.getDecoder().decode(encodeStr);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decode);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        String customParam = "";
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream)) {
            int len;
            byte[] buffer = new byte[1024];
            // The stream is copied in 1024-byte chunks until read returns -1. An I/O failure, for
            // example input that is not GZIP, returns a failure with the preview prefix and the
            // exception message.
            while (-1 != (len = gzipInputStream.read(buffer))) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            customParam = byteArrayOutputStream.toString("UTF-8");
        } catch (IOException e) {
            return CommonUtil.fail(errMessage.append(e.getMessage()).toString());
        }
        Map<String, Object> customParamMap = JSON.parseObject(customParam, new TypeReference<Map<String, Object>>() {});
        if (customParamMap == null || customParamMap.isEmpty()) {
            return CommonUtil.fail(errMessage.append(ResManager.loadKDString("参数为空。",
                "ConfigItemHelper_5", "sys-ricc-platform", new Object[]{})).toString());
        }
        List<Map<String, Object>> previewData = (List<Map<String, Object>>)customParamMap.get("previewData");
        JSONArray keyFieldSet = (JSONArray)customParamMap.get("keyFields");
        // Both the preview rows and the key-field list must be non-empty. The key builders later
        // strip a trailing "$$$" that exists only when at least one key field was appended.
        if (CollectionUtils.isEmpty(previewData) || CollectionUtils.isEmpty(keyFieldSet)) {
            return CommonUtil.fail(errMessage.append(ResManager.loadKDString("预览数据为空，请检查。",
                "ConfigItemHelper_6", "sys-ricc-platform", new Object[]{})).toString());
        }
        // dataCount is the number of incoming preview rows. modifyCount is how many existing
        // records pass the key-field filter, which checks each field against its own value list
        // rather than matching whole tuples.
        result.put("dataCount", previewData.size());
        QFilter filterAllData = getCurDataFilter(previewData, keyFieldSet);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityNumber, filterAllData.toArray(), null, -1);
        result.put("modifyCount", ids.size());
        // Headings for the four preview columns. The first stays the literal "id" and the other
        // three are localized labels.
        Map<String, String> fieldMap = new HashMap<>(4);
        fieldMap.put("first", "id");
        fieldMap.put("second",
            ResManager.loadKDString("编码", "ConfigItemHelper_7", "sys-ricc-platform", new Object[]{}));
        fieldMap.put("third",
            ResManager.loadKDString("名称", "ConfigItemHelper_8", "sys-ricc-platform", new Object[]{}));
        fieldMap.put("fourth",
            ResManager.loadKDString("创建组织", "ConfigItemHelper_9", "sys-ricc-platform", new Object[]{}));
        // pageIndex is 1-based and defaults to 1. pageSize defaults to 1000 rows per page.
        Integer pageIndex = (Integer)params.getOrDefault("pageIndex", 1);
        Integer pageSize = (Integer)params.getOrDefault("pageSize", 1000);
        result.put("fieldNames", JSON.toJSONString(fieldMap));
        //查询所有当前环境对应的key值对应的map
        Map<String, Map<String, Object>> curDataStrMap = getParameterDataMap(previewData, keyFieldSet);
        QFilter filter = getCurDataFilter(previewData, keyFieldSet);
        Map<Object, DynamicObject> loadCurData =
                BusinessDataServiceHelper.loadFromCache(entityNumber, filter.toArray());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();
        // 根据keyFields获取截取数据
        Map<String, DynamicObject> tarDataStrMap = getCurEnvDataMap(keyFieldSet, loadCurData, properties);
        List<Map<String, Object>> previewResult = setPreViewDataValue(curDataStrMap, tarDataStrMap);
        String filterField = (String)params.getOrDefault("filterfield", "");
        String filterValue = (String)params.getOrDefault("filtervalue", "");
        List<Map<String, Object>> filterResult = previewResult;
        // Filtering applies only when both field and value are given. Rows whose value is not a
        // String are dropped, and the match is a substring test; filtering "tarsecond" by "A0"
        // keeps "A01".
        if (StringUtils.isNotBlank(filterField) && StringUtils.isNotBlank(filterValue)) {
            filterResult = previewResult.stream()
                .filter(map -> map.containsKey(filterField))
                .filter(map -> (map.get(filterField) instanceof String) && ((String)map.get(filterField)).contains(filterValue))
                .collect(Collectors.toList());
        }
        // pageTotal is the number of batches after filtering, and previewData is the batch at
        // pageIndex - 1. For 2500 rows with size 1000 there are 3 pages, and page 3 holds 500
        // rows.
        List<List<Map<String, Object>>> splitBatch = BatchSplitUtil.splitBatch(filterResult, pageSize);
        result.put("pageTotal", splitBatch.size());
        result.put("previewData", splitBatch.get(pageIndex - 1));
        result.put("success", true);
        return result;
    }

    /**
     * Each loaded record gets a key of its key-field values joined by "$$$". For keys number and
     * createorg, a record with number "A01" and org id 100 gets "A01$$$100". Records with the same
     * key overwrite each other, so the last one wins.
     */
    private static Map<String, DynamicObject> getCurEnvDataMap(JSONArray keyFieldSet, Map<Object, DynamicObject> loadCurData, DataEntityPropertyCollection properties) {
        Map<String, DynamicObject> tarDataStrMap = new HashMap<>(8);
        for (DynamicObject value : loadCurData.values()) {
            StringBuilder tarKey = new StringBuilder();
            for (Object key : keyFieldSet) {
                IDataEntityProperty prop = properties.get((String)key);
                Object keyFieldsValue;
                // Multilingual fields compare by their zh_CN text, and basedata fields by the
                // referenced object's id. That matches the createorg_id value used on the incoming
                // side.
                if (prop instanceof MuliLangTextProp) { // 多语属性字段
                    keyFieldsValue = ((Map)value.get((String)key)).get("zh_CN");
                } else if (prop instanceof BasedataProp) { // 基础资料属性字段
                    keyFieldsValue = ((DynamicObject)value.get((String)key)).get("id");
                } else {
                    keyFieldsValue = value.get((String)key);
                }
                tarKey.append(keyFieldsValue).append("$$$");
            }
            // Removes the final "$$$" appended by the loop, which needs at least one key field.
            tarKey.delete(tarKey.length() - 3, tarKey.length());
            tarDataStrMap.put(tarKey.toString(), value);
        }
        return tarDataStrMap;
    }

    private static QFilter getCurDataFilter(List<Map<String, Object>> previewData, JSONArray keyFieldSet) {
        // 根据keyFields构造记录集，如果单号和名称加创建组织为key，
        // 则每次循环拼接截取对应环境的当前key对应的单号和名称,1x,2y,3z  to {1,2,3} in {x,y,z}
        QFilter filter = new QFilter("1", "!=", -1);
        for (Object key : keyFieldSet) {
            Set<Object> valueSet = new HashSet<>(4);
            for (Map<String, Object> oneData : previewData) {
                // For createorg the incoming rows carry the org's id under createorg_id, and that
                // id is what the current records' createorg field is filtered on.
                if (StringUtils.equals("createorg", (String)key)) {
                    valueSet.add(oneData.get(key + "_" + "id"));
                } else {
                    valueSet.add(oneData.get(key));
                }
            }
            // Each field gets its own IN list of distinct values. Rows (A,org1) and (B,org2) give
            // number in {A,B} and createorg in {org1,org2}.
            filter.and(new QFilter((String)key, "in", valueSet));
        }
        return filter;
    }

    /**
     * Keys incoming rows exactly as getCurEnvDataMap keys current records, with createorg read as
     * createorg_id. Two rows with the same key keep only the later one, so the preview can hold
     * fewer rows than dataCount.
     */
    private static Map<String, Map<String, Object>> getParameterDataMap(List<Map<String, Object>> previewData,
        JSONArray keyFieldSet) {
        Map<String, Map<String, Object>> curDataStrMap = new HashMap<>(8);
        for (Map<String, Object> oneData : previewData) {
            StringBuilder tarKey = new StringBuilder();
            for (Object key : keyFieldSet) {
                if (StringUtils.equals("createorg", (String)key)) {
                    tarKey.append(oneData.get(key + "_" + "id")).append("$$$");
                } else {
                    tarKey.append(oneData.get(key)).append("$$$");
                }
            }
            tarKey.delete(tarKey.length() - 3, tarKey.length());
            curDataStrMap.put(tarKey.toString(), oneData);
        }
        return curDataStrMap;
    }

    /**
     * Each incoming row becomes one preview line. The cur* columns hold its id, number, name and
     * createorg. The tar* columns are filled only when a current record has the same key.
     */
    private static List<Map<String, Object>> setPreViewDataValue(Map<String, Map<String, Object>> curDataStrMap,
        Map<String, DynamicObject> tarDataStrMap) {
        List<Map<String, Object>> previewList = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, Object>> entry : curDataStrMap.entrySet()) {
            String keyDataStr = entry.getKey();
            Map<String, Object> value = entry.getValue();
            Map<String, Object> oneData = new HashMap<>(8);
            oneData.put("curfirst", value.get("id"));
            oneData.put("cursecond", value.get("number"));
            oneData.put("curthird", value.get("name"));
            oneData.put("curfourth", value.get("createorg"));
            DynamicObject tarData = tarDataStrMap.get(keyDataStr);
            boolean isExist = Objects.nonNull(tarData);
            // The codes are inverted against the word: "0" means a matching record exists and "1"
            // means none was found.
            oneData.put("exist", isExist ? "0" : "1");
            if (isExist) {
                setTarRowData("first", oneData, tarData.get("id"));
                // Entities without number or name fields get empty strings for those columns
                // instead of an exception.
                setTarRowData("second", oneData, tarData.containsProperty("number") ? tarData.get("number") : "");
                setTarRowData("third", oneData, tarData.containsProperty("name") ? tarData.get("name") : "");
                // The target org column is filled only when the incoming row has an org, so rows
                // matched by number alone leave tarfourth absent.
                if (StringUtils.isNotBlank(value.get("createorg"))) {
                    setTarRowData("fourth", oneData, tarData.get("createorg"));
                }
            }
            previewList.add(oneData);
        }
        return previewList;
    }

    /**
     * Stores the value under "tar" plus the column name, for example tarsecond. Localized values
     * are reduced to the current locale text, and referenced objects to their name.
     */
    public static void setTarRowData(String fieldName, Map<String, Object> oneData, Object value) {
        Object actualValue;
        if (value instanceof OrmLocaleValue) {
            actualValue = ((OrmLocaleValue)value).getLocaleValue();
        } else if (value instanceof DynamicObject) {
            actualValue = ((DynamicObject)value).getString("name");
        } else {
            actualValue = value;
        }
        oneData.put("tar" + fieldName, actualValue);
    }

    /**
     * Returns the list form config used to pick records for an item. The result is null when the
     * item has no basedata entity, when it is the manually selected gl_initbalance, when the
     * entity is not a bill type, or when no list config exists.
     */
    public static FormConfig getFormConfig(Object itemId) {
        DynamicObject dbItem = QueryServiceHelper.queryOne("ricc_configitems", "page,page.number,page.basedatafield.number",
                new QFilter("id", "=", itemId).toArray());
        String entityNumber = dbItem.getString("page.basedatafield.number");
        boolean isManualSelect = StringUtils.equals(entityNumber, "gl_initbalance");
        if (StringUtils.isEmpty(entityNumber) || isManualSelect) {
            return null;
        }
        // 凭证模板配置项获取实体对应序时簿列表id问题
        if (StringUtils.equals("ai_vchtemplate_configs", entityNumber)) {
            entityNumber = "ai_vchtemplate";
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        boolean isBillEntityType = entityType instanceof BillEntityType;
        if (!isBillEntityType) {
            return null;
        }
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(entityNumber);
        if (listFormConfig == null) {
            return null;
        }
        // al_rule_setting uses the tree list as its F7 list form.
        if (StringUtils.equals("al_rule_setting", entityNumber)) {
            listFormConfig.setF7ListFormId("bos_treelistf7");
        }
        // The entity type id is set to the resolved entity number, after the voucher-template
        // redirect, so the config points at the entity actually listed.
        listFormConfig.setEntityTypeId(entityNumber);
        return listFormConfig;
    }

    /**
     * Returns only the number part of getEntityNumberAndName, or null when the item or its meta
     * cannot be found.
     */
    public static String getEntityNumber(Object configItemPk) {
        Tuple<String, String> entityNumberAndName = getEntityNumberAndName(configItemPk);
        if (entityNumberAndName == null) {
            return null;
        }
        return entityNumberAndName.item1;
    }

    /**
     * The entity comes from the basedata field of the item's rights page, not its display page.
     * The same voucher-template redirect as getFormConfig is applied to the number, while the name
     * stays that of the field's entity.
     */
    public static Tuple<String, String> getEntityNumberAndName(Object configItemPk) {
        DynamicObject bosEntityMeta = getEntityMeta(configItemPk);
        if (bosEntityMeta == null) {
            return null;
        }
        DynamicObject baseDataField = (DynamicObject) bosEntityMeta.get("basedatafield");
        String entityNumber = baseDataField.getString("number");
        if (StringUtils.equals("ai_vchtemplate_configs", entityNumber)) {
            entityNumber = "ai_vchtemplate";
        }
        String entityName = baseDataField.getString("name");
        return new Tuple<>(entityNumber, entityName);
    }

    /**
     * A null key returns null without a query. Otherwise the item's rightpage id selects the form
     * meta whose basedatafield is loaded.
     */
    private static DynamicObject getEntityMeta(Object configItemPk) {
        if (configItemPk == null) {
            return null;
        }
        DynamicObject item = QueryServiceHelper.queryOne("ricc_configitems", "id,page.basedatafield.number,rightpage",
                new QFilter("id", "=", configItemPk).toArray());
        String rightPageId = (String)item.get("rightpage");
        QFilter rightPageFilter = new QFilter("id", "=", rightPageId);
        return BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "basedatafield", rightPageFilter.toArray());
    }

    /**
     * 根据配置项ID获取默认匹配字段
     * 
     * @param configItemId 配置项ID
     * @return 匹配字段，配置项不存在时为空字符串
     */
    public static String buildKeyFields(Long configItemId) {
        // Same defaulting as disPoseKeyField, but the entity and model type come from the item's
        // own page. A missing item returns the empty string.
        DynamicObject configItemObj =
            BusinessDataServiceHelper.loadSingle(configItemId, "ricc_configitems");
        if (configItemObj != null) {
            String keyFields = configItemObj.getString("keyfields");
            // 如果为空或者全是逗号则设置keyFields
            if (org.apache.commons.lang.StringUtils.isBlank(keyFields)
                || keyFields.replace(",", "").length() == 0) {
                DynamicObject initConfig = BusinessDataServiceHelper.loadSingle(Long.valueOf(1367275628033736704L),
                    "ricc_initconfig");
                String defaultKeyFields = (String)initConfig.get("defaultkeyfields");
                // With the "id" default, every item without its own key fields matches on the
                // primary key alone.
                if (org.apache.commons.lang.StringUtils.equals(defaultKeyFields, "id")) {
                    // 如果是按ID匹配字段则直接返回id
                    keyFields = "id";
                } else {
                    // 如果是按照编码+创建组织匹配字段则继续
                    DynamicObject formMeta = configItemObj.getDynamicObject("page");
                    String modelType = formMeta.getString("modeltype");
                    Map<String, String> numberAndMainOrg = new HashMap<>(2);
                    // 只有单据和基础资料需要获取MainOrg和numberField
                    if (org.apache.commons.lang.StringUtils.equals(modelType, "BillFormModel")
                            || org.apache.commons.lang.StringUtils.equals(modelType, "BaseFormModel")) {
                        MainEntityType mainEntityType =
                                EntityMetadataCache.getDataEntityType(formMeta.getString("number"));
                        numberAndMainOrg = getNumberAndMainOrg(mainEntityType);
                    }
                    String numberField = numberAndMainOrg.get(NUMBER_FIELD);
                    // The error names the item with its localized name, so the message shows which
                    // item still needs key fields set.
                    if (org.apache.commons.lang.StringUtils.isBlank(numberField)) {
                        throw new RiccBizException(String
                            .format(ResManager.loadKDString(
                                "配置项%s未设置数据替换规则的唯一值，根据参数设置中同步默认匹配字段为：编码+创建组织，该配置项未设置编码字段，请修改数据替换规则的唯一值。",
                                "ConfigItemHelper_3", "sys-ricc-platform", new Object[] {}), configItemObj.getLocaleString("name")));
                    }
                    String mainOrg = numberAndMainOrg.get(MAIN_ORG);
                    // Produces the same comma-wrapped form as disPoseKeyField, for example
                    // ",number,createorg,".
                    if (org.apache.commons.lang.StringUtils.isNotBlank(mainOrg)) {
                        keyFields = ',' + numberField + ',' + mainOrg + ',';
                    } else {
                        keyFields = ',' + numberField + ',';
                    }
                }
            }
            return keyFields;
        }
        return "";
    }

    /**
     * 获取匹配字段及其显示名称
     * 
     * @param entityNumber 实体number
     * @param keyFields ',id,number,'样式的字段组
     * @return Map结构，keyField为','分割的原始字段，displayName为以';'分隔的各个字段的显示名称
     */
    public static Map<String, Object> getKeyFieldMap(String entityNumber, String keyFields) {
        Map<String, Object> result = new HashMap<>(2);
        // 保存原始数据
        result.put("keyField", keyFields);
        // Only the first comma is removed and split drops trailing empty parts.
        // ",number,createorg," therefore becomes {number, createorg}, and a value with no leading
        // comma loses the comma between its first two fields instead.
        Set<String> keyFieldsSet =
            new HashSet<>(Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 转码
        StringBuilder displayNames = new StringBuilder();
        // Names follow the entity's property order, not the order in keyFields, and fields not
        // found on the entity add nothing. The id field uses a shared label instead of its display
        // name.
        for (IDataEntityProperty property : entityType.getProperties()) {
            for (String keyField : keyFieldsSet) {
                if (StringUtils.equals(keyField, property.getName())) {
                    if (StringUtils.equals(keyField, "id")) {
                        displayNames.append(CommonConstant.getMsgTransferIdName()).append(';');
                    } else {
                        displayNames.append(property.getDisplayName()).append(';');
                    }
                }
            }
        }
        // Drops the final ';' so "Number;Create org;" becomes "Number;Create org". The check keeps
        // an empty builder from failing.
        if (displayNames.length() > 0) {
            displayNames.deleteCharAt(displayNames.length() - 1);
        }
        result.put("displayName", displayNames);
        return result;
    }
}
