/* Stand-in of the host platform's message level of an operation or validation message. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
