// Stand-in for the host platform's interface: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    String getAlias();

    /** The entity type (header, entry row) that holds the property. */
    IDataEntityType getParent();
}
