/* Stand-in of the host platform's operation runner: runs the operation through the stand-in pipeline (kd.bos.stub.Operations). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

/**
 * Both overloads pass their arguments on unchanged, by ids or by objects.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        return Operations.execute(operationKey, entityName, ids, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(operationKey, entityName, dataEntities, option);
    }
}
