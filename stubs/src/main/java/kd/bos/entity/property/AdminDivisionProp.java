// Stand-in for the host platform's class: an administrative division field; it holds the division's id.
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
}
