/*
 * Base for preset integration config steps, each fixed to one id that its subclass passes in.
 */
package kd.sys.ricc.business.schemeconfig;

/**
 * 集成配置的一个预置步骤；id 即其子任务分录行的 id（见 IscInitActionHelper）
 */
public abstract class Action {
    private final long id;

    protected Action(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
