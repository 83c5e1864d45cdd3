/* Stand-in of the host platform's outcome of an operation, as the operation's plug-ins see it. */
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ValidateResultCollection;

public interface IOperationResult {

    boolean isSuccess();

    String getMessage();

    List<Object> getSuccessPkIds();

    List<OperateErrorInfo> getAllErrorInfo();

    void addErrorInfo(OperateErrorInfo errorInfo);

    ValidateResultCollection getValidateResult();

    List<IOperateInfo> getAllErrorOrValidateInfo();
}
