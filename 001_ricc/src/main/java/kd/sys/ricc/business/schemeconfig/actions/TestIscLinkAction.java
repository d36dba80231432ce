/*
 * Preset step with id IscInitActionHelper.ACTION_TESTISCLINK_PK; it adds no behavior beyond the
 * Action base.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import kd.sys.ricc.business.schemeconfig.Action;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

/**
 * 测试集成连接
 */
public class TestIscLinkAction extends Action {
    public TestIscLinkAction() {
        super(IscInitActionHelper.ACTION_TESTISCLINK_PK);
    }
}
