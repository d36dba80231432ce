// Stand-in for the host platform's class: a radio button group field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class RadioGroupField extends Field<TextProp> {
}
