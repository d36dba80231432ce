// Stand-in for the host platform's class: a property holding text (e.g. a text primary key).
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
}
