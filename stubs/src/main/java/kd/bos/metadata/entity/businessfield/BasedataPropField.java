// Stand-in for the host platform's class: a field showing a property of a referenced record.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<TextProp> {
}
