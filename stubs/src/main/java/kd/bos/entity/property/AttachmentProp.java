// Stand-in for the host platform's class: an attachment field.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
