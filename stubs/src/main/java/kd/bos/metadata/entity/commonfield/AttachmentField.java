// Stand-in for the host platform's class: an attachment field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.AttachmentProp;

public class AttachmentField extends Field<AttachmentProp> {
}
