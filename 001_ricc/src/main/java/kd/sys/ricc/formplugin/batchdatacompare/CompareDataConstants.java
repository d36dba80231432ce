/*
 * Holds string constants for the data-compare plugins. In the shown code, only
 * RICC_DATA_COMPARE_RPT is read: the plan list opens it as a list form, and the report list loads
 * a report entity by that name.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

public class CompareDataConstants {
    /**
     * The same id serves both as a form to show and as the entity name used to load a report by
     * primary key.
     */
    public static final String RICC_DATA_COMPARE_RPT = "ricc_datacompare_rpt";
    public static final String IS_IGNORE_CREATE_INFO = "isIgnoreCreateInfo";
    public static final String IS_IGNORE_KEY = "isIgnoreKey";
    public static final String IS_IGNORE_BD_ID = "isIgnoreBdId";
    public static final String IS_IGNORE_MULTILINGUAL = "isIgnoreMultilingual";

    public static final String RICC_PLAN_DATA_ENTRY = "ricc_plandata_entry";
    public static final String RICC_COMPARE_ENTRY = "ricc_compare_entry";
    public static final String RICC_DATA_COMPARE_ENTRY = "ricc_datacompare_entry";
    public static final String ITEM_ID = "itemid";
    public static final String KEY_FIELDS = "keyFields";
    public static final String KEY_FIELDS_ENTRY = "keyfieldsentry";
    public static final String CONFIG_RESULT = "result";
    public static final String CUR_COUNT = "curcount";
    public static final String TAR_COUNT = "tarcount";
    public static final String DIFFERENT_COUNT = "differentcountentry";
    public static final String IGNORE_COUNT = "ignorecountentry";
}
