/*
 * Takes the current entry's draft bill out of its bill pool. A receivable bill with no pool needs
 * nothing, and a registered one only has a lock cleared. Otherwise the bill and the endorsed bills
 * generated from it, found recursively, are pushed into out-of-pool requests. Those requests are
 * then submitted and audited, and any failure is raised as a business exception.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.PoolLockStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PoolOutAction extends AbstractTransferAction {

    private static final Log  logger = LogFactory.getLog(PoolOutAction.class);

    public PoolOutAction() {
    }

    @Override
    protected boolean doExecute() {
        DynamicObject transferEntry = this.context.getTransferEntry();
        DynamicObject transferBill = this.context.getTransferBill();
        DynamicObject draftBill = transferEntry.getDynamicObject("e_draftbill");
        // Reloads the entry's draft bill in full as a cdm_receivablebill by the same primary key,
        // so its pool, status and lock fields come from the database.
        DynamicObject receivableBill = BusinessDataServiceHelper.loadSingle(draftBill.getPkValue(), "cdm_receivablebill");
        if (null == receivableBill.getDynamicObject("billpool")) {
            return true;
        } else if (DraftBillStatusEnum.REGISTERED.getValue().equals(receivableBill.getString("draftbillstatus"))) {
            DynamicObject billPoolDy = receivableBill.getDynamicObject("billpool");
            if (EmptyUtil.isNoEmpty(billPoolDy)) {
                String poollockStatus = receivableBill.getString("poollockstatus");
                if (poollockStatus.equals(PoolLockStatusEnum.LOCK.getValue())) {
                    DraftHelper.clearPoolInfo(receivableBill, false);
                    SaveServiceHelper.save(new DynamicObject[]{receivableBill});
                }
            }

            return true;
        } else {
            Set<DynamicObject> receivableBillSet = new HashSet();
            // Collects every bill generated downstream from this one through the sourcedraft
            // chain.
            this.addGenerateReceivableBills(receivableBillSet, new DynamicObject[]{receivableBill});
            // Keeps only endorsed descendants, then appends the original bill unless a descendant
            // already has its key, so the original is pushed even when it is not endorsed. For
            // example, if A produced B (endorsed) and B produced C (not endorsed), the list is B
            // then A.
            List<DynamicObject> receivableBillList = (List)receivableBillSet.stream().filter((r) -> {
                return Objects.equals(r.getString("draftbillstatus"), DraftBillStatusEnum.ENDORSED.getValue());
            }).collect(Collectors.toList());
            if (receivableBillList.stream().map(DataEntityBase::getPkValue).noneMatch((pk) -> {
                return pk.equals(receivableBill.getPkValue());
            })) {
                receivableBillList.add(receivableBill);
            }

            // Drops bills without a pool, so only pooled bills are pushed out.
            Object[] draftBillIds = receivableBillList.stream().filter((bill) -> {
                return Objects.nonNull(bill.getDynamicObject("billpool"));
            }).map(DataEntityBase::getPkValue).toArray();
            OperateOption operateOptionPush = OperateOption.create();
            // Passes the autoallocation flag and this transfer bill's id to the push; the same two
            // variables go to submit and audit below.
            operateOptionPush.setVariableValue("autoallocation", "true");
            long allocId = transferBill.getLong("id");
            operateOptionPush.setVariableValue("allocationid", String.valueOf(allocId));
            OperationResult pushResult = TmcOperateServiceHelper.execOperate("pushout", "cdm_receivablebill", draftBillIds, operateOptionPush);
            DynamicObjectCollection outBills = null;
            if (pushResult.isSuccess()) {
                // Finds the out-of-pool requests by source bill id among the pushed bills and by
                // the OUT business type. Finding none after a successful push is an error.
                QFilter sourceBillFilter = new QFilter("sourcebillid", "in", draftBillIds);
                QFilter typeFilter = new QFilter("businesstype", "=", BizBusinessTypeEnum.OUT.getValue());
                outBills = QueryServiceHelper.query("cdm_billpoolbiz", "id,bizdate,businesstype,billstatus", new QFilter[]{sourceBillFilter, typeFilter});
                if (EmptyUtil.isEmpty(outBills)) {
                    throw new KDBizException(ResManager.loadKDString("应收票据下推的出池申请单为空。", "PoolOutAction_0", "tmc-psd-business", new Object[0]));
                } else {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("autoallocation", "true");
                    operateOption.setVariableValue("allocationid", String.valueOf(allocId));
                    OperationResult result = null;

                    try {
                        // Submits only requests whose billstatus is A, in any case, and audit then
                        // runs on just the ids the submit reported as successful. If none qualify,
                        // result stays null and the step returns true.
                        Object[] outBillIds = outBills.stream().filter((outBill) -> {
                            return "A".equalsIgnoreCase(outBill.getString("billstatus"));
                        }).map((outBill) -> {
                            return outBill.getLong("id");
                        }).toArray();
                        if (EmptyUtil.isNoEmpty(outBillIds)) {
                            logger.info("is will submit" + outBillIds.length + "");
                            result = this.doOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                            if (result.isSuccess()) {
                                logger.info("is will audit");
                                result = this.doOperate("audit", "cdm_billpoolbiz", result.getSuccessPkIds().toArray(), operateOption);
                            }
                        } else {
                            logger.info("outBillIds is null");
                        }
                    } catch (Exception e) {
                        logger.error("出池申请保存提交审核异常。", e);
                        throw e;
                    }

                    // Result is null here when nothing was submitted. A failed submit skips audit,
                    // and its result is the one decoded here.
                    if (result != null && !result.isSuccess()) {
                        throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
                    } else {
                        return true;
                    }
                }
            } else {
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(pushResult));
            }
        }
    }

    /**
     * Finds cdm_draftbillf7 records whose sourcedraft points at the given bills and adds that
     * whole generation to the set. It then recurses on that generation until a level finds
     * nothing.
     */
    private void addGenerateReceivableBills(Set<DynamicObject> receivableBillSet, DynamicObject[] draftBills) {
        Object[] receivableBillIds = Arrays.stream(draftBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] loadFromDB = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,draftbillstatus,billpool", (new QFilter("sourcedraft", "in", receivableBillIds)).toArray());
        if (loadFromDB.length == 0) {
            return;
        }

        receivableBillSet.addAll(Arrays.asList(loadFromDB));
        receivableBillIds = Arrays.stream(loadFromDB).map(DataEntityBase::getPkValue).toArray();
        // Reloads each level in full by id before recursing; only its keys are used to find the
        // next level.
        draftBills = BusinessDataServiceHelper.load(receivableBillIds, MetadataServiceHelper.getDataEntityType("cdm_draftbillf7"));
        this.addGenerateReceivableBills(receivableBillSet, draftBills);
    }
}
