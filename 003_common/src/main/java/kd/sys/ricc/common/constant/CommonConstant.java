/*
 * Holds the shared string keys, numeric limits and format patterns that name forms, entities,
 * fields, tables, operations and permission items across this module, plus static helpers that
 * return message text. Each helper calls ResManager.loadKDString with a fixed Chinese text, a
 * resource key and the sys-ricc-common group, and returns that text. The class keeps no state, and
 * all members are static. Some returned messages still contain %s or positional placeholders,
 * which callers fill with String.format.
 */
package kd.sys.ricc.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 常量
 *
 */
public final class CommonConstant {

	/**
	 * The private constructor, with the final modifier, prevents both instantiation and
	 * subclassing, so members are reached only through the class name.
	 */
	private CommonConstant() {

	}

	/**
	 * DATAPACKET_FORMID and DATAPACKET differ only by the ricc_ prefix, which is the APP_RICC text
	 * plus an underscore, so one cannot stand in for the other.
	 */
	public static final String DATAPACKET_FORMID = "ricc_datapacket";
	public static final String DATAPACKET = "datapacket";
	public static final String PACKET = "packet";
	public static final String RICC_DESTACCOUNT = "ricc_destaccount";
	public static final String DESTDATACENTER = "destdatacenter";
	public static final String INITCONFIG_FORM = "ricc_initconfig";
	public static final String DATA_PORGTESS = "ricc_syncdataprogress";
	public static final String ONEKEYPACK_PORGTESS = "ricc_onekeypack";
	public static final String FAST_TRANSFER = "ricc_fasttransfer";

	// datapacket
	public static final String DATAPACKETENTRY = "subdatapacket";
	/**
	 * The layout id is DATAPACKET_FORMID's value with _lo appended, but it is written out in full,
	 * so renaming the form means editing both strings.
	 */
	public static final String DATAPACKE_LAYOUT = "ricc_datapacket_lo";
	public static final String PACKET_UPLOAD_FORM = "ricc_packageupload";

	// ** 基础运营导出模板导入的服务端参数 */
	public static final String RICC_CONFIGITEMS = "ricc_configitems";
	/**
	 * RICC_CONFIGITEMS and RICC_CONFIGTREE equal CONFIG_ITEM_JSON and CONFIG_TREE_JSON without
	 * JSON_SUFFIX; for example ricc_configitems plus .json gives ricc_configitems.json.
	 * DATAPACKET_FORMID pairs with DATA_PACKET_JSON the same way, so each pair must change
	 * together.
	 */
	public static final String RICC_CONFIGTREE = "ricc_configtree";
	public static final String RICC_BASEDATA_ITEM = "ricc_basedata_item";
	public static final String RICC_BASEDATA_LOG = "ricc_basedata_log";
	public static final String RICC_APPCONTROLLEDLIST = "ricc_appcontrolledlist";
	public static final String RICC_SHOWCONTENT_DIALOG = "ricc_show_content_dialog";
	public static final String RICC_ADDPACKETPROGRESS = "ricc_addpacketprogress";
	public static final String RICC_SCHEMECONFIG = "ricc_schemeconfig";
	/**
	 * 表单
	 */
	public static final String FORM_TYPE_FORM = "bos_dynamicform";

	/**
	 * 普通列表
	 */
	public static final String FORM_TYPE_STANDLIST = "bos_list";

	/**
	 * 树形列表基础数据物理建模页
	 */
	public static final String FORM_TYPE_TEMPLATETREELIST = "bos_templatetreelist";

	/**
	 * 业务对象模型树形基础资料
	 */
	public static final String FORM_TYPE_TREELIST = "bos_treelist";

	/**
	 * 个性化
	 */
	public static final String CUSTOM = "custom";

	/**
	 * These are physical table names with a t_ prefix, not entity or form keys, so they must match
	 * the database schema rather than the entity metadata.
	 */
	public static final String SUBDATAPAKETTABLE_NAME = "t_ricc_subdatapacket";
	public static final String TRANSFERTASK_NAME = "t_ricc_transfertask";
	public static final String TRANSFERTASKENTRY_NAME = "t_ricc_datatransfer";

	/** 基础服务标准字段 */
	public static final String ID = "id";
	/**
	 * ID, NAME and NUMBER also appear as bare column names at the start of CONFIG_SELECTFILEDS and
	 * BDITEM_SELECTFILEDS, where they are written literally rather than built from these
	 * constants.
	 */
	public static final String NAME = "name";
	public static final String BILL_NO = "billno";
	public static final String NUMBER = "number";
	public static final String IS_COMPAREEXT = "iscompareext";
	public static final String CREATE_ORG = "createorg";
	public static final String BILL_STATUS = "billstatus";
	public static final String BASE_STATUS = "status";
	public static final String ATTKEY = "subdatapacketfile";
	public static final String FILE_NAME = "filename";

	/**
	 * I类资料基础字段
	 */
	public static final String BILL_ENABLE = "enable";
	/**
	 * BILL_ENABLE has the same value as ENABLE_OPKEY, one naming a field and the other an
	 * operation. They are separate constants, so editing one leaves the other unchanged.
	 */
	public static final String BILL_GROUP = "group";
	public static final String BILL_PARENT = "parent";
	public static final String BILL_LONGNUMBER = "longnumber";
	public static final String ALLOW_CHANGE = "allowchange";
	/**
	 * The same createtime text appears literally in CONTROLLEDLIST_SELECTFILEDS, so a rename here
	 * does not reach that select list.
	 */
	public static final String CREATETIME = "createtime";

	/**
	 * 传输状态
	 */
	public static final String TRANSFER_STATUS = "transferstatus";

	/**
	 * 传输类型
	 */
	public static final String TRANSFER_TYPE = "transfertype";

	/**
	 * 包同步状态
	 */
	public static final String PACKET_SYNSTATUS = "syncstate";

	/**
	 * 子业务包实体同步时间
	 */
	public static final String SUBPACKET_SYNUPDATETIME = "entryupdatetime";

	/**
	 * 子业务包同步状态
	 */
	public static final String SUBPACKET_SYNSTATUS = "entrysyncstate";
	/** 排序字段 */
	public static final String ORDER_FIELD = "orderfield";
	/** 包装页面-左侧排列字段 */
	public static final String PAGE_FIELD = "page";
	/** 包装页面-右侧排列字段 */
	public static final String RIGHT_PAGE_FIELD = "rightpage";

	/** 应用 */
	public static final String APP_RICC = "ricc";
	public static final String APP_BOS = "bos";
	/**
	 * 预置单据
	 */
	public static final long PREINS_CREATOR_ID = 1L;

	public static final long PREINS_CREATE_TIME = 1533722888L;

	/**
	 * 预置数据
	 */
	public static final String IS_PRESET = "ispreset";

	/**
	 * 应用管控列表
	 */
	public static final String CONTROLLED = "controlled";

	/**
	 * 可以跨应用导出
	 */
	public static final String CANEXPORTALL = "canexportall";

	/**
	 * 导出过滤条件
	 */
	public static final String EXPORT_FILTERS = "exportfilters";
	/**
	 * This key and the two description keys below are the EXPORT_FILTERS value with _tag, desc or
	 * desc_l added, each spelled out in full rather than concatenated.
	 */
	public static final String EXPORT_FILTERS_TAG = "exportfilters_tag";
	/* 导出过滤条件描述 */
	public static final String EXPORT_FILTERS_DESC = "exportfiltersdesc";
	/* 国际化导出过滤条件描述 */
	public static final String EXPORT_FILTERS_DESC_L = "exportfiltersdesc_l";
	/**
	 * 过滤条件编辑动作
	 */
	public static final String FILTER_EDIT_ACTION = "filtereditaction";

	/** 实体类型 */
	public static final String ENTITY_TYPE = "entityType";

	/** 单据配置选择字段 */
	public static final String CONFIG_SELECTFILEDS = "id,number,name,page.number as formid,page.modeltype modeltype,"
			+ "pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid,"
			+ "supportpreview,supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry,sortfield,sortway, istransferattach, attachmentfield";

	/** 基础资料配置字段 */
	public static final String BDITEM_SELECTFILEDS = "id,number,name,page.number as formid,page.modeltype modeltype,"
			+ "pagetype, custompage, page.bizappid.id bizappid, page.bizappid.number appid, canexcel,importtemplateid,pageenterparam";

	/** 应用管控列表字段 */
	public static final String CONTROLLEDLIST_SELECTFILEDS = "id,app,page,perm,opuser,createtime";

	/** 基础操作点权限 */
	public static final String QUERY_PERM = "47150e89000000ac";
	/**
	 * These permission item identifiers are opaque and must be copied exactly. The
	 * sixteen-character values and the twelve-character ones such as SAVE_PERM follow different
	 * formats, so a new identifier cannot be derived from its neighbours.
	 */
	public static final String ADD_PERM = "47156aff000000ac";
	public static final String EDIT_PERM = "4715a0df000000ac";
	public static final String DELETE_PERM = "4715e1f1000000ac";
	public static final String DISABLE_PERM = "47160c2b000000ac";
	public static final String ENABLE_PERM = "4730fc5d000000ac";
	public static final String COPY_PERM = "4730fc9f000020ae";
	public static final String SAVE_PERM = "0=KX5+QVF5+R"; // 保存单据业务点权限
	public static final String IMPORT_PERM = "4730fc9f000003ae";
	public static final String EXPORT_PERM = "4730fc9f000004ae";
	public static final String BATCHPACK_PERM = "2EQ14YWDAHC7"; // 批量打包按钮权限点
	public static final String SUBMIT_PERM = "804f6478000000ac";
	public static final String AUDIT_PERM = "47162f66000000ac";
	public static final String TRANSFER_ONLINE_PERM = "1VXY8XGP/EFK";// 在线推送
	public static final String TRANSFER_AND_SYN_PERM = ""; // 传输并同步

	/** 基础操作OpeKey */
	public static final String NEW_OPKEY = "new";
	/**
	 * SAVE_OPKEY equals SAVE_OP_TYPE, and IMPORT_OPKEY equals IMPORT_DATA_OP_TYPE. They are
	 * separate constants, so a check against one matches the other only while both values stay the
	 * same.
	 */
	public static final String SAVE_OPKEY = "save";
	public static final String DELETE_OPKEY = "delete";
	public static final String MODIFY_OPKEY = "modify";
	public static final String COPY_OPKEY = "copy";
	public static final String ADDNEW_OPKEY = "addnew";
	public static final String REFRESH_OPKEY = "refresh";
	public static final String DISABLE_OPKEY = "disable";
	public static final String ENABLE_OPKEY = "enable";
	/**
	 * The value is exportlist, not export, so comparing an operation key with the plain word
	 * export will not match this constant.
	 */
	public static final String EXPORT_OPKEY = "exportlist";
	public static final String IMPORT_OPKEY = "importdata";
	public static final String ICON_CLICK = "iconclick";
	public static final String ISC_SYNC_OPKEY = "isc_sync";
	public static final String OK_OPKEY = "ok";
	/* 单据状态编码，基础数据初始化数据账套使用 */
	public static final String BILLSTATUS_A = "A";
	public static final String BILLSTATUS_B = "B";
	public static final String BILLSTATUS_C = "C";

	public static final String DATAPACKET_OPEN_FROM = "dataPacketOpenFrom";

	public static final String ADD_DATA_PACKET_FROM = "addDataPacketOpenFrom";

	/** 来自导航 */
	public static final String DATAPACKET_OPEN_FROM_GUIDE = "openFromGuide";

	/** 来自元数据 */
	public static final String DATAPACKET_OPEN_FROM_METADATA = "openFromMetadata";

	/**
	 * ATTACH_FILENAME_PREFIX equals ATTACH_DIR_SUFFIX followed by this separator: attach plus /
	 * gives attach/. Prefixing a file name a.txt therefore yields attach/a.txt.
	 */
	public static final String PATH_SUFFIX = "/";
	public static final String SELECTED_PACKET = "selectedPacket";
	public static final String SELECTED_DATA = "selectedData";
	public static final String RICC_FORM_ID = "riccFormId";
	public static final String GUIDE_ID = "guideId";
	public static final String PAGE_TYPE = "pageType";
	/**
	 * The value riccModelType differs from the modeltype alias in the select lists, so a value
	 * read from a query row and one passed under this key use different names.
	 */
	public static final String MODEL_TYPE = "riccModelType";
	/**
	 * keyfields, like importtemplateid and pageenterparam defined later, is also a column named
	 * literally in CONFIG_SELECTFILEDS. Renaming a column there means updating the matching
	 * constant by hand.
	 */
	public static final String KEY_FIELDS = "keyfields";
	public static final String CUST_PARAM_PAGE = "custParamPage";
	public static final String RICC_SELECTEDID = "riccSelectedId";
	public static final String RICC_SELECTEDNAME = "riccSelectedName";
	public static final String RICC_SELECTEDNUMBER = "riccSelectedNumber";
	public static final String ADDPACKET_CLOSE = "addPacketClose";
	public static final String ADDTRANSFER_CLOSE = "addTransferClose";

	/** 平台应用黑名单 */
	public static final String BOS_APP_BLACKLIST = "bos_app_blacklist";

	/** 应用号标识 */
	public static final String RICC_APPID = "1KBEY0C69Q92";
	// 传输进度界面标识
	public static final String RICC_TRANSFERPROGRESS = "ricc_transferprogress";
	public static final String SELECTROWS = "selectRows";
	/** 传输进度当前任务标识 */
	public static final String RICC_TRANSFERTASK = "ricc_transfertask";
	public static final String TRANSFERTASK_ENTRY = "datapackettrans";
	/** 传输成功状态 */
	public static final String TRANSFER_SUCCESS = "success";
	/** 传输日志 */
	public static final String RICC_LOG = "ricc_log";
	/** 业务配置主要内容 */
	public static final String CUSTPARAM = "custparam";

	/** 在线传输或传输并同步 */
	public static final String OP_TRANSFERONLINE = "transferonline";
	public static final String OP_TRANSFERANDSYN = "transferandsyn";

	/** 一次性自动打包最多数量 */
	public static final int ADDPACKTBYSCHEDULE_NUM = 1000;
	/** SQL IN查询条数 */
	public static final int SQL_IN_QUERY_NUM = 200;

	/** 格式类 */
	public static final String SELECTED_FORMAT = "%1$s\t\t%2$s\t\t%3$s %n";
	/**
	 * SELECTED_FORMAT above lays out three positional columns split by two tabs, matching
	 * getSelectedTitle. For example, String.format(SELECTED_FORMAT, 1, "A01", "Alpha") gives 1,
	 * two tabs, A01, two tabs, Alpha, a space and the platform line separator.
	 */
	public static final String SELECTED_INFO = "selectedInfo";

	/* 基础操作国际化标签 */
	public static final String RICC_COMMON = "sys-ricc-common";
	/**
	 * RICC_COMMON has the same value as the group literal passed by every message helper below,
	 * but the helpers do not reference it, so changing this constant does not move their lookups.
	 */
	public static final String RICC_BUSINESS = "sys-ricc-business";
	public static final String RICC_PLATFORM = "sys-ricc-platform";

	/** 导入模板生成参数入参 增加 实体id、实体id */
	public static final String ENTITYNAME = "entityname";
	public static final String ENTITYNUMBER = "entitynumber";
	public static final String GUIDENUMBER = "guidenumber";
	/* 实体id包类型 */
	public static final String PACKET_TYPE = "packettype";

	/**
	 * These fully qualified class names are plain strings, so the compiler does not check them and
	 * a rename of those classes goes unnoticed here.
	 */
	public static final String BOS_EXPORT_TASK_CLICK = "kd.bos.form.plugin.expt.ExportTaskClick";
	public static final String BOS_EXPORT_DATATASK = "kd.bos.mvc.export.ExportDataTask";
	// ** 导入模板生成参数入参 结束 */

	// ** 基础运营导出模板导入的服务端参数 结束 */
	/** 平台导入模板标识1 */
	public static final String IMPORT_TEMPLATE = "importtemplate";
	/** 基础数据导入模板编码 */
	public static final String IMPORT_TEMPLATEID = "importtemplateid";
	/* 单据配置-pageenterparams */
	public static final String PAGEENTERPARAMS = "pageenterparam";

	/** 单据配置-版本 */
	public static final String RICC_VERSION = "ricc_version";
	/** 基础数据包管理-数据包-版本 */
	public static final String PACKET_VERSION = "packetversion";
	/**
	 * The value is PACKET_VERSION's value with _number appended, spelled out rather than
	 * concatenated.
	 */
	public static final String PACKET_VERSION_NUMBER = "packetversion_number";
	/** 顺序 */
	public static final String BILL_SEQ = "seq";
	/** 备注 */
	public static final String REMARKS = "remarks";

	/** 简体中文语言标识 */
	public static final String ZH_CN = "zh_CN";

	/** 繁体中文语言标识 */
	public static final String ZH_TW = "zh_TW";

	public static final String GLANG = "Glang";

	/** 特殊定义的字符串拼接 */
	public static final String CONNECTOR = "$$$";

	/** 分割符 */
	public static final char FIELD_CONNECTOR = '、';

	/** 数字前缀 */
	public static final String NUMBER_PREFIX = "c_";

	/** 数字后缀 */
	public static final String NUMBER_SUFFIX = "_copy";

	/** 配置项弹窗标识 */
	public static final String RICC_ITEM_CONFIG_ADD = "ricc_itemconfig_add";

	/** 选择配置项列表标识 */
	public static final String RICC_SELECT_CONFIG_ITEM = "ricc_select_configitem";

	/** 基础资料列表 */
	public static final String BOS_BASETPL = "bos_basetpl";

	/** 单据列表 */
	public static final String BOS_BILLTPL = "bos_billtpl";

	/** 保存操作类型 */
	public static final String SAVE_OP_TYPE = "save";

	/** 导入操作类型 */
	public static final String IMPORT_DATA_OP_TYPE = "importdata";

	/* 数据包json */
	public static final String DATA_PACKET_JSON = "ricc_datapacket.json";
	/* 包装页面配置项json */
	public static final String CONFIG_ITEM_JSON = "ricc_configitems.json";
	/* 包装页面配置项树json */
	public static final String CONFIG_TREE_JSON = "ricc_configtree.json";

	/* json后缀 */
	public static final String JSON_SUFFIX = ".json";

	/** 排序规则 */
	public static final String SORT_FIELD = "sortfield";
	/**
	 * sortfield and sortway are also columns named literally in CONFIG_SELECTFILEDS, so both
	 * places must stay in step.
	 */
	public static final String SORT_WAY = "sortway";

	/** 待匹配业务包id集合 */
	public static final String RELY_BD_PACKET_LIST = "relyBdPacketList";
	/** 多据被依赖业务包集合 */
	public static final String MULTI_DATA_PACKET_LIST = "multiDataPacketList";
	/** 待匹配业务包分录 */
	public static final String RELY_BD_LIST = "relybd_list";
	/** 多据被依赖分录 */
	public static final String MULTI_DATA_LIST = "multidata_list";
	/** 新增分录 */
	public static final String NEWENTRY = "newentry";
	/** 删除分录 */
	public static final String DELETEENTRY = "deleteentry";

	/** 第一层依赖 */
	public static final String FIRST = "first";
	/** 第二层依赖 待匹配业务包 */
	public static final String SECOND = "second";
	/** 第三层依赖 多据被依赖业务包 */
	public static final String THIRD = "third";
	/** 第四层依赖 业务包之间依赖 */
	public static final String FOURTH = "fourth";

	/* 附件标识 */
	/** 是否传输附件 */
	public static final String IS_TRANSFER_ATTACH = "istransferattach";
	/** 附件字段 */
	public static final String ATTACHMENT_FIELD = "attachmentfield";
	/** 附件json文件名后缀 */
	public static final String ATTACH_FILE_SUFFIX = "_attach.json";
	/** 附件目录名后缀 */
	public static final String ATTACH_DIR_SUFFIX = "attach";
	/** 附件文件名前缀 */
	public static final String ATTACH_FILENAME_PREFIX = "attach/";
	/** 附件原始url */
	public static final String ATTACH_TEM_URL = "attTemUrl";

	/** 是否推送 */
	public static final String BTN_ISPUSH = "ispush";

	/* git上下文信息登录 账户、分支字段 */
	/* 账户 */
	public static final String LABEL_ACCOUNT = "account";
	/* 分支 */
	public static final String LABEL_BRANCH = "branch";

	/** 切换 */
	public static final String FONT_SWITCH = "switch";
	/** 重新登录 */
	public static final String FONT_LOGOUT = "logout";

	/* ****** 目标配置页面标识 */
	/** git url */
	public static final String GIT_URL = "giturl";
	/** branch */
	public static final String GIT_BRANCH = "gitbranch";
	/** 账号 */
	public static final String GIT_USERNAME = "username";
	/** 密码 */
	public static final String GIT_PASSGIT = "passgit";

	/* ****** 目标配置页面标识 结束 */

	/*************************************************推送元数据到源码仓库页面标识**************************************************/
	/** 提交元数据集合 */
	public static final String COMMITMETA = "commitmeta";
	/** 提交id */
	public static final String COMMITID = "commitid";
	/** 提交记录信息 */
	public static final String COMMITDETAIL = "commitdetail";
	/** 提交记录标签 */
	public static final String COMMITDETAIL_TAG = "commitdetail_tag";
	/** 提交状态 */
	public static final String COMMITSTATUS = "commitstatus";
	/** 提交，合并，状态树形 */
	public static final String COMMITTREE_TAG = "committree_tag";

	/*************************************************推送元数据到源码仓库页面标识 结束**************************************************/

	/********************************************************云端资源管理界面标识**********************************************/
	/** 云端资源管理 */
	public static final String CLOUD_MANAGE_FORMID = "ricc_metadata_cloudmanage";

	/** 云端资源管理元数据对比 */
	public static final String RICC_METADATACOMPARE = "ricc_metadatacompare";

	/** Dipper登录页面标识*/
	public static final String DIPPER_LOGIN_FORMID = "ricc_dipperlogin";

	/** 状态树形列表数据*/
	public static final String TREE_VIEW_AP = "treeviewap1";

	/** 提交元数据存储key */
	public static final String COMMITMETABACK = "commitmetaback";

	/** 缓存标识，存储git信息 */
	public static final String CLIENT_CACHE_KEY = "ricc_gitmsg_";

	/** 提示信息 */
	public static final String TRANSTIPS = "transtips";

	/** 提示信息label */
	public static final String LABEL_TRANSTIPS = "labeltranstips";

	/** 提示信息容器 */
	public static final String AP_TRANSTIPS = "transtippanelap";

	/********************************************************云端资源管理页面标识 结束********************************************************/

	/** 系统库连接 */
	public static final String SYS_DB_ROUTE = "sys";
	/**
	 * Each call looks the text up again under key CommonConstant_19 rather than reading a stored
	 * static string. This holds for every message helper below.
	 */
	public static String getMsgTransferIdName() {
		return ResManager.loadKDString("内码", "CommonConstant_19", "sys-ricc-common", new Object[0]);
	}

	/**
	 * The text is loaded under key CommonConstant_7 and has no placeholders, so it can be used
	 * without formatting.
	 */
	public static String getMsgTransferPacketName() {
		return ResManager.loadKDString("传输包", "CommonConstant_7", "sys-ricc-common", new Object[0]);
	}

	public static String getMsgTransferTaskName() {
		return ResManager.loadKDString("传输任务", "CommonConstant_8", "sys-ricc-common", new Object[0]);
	}

	/**
	 * The text is loaded under key CommonConstant_6, the same resource key family as the other
	 * helpers, and is returned without placeholders.
	 */
	public static String getNameSuffix() {
		return ResManager.loadKDString("复制", "CommonConstant_6", "sys-ricc-common", new Object[0]);
	}

	/**
	 * The loaded template is formatted at once: getRelyItemIsNullTip("Alpha", 3) puts Alpha in
	 * %1$s and 3 in %2$s. rowIndex is inserted unchanged, so the caller decides whether rows count
	 * from 0 or 1, and a null itemName prints as null.
	 */
	public static String getRelyItemIsNullTip(String itemName, int rowIndex) {
		return String.format(
				ResManager.loadKDString("打包失败，配置项【%1$s】依赖配置分录第%2$s行依赖配置项为空，请检查并修复后重试。",
						"CommonConstant_18", "sys-ricc-common", new Object[0]),
				itemName, rowIndex);
	}

	/**
	 * The header is the serial label, two tabs, the code label, two tabs, the name label and \r\n,
	 * matching SELECTED_FORMAT's columns. The code and name labels keep %1$s and %2$s, so the
	 * result is itself a format string; printed without String.format, those placeholders appear
	 * literally.
	 */
	public static String getSelectedTitle() {
		return new StringBuilder()
				.append(getSerialNumTitle()).append('\t')
				.append('\t')
				.append(ResManager.loadKDString("%1$s编码", "CommonConstant_16", "sys-ricc-common", new Object[0]))
				.append('\t').append('\t')
				.append(ResManager.loadKDString("%2$s名称", "CommonConstant_17", "sys-ricc-common", new Object[0]))
				.append("\r\n").toString();
	}

	/**
	 * getSelectedTitle uses this label as its first column.
	 */
	public static String getSerialNumTitle() {
		return ResManager.loadKDString("序号", "CommonConstant_13", "sys-ricc-common", new Object[0]);
	}

	/**
	 * The returned template keeps one %s for the file name, so the caller must pass it through
	 * String.format; shown as is, the %s appears literally.
	 */
	public static String getImportFileErrorTip() {
		return ResManager.loadKDString("导入[%s]文件时发生未知错误。", "CommonConstant_10", "sys-ricc-common", new Object[0]);
	}

	/**
	 * Like getImportFileErrorTip, the template holds one unfilled %s that the caller formats
	 * before display.
	 */
	public static String getExportFileErrorTip() {
		return ResManager.loadKDString("导出[%s]发生未知错误。", "CommonConstant_14", "sys-ricc-common", new Object[0]);
	}

	/**
	 * The message is loaded under key CommonConstant_15 and has no placeholders, so callers can
	 * show it directly.
	 */
	public static String getBatchPackPerm() {
		return ResManager.loadKDString(
				"当前环境类型为生产环境，仅管理员（基础服务-权限管理-管理员中授权）可使用批量打包功能，请联系系统管理员授权。",
				"CommonConstant_15", "sys-ricc-common", new Object[0]);
	}
}
