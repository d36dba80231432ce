// Stand-in for the host platform's class: a whole-number field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
}
