/*
 * Preset step with id IscInitActionHelper.ACTION_SCHEMEIMPORT_PK; it adds no behavior beyond the
 * Action base.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import kd.sys.ricc.business.schemeconfig.Action;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

/**
 * 集成方案导入
 */
public class IscSchemeImportAction extends Action {
    public IscSchemeImportAction() {
        super(IscInitActionHelper.ACTION_SCHEMEIMPORT_PK);
    }
}
