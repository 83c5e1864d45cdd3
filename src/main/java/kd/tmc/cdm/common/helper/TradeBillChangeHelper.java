/*
 * Tells whether an entry of a changed trade bill is left out when the bill is sent to the bank
 * again.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;

/**
 * 业务处理单换票帮助类
 */
public class TradeBillChangeHelper {

    /**
     * 判断业务处理单分录本次是否不再提交电票。换票后重新提交时，只有换入的票据（changeflag）
     * 和尚未交易或交易失败的票据需要提交；未更换且已在电票处理中或已交易成功的票据保持原状。
     *
     * @param entry 业务处理单分录
     * @return true：该分录不提交电票
     */
    public static boolean notSubmitEleBill(DynamicObject entry) {
        if (entry == null || entry.getBoolean("changeflag")) {
            return false;
        }
        String tranStatus = entry.getString("transtatus");
        return DraftTranStatusEnum.HANDLEING.getValue().equals(tranStatus)
                || DraftTranStatusEnum.SUCCESS.getValue().equals(tranStatus);
    }
}
