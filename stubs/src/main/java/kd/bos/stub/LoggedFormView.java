/* Stand-in of a form view for the runner: shown/hidden fields and required-input changes go to the host log. */
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

public class LoggedFormView implements IFormView {

    private final Map<String, FieldEdit> controls = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> new FieldEdit() {
            @Override
            public void setMustInput(boolean mustInput) {
                HostLog.add("view " + k + " mustinput=" + mustInput);
            }
        });
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        HostLog.add("view visible=" + visible + " " + String.join(",", keys));
    }
}
