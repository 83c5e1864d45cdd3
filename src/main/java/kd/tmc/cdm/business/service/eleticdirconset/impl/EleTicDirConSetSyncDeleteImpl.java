/*
 * Removes all electronic ticket direct-connection settings of one bank account in a new
 * transaction, matching cdm_electicdirconset rows by company id and default account id. Success is
 * reported whether or not any row matched. An exception marks the transaction for rollback and
 * returns ERROR with its message.
 */
package kd.tmc.cdm.business.service.eleticdirconset.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.cdm.business.service.eleticdirconset.IEleTicDirConSetSync;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;

public class EleTicDirConSetSyncDeleteImpl implements IEleTicDirConSetSync {


    private static final Log logger = LogFactory.getLog(EleTicDirConSetSyncDeleteImpl.class);

    @Override
    public RpcResult eleTicDirConSetSync(DynamicObject bankAccount) {

        RpcResult rpcResult = new RpcResult();
        // 删除，开启事务
        try (TXHandle tx = TX.requiresNew();) {
            try {
                QFilter[] eleDirConSetFilter = getEleDirConSet(bankAccount);
                DeleteServiceHelper.delete("cdm_electicdirconset", eleDirConSetFilter);
                rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);
                rpcResult.setMessage("success");
            } catch (Exception e) {
                logger.error("EleTicDirConSetSyncDeleteImpl.eleTicDirConSetSync execute error:", e);
                tx.markRollback();
                rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
                rpcResult.setMessage(e.getMessage());
            }
        }
        return rpcResult;
    }

    private QFilter[] getEleDirConSet(DynamicObject bankAccount) {

        // This is the same company-and-account condition as isExist in the add implementation,
        // with no isnewgenerbill condition, so both rows that an add creates are removed together.
        QFilter isExistFilter = new QFilter("company.id", "=", bankAccount.getDynamicObject("company").getLong("id"));
        isExistFilter.and(new QFilter("defaultaccount.id", "=", bankAccount.getLong("id")));
        return new QFilter[]{isExistFilter};
    }
}
