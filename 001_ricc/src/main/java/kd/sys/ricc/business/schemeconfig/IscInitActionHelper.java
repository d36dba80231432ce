/*
 * Defines the preset steps of integration scheme setup as two parallel lists: Action instances and
 * the matching rows of the ricc_schemeconfig entry grid. createIscInitActions returns seven action
 * objects. createSubTaskEntries builds seven entry rows in the same step order, from scheme import
 * through connection deployment. Each row takes its id from one of the preset id constants, a
 * serial number from 1 to 7, a localized name, a description and a handling-page label, and a
 * starting task status of 1. The class holds no state besides these constants and cannot be
 * instantiated.
 */
package kd.sys.ricc.business.schemeconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.sys.ricc.business.schemeconfig.actions.CreateIscLinkAction;
import kd.sys.ricc.business.schemeconfig.actions.DeployIscLinkAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeEnableAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeImportAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeItemWriteAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeReleaseAction;
import kd.sys.ricc.business.schemeconfig.actions.TestIscLinkAction;

public class IscInitActionHelper {

    // 预置 Action 的 id
    public static final long ACTION_SCHEMEIMPORT_PK = 1553603468705404928L;
    public static final long ACTION_SCHEMEENABLE_PK = 1553603468705404929L;
    public static final long ACTION_SCHEMERELEASE_PK = 1553603468705404930L;
    public static final long ACTION_SCHEMEDATAWRITE_PK = 1553603468705404931L;
    /**
     * createSubTaskEntries gives this id serial number 4, so the id values do not follow the step
     * order. The serial number passed with each row carries the position.
     */
    public static final long ACTION_SCHEMEITEMWRITE_PK = 1553603468705404935L;
    public static final long ACTION_CREATEISCLINK_PK = 1553603468705404932L;
    public static final long ACTION_TESTISCLINK_PK = 1553603468705404933L;
    public static final long ACTION_DEPLOYISCLINK_PK = 1553603468705404934L;

    /**
     * Private constructor, since every member is static.
     */
    private IscInitActionHelper() {
    }

    /**
     * 创建7个预置 Action
     */
    public static List<Action> createIscInitActions() {
        // Insertion order matches the sub-task rows: import, enable, release, item write, create
        // link, test link, deploy link. A capacity of 10 is only an initial size.
        List<Action> actions = new ArrayList<>(10);
        actions.add(new IscSchemeImportAction());
        actions.add(new IscSchemeEnableAction());
        actions.add(new IscSchemeReleaseAction());
        actions.add(new IscSchemeItemWriteAction());
        actions.add(new CreateIscLinkAction());
        actions.add(new TestIscLinkAction());
        actions.add(new DeployIscLinkAction());
        return actions;
    }


    /**
     * 构建子任务列表的值
     * 包含7个子任务：
     * 1.集成方案导入 2.启用集成启动方案 3.发布集成服务流程 4.基础配置清单方案列表更新
     * 5.生成集成连接 6.测试集成连接 7.部署集成连接
     */
    public static List<DynamicObject> createSubTaskEntries(){
        // Each call passes the step's preset id, its serial number, and three texts loaded by
        // ResManager from the sys-ricc-platform resources, so the labels appear in the user's
        // language.
        List<DynamicObject> subTasks = new ArrayList<>();
        subTasks.add(setSubTaskValue(ACTION_SCHEMEIMPORT_PK, 1,
                ResManager.loadKDString("集成方案导入", "IscInitActionHelper_0", "sys-ricc-platform"),
                ResManager.loadKDString("导入实施配置中心预置的星瀚与星瀚之间数据传输的集成方案。",
                        "IscInitActionHelper_1", "sys-ricc-platform"),
                ResManager.loadKDString("数据集成方案", "IscInitActionHelper_2", "sys-ricc-platform")));
        subTasks.add(setSubTaskValue(ACTION_SCHEMEENABLE_PK, 2,
                        ResManager.loadKDString("启用集成启动方案", "IscInitActionHelper_3", "sys-ricc-platform"),
                        ResManager.loadKDString("将导入后的集成启动方案进行启用。",
                        "IscInitActionHelper_4", "sys-ricc-platform"),
                        ResManager.loadKDString("启动方案", "IscInitActionHelper_5", "sys-ricc-platform")));
        subTasks.add(setSubTaskValue(ACTION_SCHEMERELEASE_PK, 3,
                        ResManager.loadKDString("发布集成服务流程", "IscInitActionHelper_6", "sys-ricc-platform"),
                        ResManager.loadKDString("将导入后的集成服务流程进行发布。",
                        "IscInitActionHelper_7", "sys-ricc-platform"),
                        ResManager.loadKDString("服务流程", "IscInitActionHelper_8", "sys-ricc-platform")));
    
        // Step 4 uses resource keys 12 to 14. Steps 5 to 7 all reuse key IscInitActionHelper_17,
        // so they share the same handling-page label.
        subTasks.add(setSubTaskValue(ACTION_SCHEMEITEMWRITE_PK, 4,
                ResManager.loadKDString("基础配置清单方案列表更新。", "IscInitActionHelper_12", "sys-ricc-platform"),
                ResManager.loadKDString("集成方案与基础配置中心进行关联，关联后可在基础配置中心快速执行对应基础资料的集成方案。",
                        "IscInitActionHelper_13", "sys-ricc-platform"),
                ResManager.loadKDString("基础配置中心", "IscInitActionHelper_14", "sys-ricc-platform")));
        subTasks.add(setSubTaskValue(ACTION_CREATEISCLINK_PK, 5,
                ResManager.loadKDString("生成集成连接", "IscInitActionHelper_15", "sys-ricc-platform"),
                ResManager.loadKDString("根据您所填写的环境信息生成对应的集成云连接器。",
                        "IscInitActionHelper_16", "sys-ricc-platform"),
                ResManager.loadKDString("连接器配置", "IscInitActionHelper_17", "sys-ricc-platform")));
        subTasks.add(setSubTaskValue(ACTION_TESTISCLINK_PK, 6,
                ResManager.loadKDString("测试集成连接", "IscInitActionHelper_18", "sys-ricc-platform"),
                ResManager.loadKDString("测试生成的集成云连接是否能正常连接。",
                        "IscInitActionHelper_19", "sys-ricc-platform"),
                ResManager.loadKDString("连接器配置", "IscInitActionHelper_17", "sys-ricc-platform")));
        subTasks.add(setSubTaskValue(ACTION_DEPLOYISCLINK_PK, 7,
                        ResManager.loadKDString("部署集成连接", "IscInitActionHelper_20", "sys-ricc-platform"),
                        ResManager.loadKDString("调用集成连接的部署功能将源系统与目标系统进行连接，部署成功后就可以正常使用相关功能了。",
                        "IscInitActionHelper_21", "sys-ricc-platform"),
                        ResManager.loadKDString("连接器配置", "IscInitActionHelper_17", "sys-ricc-platform")));

        return subTasks;
    }

    /**
     * 设置子任务动态实体的值
     */
    private static DynamicObject setSubTaskValue(long id, int num, String name, String detail, String resultPage){
        // Creates a blank row of the entryentity entry of ricc_schemeconfig. Because the id is
        // fixed, rows built on different calls carry the same primary keys.
        DynamicObject subTask = ORM.create().newDynamicObject("ricc_schemeconfig.entryentity");
        subTask.set("id", id);
        subTask.set("fserialnum", num);
        subTask.set("task_name", name);
        subTask.set("task_description", detail);
        // Every row starts at task status 1, whatever its step. Only name, description, page
        // label, id and serial number differ between rows.
        subTask.set("taskstatus", 1);
        subTask.set("handlepage", resultPage);
        return subTask;
    }
}
