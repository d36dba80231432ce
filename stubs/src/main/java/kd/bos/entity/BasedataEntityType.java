// Stand-in for the host platform's class: the entity type of base data (a bill type whose number is "number").
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    private static final String NUMBER_PROPERTY = "number";
    private static final String NAME_PROPERTY = "name";

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The number (code) field of base data. */
    public String getNumberProperty() {
        return NUMBER_PROPERTY;
    }

    /** The name field of base data. */
    public String getNameProperty() {
        return NAME_PROPERTY;
    }
}
