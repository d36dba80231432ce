// Stand-in for the host platform's interface: a property that a user can enter.
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isImportable();
}
