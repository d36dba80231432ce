// Stand-in for the host platform's class: a field counting how often a record was printed.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.IntegerProp;
import kd.bos.metadata.entity.commonfield.Field;

public class PrintCountField extends Field<IntegerProp> {
}
