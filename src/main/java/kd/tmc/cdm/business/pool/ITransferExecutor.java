/*
 * Runs a transfer bill for given allocation bill ids, with a resend flag, and exposes error
 * messages afterward.
 */
package kd.tmc.cdm.business.pool;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITransferExecutor {
    boolean execute(DynamicObject transferBill,
                    List<Long> allocationBillIdList, boolean isFromFailResend);

    List<String> getErrMsgList();
}
