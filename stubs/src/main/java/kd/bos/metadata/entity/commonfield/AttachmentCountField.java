// Stand-in for the host platform's class: a field showing how many attachments a record has.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.IntegerProp;

public class AttachmentCountField extends Field<IntegerProp> {
}
