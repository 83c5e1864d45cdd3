/*
 * Stand-in of the treasury framework's base of operation services. The operation pipeline
 * (kd.bos.stub.Operations) sets the option and result and calls the steps in order:
 * beforeProcess, process, beforeCommit, (save), afterProcess, onReturnOperation; handlerException
 * when a step throws.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

/**
 * Holds an operation option, that option's variable map and a result, which initialize replaces
 * together; until it is called, they are new defaults. Every step hook except the abstract process
 * is empty, and getSelector returns an empty list.
 */
public abstract class AbstractTmcBizOppService {

    protected OperateOption operateOption = OperateOption.create();
    protected Map<String, String> operationVariable = operateOption.getVariables();
    protected OperationResult operationResult = new OperationResult();

    public void initialize(OperateOption option, OperationResult result) {
        this.operateOption = option;
        this.operationVariable = option.getVariables();
        this.operationResult = result;
    }

    public List<String> getSelector() {
        return new ArrayList<>(16);
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void onReturnOperation(IOperationResult result) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
