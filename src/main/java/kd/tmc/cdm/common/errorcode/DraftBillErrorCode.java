/*
 * Error codes of draft bills, each with its message.
 */
package kd.tmc.cdm.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of draft bills.
 */
public class DraftBillErrorCode {

    /**
     * No draft was selected on the bill.
     */
    public ErrorCode ERRORMISSDRAFT() {
        return new ErrorCode("ERRORMISSDRAFT",
                ResManager.loadKDString("请选择票据。", "DraftBillErrorCode_0", "tmc-cdm-common", new Object[0]));
    }
}
