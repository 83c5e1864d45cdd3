/*
 * Stand-in of the treasury framework's operation helper. execOperate returns the result of the
 * operation (an exception of a step goes on to the caller); the "without throw" forms turn such an
 * exception into an unsuccessful result carrying its message.
 */
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return Operations.execute(operateKey, entityName, ids, option);
    }

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(operateKey, entityName, dataEntities, option);
    }

    /** withoutThrow: an exception of the operation comes back as an unsuccessful result. */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option,
            boolean withoutThrow) {
        return withoutThrow ? execOperateWithoutThrow(operateKey, entityName, ids, option)
                : execOperate(operateKey, entityName, ids, option);
    }

    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(operateKey, entityName, dataEntities, option);
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, Object[] ids,
            OperateOption option) {
        try {
            return Operations.execute(operateKey, entityName, ids, option);
        } catch (RuntimeException e) {
            return failed(entityName, e);
        }
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName,
            DynamicObject[] dataEntities, OperateOption option) {
        try {
            return Operations.execute(operateKey, entityName, dataEntities, option);
        } catch (RuntimeException e) {
            return failed(entityName, e);
        }
    }

    /** The messages of all errors, one per line. */
    public static String decodeErrorMsg(OperationResult result) {
        String message = result == null ? null : result.getMessage();
        return message == null ? "" : message;
    }

    /** The messages of all errors, each as "pk:message", joined with ";". */
    public static String decodeMultiErrorMsg(OperationResult result) {
        if (result == null) {
            return "";
        }
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ":" + i.getMessage())
                .collect(Collectors.joining(";"));
    }

    private static OperationResult failed(String entityName, RuntimeException e) {
        OperationResult result = new OperationResult();
        result.addErrorInfo(Operations.error(null, entityName, e.getMessage()));
        result.setSuccess(false);
        return result;
    }
}
