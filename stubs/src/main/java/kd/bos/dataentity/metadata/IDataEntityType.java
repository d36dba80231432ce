// Stand-in for the host platform's interface: the type of an entity (header, entry, referenced entity), with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    /** The type that holds this one (an entry's header, a sub-entry's entry), or null. */
    IDataEntityType getParent();
}
