// Stand-in for the host platform's class: a picture field.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
}
