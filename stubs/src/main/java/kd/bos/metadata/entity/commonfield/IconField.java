// Stand-in for the host platform's class: an icon field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class IconField extends Field<TextProp> {
}
