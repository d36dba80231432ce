/*
 * Runs a dialog for choosing the key fields of one entity. The entity number and the parent's
 * current selection arrive as custom parameters, and the key fields field is pre-filled from that
 * selection. When OK is pressed, the selection is turned into a map that is returned to the
 * parent, and the dialog then closes.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.util.PageChangeUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description 选择 key字段界面
 */
public class SelectKeyFieldsPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        PageChangeUtil.getKeyFields(this.getView(), entityNumber);
        String keyFieldsEntry = (String) this.getView().getFormShowParameter().getCustomParam("keyfieldsentry");
        // Pre-fills the field with the selection the parent passed in, so an earlier choice can be
        // edited.
        this.getModel().setValue("keyfields", keyFieldsEntry);
    }


    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();

        if (StringUtils.equals(controlKey, "btnok")) {
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
            String keyFields = (String) this.getModel().getValue("keyfields");
            Map<String, Object> keyFieldMap = ConfigItemHelper.getKeyFieldMap(entityNumber, keyFields);
            // If the map is empty, nothing is returned and the dialog stays open.
            if (!keyFieldMap.isEmpty()) {
                this.getView().returnDataToParent(keyFieldMap);
                this.getView().close();
            }
        }
    }
}
