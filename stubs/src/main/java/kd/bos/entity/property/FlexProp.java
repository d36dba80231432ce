// Stand-in for the host platform's class: a flexible (auxiliary dimension) field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
