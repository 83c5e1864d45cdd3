/* Stand-in of the host platform's multi-language value: holds one text for every language. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue implements ILocaleString {

    private String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
