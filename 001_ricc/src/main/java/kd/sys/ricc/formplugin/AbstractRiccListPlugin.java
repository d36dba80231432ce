package kd.sys.ricc.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * ricc 列表插件基类
 */
public abstract class AbstractRiccListPlugin extends AbstractListPlugin {
}
