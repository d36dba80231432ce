// Stand-in for the host platform's class: the root control of a bill or base data form, holding its list layout.
package kd.bos.metadata.form;

public class BasedataFormAp extends ControlAp<BasedataFormAp> {
    private FormMetadata listMeta;

    /** The layout of the form's list (its toolbar buttons). */
    public FormMetadata getListMeta() {
        return listMeta;
    }

    public void setListMeta(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }
}
