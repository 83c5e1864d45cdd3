/*
 * Starts endorsement for whole cdm_draftallocation bills. afterProcess reloads each bill, flags it
 * as submitted for endorsement with transfer status processing, and passes every entry id to a new
 * transfer executor with the flag false. Bills whose run fails are recorded as errors with bill
 * number and executor messages in errorInfoList. onReturnOperation later appends these to the
 * operation result, so it depends on afterProcess having run first on the same instance.
 */
package kd.tmc.cdm.business.opservice.allocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.cdm.business.pool.ITransferExecutor;
import kd.tmc.cdm.business.pool.TransferExecutorFactory;
import kd.tmc.cdm.common.enums.TransBillTransStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 *
 * 发起背书
 *
 */
public class DraftAllocationSubmitEndorseService extends AbstractTmcBizOppService {
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>();

    /**
     * These are the bill and entry fields loaded for the selected bills; afterProcess reloads the
     * full bill anyway.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList();
        selector.add("issubmitendorse");
        selector.add("entryentity");
        selector.add("e_transstatus");
        selector.add("biztype");
        selector.add("billpool");
        selector.add("e_transstatusdesc");
        selector.add("incompany");
        selector.add("outcompany");
        selector.add("createpoolaccount");
        selector.add("inaccount");
        selector.add("e_draftbill");
        selector.add("sucamount");
        selector.add("e_draftbillstatus");
        selector.add("e_transoptionstatus");
        return selector;
    }

    public void process(DynamicObject[] billDyArr) throws KDException {
        
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {

        Object[] idArr = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        // The bills are reloaded by primary key with the full entity type, so all entries and
        // fields are present, and the result replaces the passed array.
        dataEntities = TmcDataServiceHelper.load(idArr, EntityMetadataCache.getDataEntityType("cdm_draftallocation"));
        for (DynamicObject dataEntity : dataEntities) {
        	// Both flags are set in memory before the executor call, so the executor receives a
        	// bill already marked as submitted and processing; this method itself saves nothing.
        	dataEntity.set("issubmitendorse", "1");
        	dataEntity.set("transstatus", TransBillTransStatusEnum.PROCESSING.getValue());
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
            // Every entry id is collected with no filtering by row selection, and a bill without
            // entries passes an empty list.
            List<Long> entryIdList = (List)entry.stream().map((o) -> {
                return o.getLong("id");
            }).collect(Collectors.toList());

            // A new executor is created per bill, so its error messages belong to this bill only.
            ITransferExecutor executor = TransferExecutorFactory.createTransferExecutor();
            boolean isSuccess = executor.execute(dataEntity, entryIdList, false);
            if (!isSuccess) {
                // On failure the error is built with the bill's primary key and entity name, and
                // the message reads billno:msg1,msg2.
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, dataEntity.getPkValue(), dataEntity.getDynamicObjectType().getName());
                operateErrorInfo.setMessage(dataEntity.get("billno") + ":" + String.join(",", executor.getErrMsgList()));
                this.errorInfoList.add(operateErrorInfo);
            }
        }
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        // After the base handling, every error gathered in afterProcess is appended; the list is
        // never cleared.
        super.onReturnOperation(e);
        for (OperateErrorInfo operateErrorInfo : this.errorInfoList) {
            e.addErrorInfo(operateErrorInfo);
        }

    }



}
