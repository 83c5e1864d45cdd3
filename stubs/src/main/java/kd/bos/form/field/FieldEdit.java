/* Stand-in of the host platform's field editor control: keeps whether input is required. */
package kd.bos.form.field;

public class FieldEdit {

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
