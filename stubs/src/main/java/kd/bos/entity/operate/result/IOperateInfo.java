/* Stand-in of the host platform's message of an operation about one record. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    ErrorLevel getLevel();
}
