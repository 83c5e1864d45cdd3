/*
 * Stand-in of the treasury framework's base of operation validators. The operation pipeline
 * (kd.bos.stub.Operations) hands it the entity, operation key, option and the result; an error
 * message drops that record from the operation.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    private String entityKey;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private ValidateResult validateResult = new ValidateResult();
    private final Set<ExtendedDataEntity> failed = new HashSet<>();
    /** The records this run validates. */
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
        this.validateResult = new ValidateResult();
        this.failed.clear();
    }

    public List<String> getSelector() {
        return new ArrayList<>(16);
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** Whether a message of level Error or worse was added for the record. */
    public boolean isFailed(ExtendedDataEntity dataEntity) {
        return failed.contains(dataEntity);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level, dataEntity.getBillPkId(), entityKey);
        info.setMessage(message);
        validateResult.getAllErrorInfo().add(info);
        if (level != ErrorLevel.Warning) {
            failed.add(dataEntity);
        }
    }
}
