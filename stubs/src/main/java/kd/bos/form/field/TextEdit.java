// Stand-in for the host platform's class: a text field on a form; keeps whether it must be filled in.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
