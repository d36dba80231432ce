// Stand-in for the host platform's class: the last-modifier field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.ModifierProp;
import kd.bos.metadata.entity.commonfield.Field;

public class ModifierField extends Field<ModifierProp> {
}
