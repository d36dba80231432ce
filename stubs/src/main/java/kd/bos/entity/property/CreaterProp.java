// Stand-in for the host platform's class: the creator.
package kd.bos.entity.property;

public class CreaterProp extends UserProp {
}
