/*
 * Checks that IscInitActionHelper's preset actions and its sub-task rows line up one to one: there
 * are seven of each, and row i carries the id of action i and serial number i + 1.
 */
package kd.sys.ricc.business.schemeconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sys.ricc.business.schemeconfig.actions.DeployIscLinkAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeImportAction;

class IscInitActionHelperTest {

    @Test
    void sevenPresetActionsMatchTheSevenSubTaskRowsInOrder() {
        List<Action> actions = IscInitActionHelper.createIscInitActions();
        List<DynamicObject> rows = IscInitActionHelper.createSubTaskEntries();
        assertEquals(7, actions.size());
        assertEquals(7, rows.size());
        assertEquals(IscSchemeImportAction.class, actions.get(0).getClass());
        assertEquals(DeployIscLinkAction.class, actions.get(6).getClass());
        for (int i = 0; i < 7; i++) {
            assertEquals(actions.get(i).getId(), rows.get(i).getLong("id"));
            assertEquals(i + 1, rows.get(i).getInt("fserialnum"));
        }
        // Display text is checked on the first and last rows, which pins the order at both ends.
        assertEquals("集成方案导入", rows.get(0).getString("task_name"));
        assertEquals("连接器配置", rows.get(6).getString("handlepage"));
    }
}
