// Stand-in for the host platform's interface: hears clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
