/*
 * Fills the header of a draft allocation (transfer) bill after a transfer run. Processed entries
 * whose last step has succeeded are marked finished; the bill's success amount is the sum of the
 * finished entries' amounts, and the bill is finished once every entry is finished.
 */
package kd.tmc.cdm.business.opservice.allocation.scheduling;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.business.pool.state.TransferStateMachine;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.cdm.common.enums.TransBillTransStatusEnum;

public class CalculationHeadService {

    private static final String FINISHED = "finished";

    public static void fillHeader(DynamicObject transferBill, List<Long> entryIdList) {
        DynamicObjectCollection entrys = transferBill.getDynamicObjectCollection("entryentity");
        BigDecimal sucAmount = BigDecimal.ZERO;
        boolean allFinish = !entrys.isEmpty();
        for (DynamicObject entry : entrys) {
            if (entryIdList != null && entryIdList.contains(entry.getLong("id")) && !entry.getBoolean("e_transfinish")) {
                boolean isSuccess = TransBillOpStatusEnum.SUCCESS.getValue().equals(entry.getString("e_transoptionstatus"));
                TransferStateEnums lastStep = new TransferStateMachine(transferBill, entry).getLastStep();
                if (isSuccess && lastStep != null && lastStep.getOpVal().equals(entry.getString("e_opbilltsteps"))) {
                    entry.set("e_transfinish", true);
                }
            }
            if (entry.getBoolean("e_transfinish")) {
                if (TransBillOpStatusEnum.SUCCESS.getValue().equals(entry.getString("e_transoptionstatus"))) {
                    BigDecimal amount = entry.getBigDecimal("e_subbillamt");
                    sucAmount = sucAmount.add(amount == null ? BigDecimal.ZERO : amount);
                }
            } else {
                allFinish = false;
            }
        }
        transferBill.set("sucamount", sucAmount);
        if (allFinish) {
            transferBill.set("transstatus", FINISHED);
        } else {
            transferBill.set("transstatus", TransBillTransStatusEnum.PROCESSING.getValue());
        }
    }
}
