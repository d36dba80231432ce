// Stand-in for the host platform's class: the property that holds a record's per-language values (rows by language).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
}
