// Stand-in for the host platform's class: a sub-entry (the rows under an entry row).
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
