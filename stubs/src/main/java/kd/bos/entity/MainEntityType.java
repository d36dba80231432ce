// Stand-in for the host platform's class: the header type of a form's entity, built from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private String mainOrg;
    private String appId;

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The property with the name in the header or in any entry, or null. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : allEntities.values()) {
            IDataEntityProperty property = type.getProperties().get(name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
