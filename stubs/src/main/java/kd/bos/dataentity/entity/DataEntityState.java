// Stand-in for the host platform's class: whether an object came from the database, and which of its
// properties were set since it was loaded or saved.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<String> changed = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** Marks the object as it stands in the database: nothing changed since. */
    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        changed.clear();
    }

    public boolean isChanged(String property) {
        return changed.contains(property);
    }

    void setChanged(String property) {
        changed.add(property);
    }
}
