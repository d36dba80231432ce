// Stand-in for the host platform's class: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
