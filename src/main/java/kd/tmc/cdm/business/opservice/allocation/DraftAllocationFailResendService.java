/*
 * Re-runs the transfer for the detail rows the user picked on cdm_draftallocation bills.
 * afterProcess reads the picked row ids from the operation variable, reloads each bill in full and
 * keeps only that bill's matching entry ids. It then passes those ids to a fresh transfer executor
 * with the flag true. When a bill's run fails, an error entry is added to errorInfoList, and
 * onReturnOperation copies that list into the operation result. For the errors to reach the
 * result, afterProcess must run before onReturnOperation on the same instance.
 */
package kd.tmc.cdm.business.opservice.allocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.tmc.cdm.business.pool.ITransferExecutor;
import kd.tmc.cdm.business.pool.TransferExecutorFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 *
 * 对选中的明细重新发起流转
 *
 */
public class DraftAllocationFailResendService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(DraftAllocationFailResendService.class);
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>();

    /**
     * These are the bill and entry fields the framework loads for the selected bills before
     * afterProcess reloads them.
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
        // 需要重新发起流转的明细id集合
        Map<String, String> variables = getOperationVariable();
        // The operation variable selectRowIds carries the picked entry ids as JSON text and is
        // parsed into a set once for all bills.
        Set<Long> selectRowIds = (Set) SerializationUtils.fromJsonString(variables.get("selectRowIds"), Set.class);
        Object[] idArr = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        // The bills are reloaded by primary key with the full cdm_draftallocation type, so every
        // entry row and field is present, and the reloaded array replaces the parameter.
        dataEntities = TmcDataServiceHelper.load(idArr, EntityMetadataCache.getDataEntityType("cdm_draftallocation"));
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
            // Only this bill's entry ids that appear in selectRowIds are kept, so a bill with none
            // of the picked rows passes an empty list.
            List<Long> entryIdList = (List)entry.stream().map((o) -> {
                return o.getLong("id");
            }).filter(selectRowIds::contains).collect(Collectors.toList());
            logger.info("delete is start:" + SerializationUtils.toJsonString(entryIdList));
            // A new executor is created for each bill, so the messages read on failure come only
            // from this bill's run.
            ITransferExecutor executor = TransferExecutorFactory.createTransferExecutor();
            // The flag is true here, while the submit-endorse service passes false with every
            // entry id.
            boolean isSuccess = executor.execute(dataEntity, entryIdList, true);
            if (!isSuccess) {
                // The error carries an empty code, the bill's primary key and the entity name, and
                // its message reads as billno:msg1,msg2.
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, dataEntity.getPkValue(), dataEntity.getDynamicObjectType().getName());
                operateErrorInfo.setMessage(dataEntity.get("billno") + ":" + String.join(",", executor.getErrMsgList()));
                this.errorInfoList.add(operateErrorInfo);
            }
        }
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        for (OperateErrorInfo operateErrorInfo : this.errorInfoList) {
            e.addErrorInfo(operateErrorInfo);
        }

    }
}
