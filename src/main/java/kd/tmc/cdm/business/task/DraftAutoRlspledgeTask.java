/*
 * Scheduled job that releases pledges on receivable drafts whose pledge end date matches a date
 * shifted forward by a "day" parameter, which defaults to 1. It loads audited, pledged,
 * successfully traded receivable bills, without the available-amount filter the other tasks use.
 * Pool bills are pushed out one at a time, and their cdm_billpoolbiz records are submitted and
 * audited. Those bills, together with bills outside any pool, are then sent in one autorlspledge
 * call with tradeType RLSPLEDGE.
 */
package kd.tmc.cdm.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *定时任务自动解质押：质押到期日落在系统时间往后 day 天（默认 1 天）当天、且票据已经质押的应收单
 *处理条件：质押的，且交易状态成功的
 */
public class DraftAutoRlspledgeTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(DraftAutoRlspledgeTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        logger.info("DraftAutoRlspledgeTask start...");
        // day stays 1 when paramMap is null or empty or has no "day" value. For example, "3"
        // targets three days ahead, and a non-numeric value makes Integer.parseInt throw before
        // any query runs.
        int day = 1;
        if (paramMap != null && !paramMap.isEmpty()) {
            Object dayParam = paramMap.get("day");
            if (EmptyUtil.isNoEmpty(dayParam)) {
                day = Integer.parseInt(dayParam.toString());
            }
            logger.info("day{}", day);
        }
        List<QFilter> tQFilterList = new ArrayList<>(6);
        tQFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        tQFilterList.add(new QFilter("draftbillstatus", "=", "pledged"));
        tQFilterList.add(new QFilter("draftbilltranstatus", "=", "success"));
        tQFilterList.add(new QFilter("rptype", "=", "receivebill"));

        Date today = new Date();
        if (EmptyUtil.isNoEmpty(day)) {
            // The target date is shifted forward by day; with the default, a run on date D targets
            // D+1.
            today = DateUtils.getNextDay(today, day);
        }
        logger.info("today:" + today + ",day:" + day);
        // Both bounds come from the same shifted date, with getDataFormat flag false for the upper
        // bound and true for the lower bound, so only pledge end dates between them match.
        tQFilterList.add(new QFilter("pledgeenddate", "<=", DateUtils.getDataFormat(today, false)));
        tQFilterList.add(new QFilter("pledgeenddate", ">=", DateUtils.getDataFormat(today, true)));
        // BusinessDataServiceHelper.load returns full objects, so billpool, poollockorg and
        // company are read below as DynamicObject references rather than the flat ids used in the
        // collection task.
        DynamicObject[] receivablebill = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billpool,poollockstatus,poollockorg,company", tQFilterList.toArray(new QFilter[0]));
        if (receivablebill != null && receivablebill.length > 0) {
            logger.info("receivablebill length:" + receivablebill.length);
            Set<Long> billIdSet = new HashSet<>();
            // allBillIdSet is the final input to autorlspledge: bills outside any pool, plus pool
            // bills whose out-pool application was audited. billIdSet holds the pool bills that
            // still need pushout.
            Set<Long> allBillIdSet = new HashSet<>();
            for (DynamicObject recbill : receivablebill) {
                DynamicObject billpool = recbill.getDynamicObject("billpool");
                if (EmptyUtil.isNoEmpty(billpool)) {
                    // 在池，锁定的还要判断锁定执行组织是否为本单据的公司
                    boolean poollockstatus = recbill.getBoolean("poollockstatus");
                    if (poollockstatus) {
                        // 在池锁定了
                        String poollockorgId = recbill.getDynamicObject("poollockorg").getPkValue().toString();
                        String companyId = recbill.getDynamicObject("company").getPkValue().toString();
                        // The lock org and the company are compared by primary key string; a
                        // locked bill held by another org is skipped for this run.
                        if (poollockorgId.equals(companyId)) {
                            // 同一组织
                            billIdSet.add(recbill.getLong("id"));
                        }
                    } else {
                        billIdSet.add(recbill.getLong("id"));
                    }

                } else {
                    // 没有在池
                    allBillIdSet.add(recbill.getLong("id"));
                }
            }

            if (billIdSet.size() > 0) {
                logger.info("billIdSet size is:" + billIdSet.size());
                for (Long billId : billIdSet) {
                    logger.info("start billId is:" + billId);
                    //先出池，后解质押

                    Set<Long> bllidSetNew = new HashSet<>();
                    bllidSetNew.add(billId);
                    // Pushout runs per bill, so each bill succeeds or fails on its own. On
                    // failure, the bill never reaches allBillIdSet.
                    OperationResult operationResultOutPool = OperationServiceHelper.executeOperate("pushout", "cdm_receivablebill", bllidSetNew.toArray(), OperateOption.create());

                    if (!operationResultOutPool.isSuccess()){
                        logger.info("outPool error:" + operationResultOutPool.getMessage());
                    }

                    DynamicObject[] outBills = null;
                    if (operationResultOutPool.isSuccess()) {
                        // 出池成功，接下来提交并审核出池申请单
                        QFilter sourceBillFilter = new QFilter("sourcebillid", "in", bllidSetNew);
                        // Loads the cdm_billpoolbiz records whose sourcebillid is this bill, to
                        // get the ids for submit and audit.
                        outBills = BusinessDataServiceHelper.load("cdm_billpoolbiz", "id", sourceBillFilter.toArray());
                        if (outBills == null) {
                            logger.info("outBills is null");
                            continue;
                        }

                        OperationResult result = null;
                        try {
                            OperateOption operateOption = OperateOption.create();
                            Object[] outBillIds = Arrays.stream(outBills).map(DataEntityBase::getPkValue).toArray();
                            result = OperateServiceHelper.execOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                            if (result.isSuccess()) {
                                // The audit receives only the ids that the submit reported as
                                // successful, through getSuccessPkIds.
                                result = OperateServiceHelper.execOperate("audit", "cdm_billpoolbiz", result.getSuccessPkIds().toArray(), operateOption);
                                // 提交和审核未成功则不继续解质押
                                if (!result.isSuccess()) {
                                    logger.info("出池申请保存审核失败。" + billId);
                                    continue;
                                } else {
                                    logger.info("out pool audit succ：" + billId);
                                    // A bill is added only after its audit succeeds, so any
                                    // failure or exception before this point keeps it out of the
                                    // release.
                                    allBillIdSet.add(billId);
                                }
                            } else {
                                logger.info("出池申请保存提交失败。");
                                continue;
                            }
                        } catch (Exception e) {
                            // An exception from submit or audit is logged, and the loop moves on
                            // to the next bill without adding this one.
                            logger.error("出池申请保存提交审核异常。", e);
                        }

                    } else {
                        // On a pushout failure the error is logged a second time, decoded through
                        // OperateServiceHelper.decodeErrorMsg.
                        logger.info(OperateServiceHelper.decodeErrorMsg(operationResultOutPool));
                    }
                }
                logger.info("allBillIdSet size is:" + allBillIdSet.size());
            }

            OperateOption optionRlsPledge = OperateOption.create();
            optionRlsPledge.setVariableValue("tradeType", DraftTradeTypeEnum.RLSPLEDGE.getValue());
            // A single autorlspledge call covers every collected id, with tradeType RLSPLEDGE on
            // the option. A failure is only logged.
            OperationResult operationResult = OperationServiceHelper.executeOperate("autorlspledge", "cdm_receivablebill" ,allBillIdSet.toArray(), optionRlsPledge);
            if (!operationResult.isSuccess()){
                logger.info("autorlspledge error:" + operationResult.getMessage());
            }
        }
        logger.info("DraftAutoRlspledgeTask end...");
    }
}
