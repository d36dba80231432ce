// Stand-in for the host platform's class: one way an entity refers to a base data entity: the base entity,
// the referring entity and the column that holds the reference.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String baseEntityKey;
    private final String refEntityKey;
    private final String refCol;

    public BaseDataRefenceKey(String baseEntityKey, String refEntityKey, String refCol) {
        this.baseEntityKey = baseEntityKey;
        this.refEntityKey = refEntityKey;
        this.refCol = refCol;
    }

    public String getBaseEntityKey() {
        return baseEntityKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefCol() {
        return refCol;
    }
}
