/* Stand-in of the host platform's multi-language string: one value serves every language. */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    String getLocaleValue_zh_CN();
}
