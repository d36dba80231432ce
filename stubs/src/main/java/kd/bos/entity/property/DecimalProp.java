// Stand-in for the host platform's class: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    /** Digits after the point that the field keeps. */
    public int getScale() {
        return 10;
    }
}
