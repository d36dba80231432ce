/*
 * Preset step with id IscInitActionHelper.ACTION_SCHEMEITEMWRITE_PK; it adds no behavior beyond
 * the Action base class.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import kd.sys.ricc.business.schemeconfig.Action;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

/**
 * 基础配置清单方案列表更新
 */
public class IscSchemeItemWriteAction extends Action {
    public IscSchemeItemWriteAction() {
        super(IscInitActionHelper.ACTION_SCHEMEITEMWRITE_PK);
    }
}
