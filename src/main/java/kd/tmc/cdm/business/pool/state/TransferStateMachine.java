/*
 * Works out the steps one allocation entry goes through and where the entry stands. The steps
 * depend on the bill's business type and dispatch rule: allocation up endorses the draft to the
 * pool's company, allocation down endorses it from there to the receiving company, a direct
 * allocation endorses it straight to the receiving company and an indirect one goes up and then
 * down. Each endorsement creates its trade bill, submits it to the bank when the draft is handled
 * electronically, and is confirmed; the draft then leaves the pool. getState gives the step stored
 * on the entry (INIT before the first, FINISH once the entry is finished, null for a step that does
 * not belong to the bill), next moves on to the following step and gives null after the last one.
 */
package kd.tmc.cdm.business.pool.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DispatchRuleEnum;
import kd.tmc.cdm.common.enums.DraftAllocateBizTypeEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.cdm.common.helper.RecEleDraftHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransferStateMachine {

    private static Log logger = LogFactory.getLog(TransferStateMachine.class);

    private final DynamicObject transferBill;

    private final DynamicObject transferEntry;

    private List<TransferStateEnums> steps;

    private TransferStateEnums currState;

    public TransferStateMachine(DynamicObject transferBill, DynamicObject transferEntry) {
        this.transferBill = transferBill;
        this.transferEntry = transferEntry;
        this.currState = readState();
    }

    /**
     * 当前状态
     */
    public TransferStateEnums getState() {
        return currState;
    }

    /**
     * 下一个状态，没有时返回null
     */
    public TransferStateEnums next() {
        if (currState == null || currState.isFinalState()) {
            return null;
        }
        List<TransferStateEnums> stepList = getSteps();
        int index = currState == TransferStateEnums.INIT ? -1 : stepList.indexOf(currState);
        if (index + 1 >= stepList.size()) {
            return null;
        }
        currState = stepList.get(index + 1);
        return currState;
    }

    /**
     * 分录的全部调度步骤（顺序执行）
     */
    public List<TransferStateEnums> getSteps() {
        if (steps != null) {
            return steps;
        }
        List<TransferStateEnums> stepList = new ArrayList<>(8);
        String bizType = transferBill.getString("biztype");
        String dispatchRule = transferBill.getString("dispatchrule");
        boolean submitEle = isSubmitEle();
        if (DraftAllocateBizTypeEnum.ALLOCATE_UP.getValue().equals(bizType)) {
            addEndorse(stepList, TransferStateEnums.ENDORSEUP_CREATE, TransferStateEnums.ENDORSEUP_SUBMITELE,
                    TransferStateEnums.ENDORSEUP_COMPLETE, submitEle);
        } else if (DraftAllocateBizTypeEnum.ALLOCATE_DOWN.getValue().equals(bizType)) {
            addEndorse(stepList, TransferStateEnums.ENDORSEDOWN_CREATE, TransferStateEnums.ENDORSEDOWN_SUBMITELE,
                    TransferStateEnums.ENDORSEDOWN_COMPLETE, submitEle);
        } else if (DraftAllocateBizTypeEnum.ALLOCATE.getValue().equals(bizType)) {
            if (DispatchRuleEnum.INDIRECT.getValue().equals(dispatchRule)) {
                addEndorse(stepList, TransferStateEnums.ENDORSEUP_CREATE, TransferStateEnums.ENDORSEUP_SUBMITELE,
                        TransferStateEnums.ENDORSEUP_COMPLETE, submitEle);
                addEndorse(stepList, TransferStateEnums.ENDORSEDOWN_CREATE, TransferStateEnums.ENDORSEDOWN_SUBMITELE,
                        TransferStateEnums.ENDORSEDOWN_COMPLETE, submitEle);
            } else {
                addEndorse(stepList, TransferStateEnums.ENDORSE_CREATE, TransferStateEnums.ENDORSE_SUBMITELE,
                        TransferStateEnums.ENDORSE_COMPLETE, submitEle);
            }
        } else {
            logger.info("unknown biztype:" + bizType);
            steps = Collections.emptyList();
            return steps;
        }
        stepList.add(TransferStateEnums.POOLOUT);
        steps = stepList;
        return steps;
    }

    /**
     * 分录的最后一个步骤
     */
    public TransferStateEnums getLastStep() {
        List<TransferStateEnums> stepList = getSteps();
        return stepList.isEmpty() ? null : stepList.get(stepList.size() - 1);
    }

    private static void addEndorse(List<TransferStateEnums> stepList, TransferStateEnums create,
                                   TransferStateEnums submitEle, TransferStateEnums complete, boolean isSubmitEle) {
        stepList.add(create);
        if (isSubmitEle) {
            stepList.add(submitEle);
        }
        stepList.add(complete);
    }

    private TransferStateEnums readState() {
        if (transferEntry.getBoolean("e_transfinish")) {
            return TransferStateEnums.FINISH;
        }
        String opStep = transferEntry.getString("e_opbilltsteps");
        if (EmptyUtil.isEmpty(opStep)) {
            // 未记录步骤却已失败的分录，从第一个步骤重做
            boolean isFail = TransBillOpStatusEnum.FAIL.getValue().equals(transferEntry.getString("e_transoptionstatus"));
            List<TransferStateEnums> stepList = getSteps();
            return isFail && !stepList.isEmpty() ? stepList.get(0) : TransferStateEnums.INIT;
        }
        TransferStateEnums state = TransferStateEnums.getByOpVal(opStep);
        // 当前步骤不属于本单的调度流程时视为状态异常
        if (state == null || !getSteps().contains(state)) {
            logger.info("state of entry " + transferEntry.getLong("id") + " is illegal:" + opStep);
            return null;
        }
        return state;
    }

    /**
     * 是否需要提交电票：票据可提交电子时，手工新建的调度单看收票账户是否有直连配置，
     * 有来源单据的按来源业务判断
     */
    private boolean isSubmitEle() {
        DynamicObject draftBill = transferEntry.getDynamicObject("e_draftbill");
        if (draftBill == null) {
            return false;
        }
        boolean usualJudge = RecEleDraftHelper.isSubmitEleNew(transferBill, Collections.singletonList(draftBill.getLong("id")));
        if (!usualJudge) {
            return false;
        }
        long sourceId = transferBill.getLong("sourcebillid");
        if (EmptyUtil.isEmpty(sourceId)) {
            DynamicObject bankAccount = draftBill.getDynamicObject("bankaccount");
            if (bankAccount == null) {
                return false;
            }
            return QueryServiceHelper.exists("cdm_electicdirconset",
                    new QFilter[]{new QFilter("defaultaccount", "=", bankAccount.getPkValue())});
        }
        return RecEleDraftHelper.judgeOfEleOrPaperBill(transferBill, draftBill);
    }
}
