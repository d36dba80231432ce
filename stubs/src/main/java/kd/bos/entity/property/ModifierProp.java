// Stand-in for the host platform's class: the modifier.
package kd.bos.entity.property;

public class ModifierProp extends UserProp {
}
