// Stand-in for the host platform's class: a flexible (auxiliary) field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.Field;

public class FlexField extends Field<TextProp> {
}
