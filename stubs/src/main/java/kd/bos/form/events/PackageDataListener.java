// Stand-in for the host platform's interface: hears cells about to be shown.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
