/*
 * Preset step with id IscInitActionHelper.ACTION_DEPLOYISCLINK_PK; it adds no behavior beyond the
 * Action base.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import kd.sys.ricc.business.schemeconfig.Action;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

/**
 * 部署集成连接
 */
public class DeployIscLinkAction extends Action {
    public DeployIscLinkAction() {
        super(IscInitActionHelper.ACTION_DEPLOYISCLINK_PK);
    }
}
