// Stand-in for the host platform's class: a picture field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.PictureProp;

public class PictureField extends Field<PictureProp> {
}
