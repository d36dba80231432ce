/*
 * Displays the outcome of a base data migration, which is passed to the form as a serialized
 * string. afterCreateNewData deserializes that string against the ricc_basedata_migration type and
 * shows the migration count. It then either shows a failure prompt with the log text kept behind
 * it, or copies each result row into the grid and shows a success message.
 */
package kd.sys.ricc.formplugin.bdcenter.item;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.common.util.StringUtils;

public class BaseDataMigrationResultPlugin extends AbstractFormPlugin {

    private static final String LOGINFO = "loginfo";

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The caller must supply this parameter. Only the first deserialized object is read.
        String migrationResult = (String) formShowParameter.getCustomParam("migrationResult");
        DynamicObjectType dtType = EntityMetadataCache.getDataEntityType(
                "ricc_basedata_migration");
        DynamicObject result = (DynamicObject) DynamicObjectSerializeUtil.deserialize(migrationResult, dtType)[0];

        this.getModel().setValue("migrationcount", result.get("migrationcount"));

        DynamicObjectCollection entry = result.getDynamicObjectCollection("migrationresult");

        // A non-blank log means failure. Result rows are not shown, the raw log is kept in the
        // _tag field, and the visible field shows the prompt to view it.
        if (!StringUtils.isBlank(result.get(LOGINFO))) {
            this.getModel()
                    .setValue(LOGINFO, ResManager.loadKDString("升级失败，点击查看日志。",
                            "BaseDataMigrationResultPlugin_0", "sys-ricc-platform"));
            this.getModel().setValue(LOGINFO + "_tag", result.get(LOGINFO));
        } else {
            // 处理分录行
            for (int i = 0; i < entry.size(); i++ ) {
                DynamicObject entryRow = entry.get(i);

                this.getModel().createNewEntryRow("migrationresult");
                this.getModel().setValue("basedatagroup", entryRow.get("basedatagroup"), i);
                this.getModel().setValue("datanumber", entryRow.get("datanumber"), i);
                this.getModel().setValue("dataname", entryRow.get("dataname"), i);
                this.getModel().setValue("itemgroup", entryRow.get("itemgroup"), i);
                this.getModel().setValue("itemnumber", entryRow.get("itemnumber"), i);
                this.getModel().setValue("itemname", entryRow.get("itemname"), i);
            }
            // The success text is set only on the branch where there is no log, after all rows are
            // copied.
            this.getModel()
                    .setValue(LOGINFO,
                            ResManager.loadKDString("升级成功", "BaseDataMigrationResultPlugin_1",
                                    "sys-ricc-platform"));
        }

    }
}
