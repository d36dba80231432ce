/*
 * Preset step with id IscInitActionHelper.ACTION_SCHEMERELEASE_PK; it adds no behavior beyond the
 * Action base.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import kd.sys.ricc.business.schemeconfig.Action;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

/**
 * 发布集成服务流程
 */
public class IscSchemeReleaseAction extends Action {
    public IscSchemeReleaseAction() {
        super(IscInitActionHelper.ACTION_SCHEMERELEASE_PK);
    }
}
