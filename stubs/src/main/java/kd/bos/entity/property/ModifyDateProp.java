// Stand-in for the host platform's class: the modification time.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
