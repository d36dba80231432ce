/*
 * Preset step with id IscInitActionHelper.ACTION_CREATEISCLINK_PK; it adds no behavior beyond the
 * Action base.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import kd.sys.ricc.business.schemeconfig.Action;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

/**
 * 生成集成连接
 */
public class CreateIscLinkAction extends Action {
    public CreateIscLinkAction() {
        super(IscInitActionHelper.ACTION_CREATEISCLINK_PK);
    }
}
