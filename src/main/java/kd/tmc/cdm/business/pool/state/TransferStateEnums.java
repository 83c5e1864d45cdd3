/*
 * The steps of the transfer of an allocation entry. Each step names the bill it works on, the
 * value stored in the entry's e_opbilltsteps and the action that runs it. INIT is the state of an
 * entry no step has run on yet, FINISH the state of an entry whose transfer is finished; neither
 * runs an action.
 */
package kd.tmc.cdm.business.pool.state;

import kd.tmc.cdm.business.pool.actions.ITransferAction;
import kd.tmc.cdm.business.pool.actions.TransferActionContext;
import kd.tmc.cdm.business.pool.actions.impl.EndorseCompleteAction;
import kd.tmc.cdm.business.pool.actions.impl.EndorseCreateAction;
import kd.tmc.cdm.business.pool.actions.impl.EndorseSubmitEleAction;
import kd.tmc.cdm.business.pool.actions.impl.PoolOutAction;

/**
 * getByOpVal finds a step by its opVal and returns the first match, so each opVal must stay
 * unique. The order here is not the run order: TransferStateMachine builds each bill's step list
 * from a subset of these constants.
 */
public enum TransferStateEnums {

    /**
     * INIT and FINISH have an empty bill type and fall to the default branch of createAction, so
     * neither produces an action.
     */
    INIT("初始", "", "init", false),

    // 上划背书：出票单位 -> 票据池创建单位
    ENDORSEUP_CREATE("上划背书-生成业务处理单", "cdm_drafttradebill", "endorseup_create", false),
    /**
     * TransferStateMachine only adds a SUBMITELE step to a bill's list when the draft is to be
     * submitted electronically. Otherwise the bill goes straight from CREATE to COMPLETE.
     */
    ENDORSEUP_SUBMITELE("上划背书-提交电票", "cdm_drafttradebill", "endorseup_submitele", false),
    ENDORSEUP_COMPLETE("上划背书-确认完成", "cdm_drafttradebill", "endorseup_complete", false),

    // 下拨背书：票据池创建单位 -> 调入单位
    ENDORSEDOWN_CREATE("下拨背书-生成业务处理单", "cdm_drafttradebill", "endorsedown_create", false),
    ENDORSEDOWN_SUBMITELE("下拨背书-提交电票", "cdm_drafttradebill", "endorsedown_submitele", false),
    ENDORSEDOWN_COMPLETE("下拨背书-确认完成", "cdm_drafttradebill", "endorsedown_complete", false),

    // 直接背书：调出单位 -> 调入单位
    ENDORSE_CREATE("背书-生成业务处理单", "cdm_drafttradebill", "endorse_create", false),
    ENDORSE_SUBMITELE("背书-提交电票", "cdm_drafttradebill", "endorse_submitele", false),
    ENDORSE_COMPLETE("背书-确认完成", "cdm_drafttradebill", "endorse_complete", false),

    // 出池
    POOLOUT("出池", "cdm_billpoolbiz", "poolout", false),

    /**
     * FINISH is the only constant with finalState true. TransferStateMachine.next returns null as
     * soon as it sees it.
     */
    FINISH("调度完成", "", "finish", true);

    private final String name;

    private final String billType;

    private final String opVal;

    /**
     * This flag, not the position in the enum, is what marks the end of a transfer.
     */
    private final boolean finalState;

    TransferStateEnums(String name, String billType, String opVal, boolean finalState) {
        this.name = name;
        this.billType = billType;
        this.opVal = opVal;
        this.finalState = finalState;
    }

    public String getName() {
        return name;
    }

    public String getBillType() {
        return billType;
    }

    public String getOpVal() {
        return opVal;
    }

    public boolean isFinalState() {
        return finalState;
    }

    /**
     * 当前状态要做的事情；INIT与FINISH没有动作，返回null
     */
    public ITransferAction createAction(TransferActionContext context) {
        ITransferAction action;
        // The up, down and direct variant of each stage share one action class. For example,
        // ENDORSEDOWN_SUBMITELE and ENDORSE_SUBMITELE both give an EndorseSubmitEleAction.
        switch (this) {
            case ENDORSEUP_CREATE:
            case ENDORSEDOWN_CREATE:
            case ENDORSE_CREATE:
                action = new EndorseCreateAction();
                break;
            case ENDORSEUP_SUBMITELE:
            case ENDORSEDOWN_SUBMITELE:
            case ENDORSE_SUBMITELE:
                action = new EndorseSubmitEleAction();
                break;
            case ENDORSEUP_COMPLETE:
            case ENDORSEDOWN_COMPLETE:
            case ENDORSE_COMPLETE:
                action = new EndorseCompleteAction();
                break;
            case POOLOUT:
                action = new PoolOutAction();
                break;
            // This branch covers INIT and FINISH. It returns null before any context is set, so
            // callers must check for null before calling validate or execute.
            default:
                return null;
        }
        // Each call builds a new action and hands it the context before returning it, so no action
        // is shared between entries.
        action.setContext(context);
        return action;
    }

    /**
     * This is a linear scan over all constants. A null or unknown opVal matches nothing and gives
     * null, which TransferStateMachine treats as an illegal state.
     */
    public static TransferStateEnums getByOpVal(String opVal) {
        for (TransferStateEnums state : values()) {
            if (state.opVal.equals(opVal)) {
                return state;
            }
        }
        return null;
    }
}
