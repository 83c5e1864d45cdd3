/* Stand-in of the host platform's field editor control; the runner's form view logs what it is told. */
package kd.bos.form.field;

public class FieldEdit {

    public void setMustInput(boolean mustInput) {
    }
}
