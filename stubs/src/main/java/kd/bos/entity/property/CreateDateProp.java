// Stand-in for the host platform's class: the creation time.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
