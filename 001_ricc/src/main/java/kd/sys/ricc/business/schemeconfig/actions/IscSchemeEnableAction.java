/*
 * Preset step with id IscInitActionHelper.ACTION_SCHEMEENABLE_PK; it adds no behavior beyond the
 * Action base.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import kd.sys.ricc.business.schemeconfig.Action;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

/**
 * 启用集成启动方案
 */
public class IscSchemeEnableAction extends Action {
    public IscSchemeEnableAction() {
        super(IscInitActionHelper.ACTION_SCHEMEENABLE_PK);
    }
}
