// Stand-in for the host platform's class: a radio button field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class RadioField extends Field<TextProp> {
}
