/* Stand-in of the host platform's form view. */
package kd.bos.form;

public interface IFormView {

    <T> T getControl(String key);

    void setVisible(Boolean visible, String... keys);
}
