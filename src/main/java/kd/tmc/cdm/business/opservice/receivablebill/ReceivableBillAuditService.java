/*
 * Audits receivable draft bills in two stages that share state through instance fields. process
 * marks each bill as successfully transacted and defaults the parent bill amount. It records the
 * draft number, company and available amount of bills whose medium is "2". For allocated bills
 * tied to an inner-endorsement payment bill, it pre-locks their available amount against that
 * payment when the payment is audited ("J"); a failed lock aborts with an exception. afterProcess
 * then, if an enabled into-pool rule exists, leaves out bills matching an audited payment bill's
 * draft number, org and amount, and runs "intopool" on the rest. Its errors are only logged, so
 * pooling never fails the audit. process must run before afterProcess so the shared sets are
 * filled.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReceivableBillAuditService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(ReceivableBillAuditService.class);
    /**
     * Companies of medium-"2" bills, filled in process. When empty, afterProcess skips the
     * payment-bill comparison and sends every bill to the pool.
     */
    Set<Long> companyIds = new HashSet<>(16);
    /**
     * Draft numbers of medium-"2" bills, used as an "in" filter on payment-bill draft numbers in
     * afterProcess.
     */
    Set<String> draftIdSet = new HashSet<>(16);
    /**
     * Available amounts of medium-"2" bills. The query matches number, org and amount each against
     * a whole set, so the exact triple is checked again per bill afterwards.
     */
    Set<BigDecimal> amountSet = new HashSet<>(16);

    @Override
    public List<String> getSelector() {
        // Fields process and afterProcess read. draftbilltype must be loaded with its billmedium,
        // and company with its id, or the dereferences in process fail.
        List<String> selector = new ArrayList<>(36);
        selector.add("id");
        selector.add("billpool");
        selector.add("bankaccount");
        selector.add("draftbilltype");
        selector.add("intopooltime");
        selector.add("draftbilltranstatus");
        selector.add("amount");
        selector.add("supperbillamount");
        selector.add("accepteraccount");
        selector.add("company");
        selector.add("draftbillno");
        selector.add("locksourcebillid");
        selector.add("locksourcebilltype");
        selector.add("isendorsepay");
        selector.add("isfromequalspilt");
        selector.add("isequalbill");
        selector.add("euqaldifferetype");
        selector.add("draftbillstatus");
        selector.add("supperbillid");
        selector.add("subbillrange");
        selector.add("sourcebillid");
        selector.add("availableamount");
        selector.add("isfromalloc");
        selector.add("innerendorsecaspayid");
        selector.add("billno");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Groups bills by the inner-endorsement payment bill id, so one lock request is built per
        // payment bill.
        Map<Long, Set<DynamicObject>> casPayIdAndDraftSetMap = new HashMap<>(16);
        Set<Long> draftBillIdSet = new HashSet<>(16); //来自分配且可用金额大于0的票据ID
        for (DynamicObject receivableBill : dynamicObjects) {
            logger.info("bill is will audit bill:" + receivableBill.getLong("id"));
            // Every bill in the batch is marked successful, including ones that take no part in
            // locking.
            receivableBill.set("draftbilltranstatus", "success");
            BigDecimal billamount = receivableBill.getBigDecimal("supperbillamount");
            BigDecimal amount = receivableBill.getBigDecimal("amount");
            // When no parent bill amount is present, the bill's own amount is used.
            if (EmptyUtil.isEmpty(billamount)) {
                receivableBill.set("supperbillamount", amount);
            }

            //票据介质为2的票据，记录票号、公司和可用金额，供进池前与付款单比对
            if ("2".equals(receivableBill.getDynamicObject("draftbilltype").getString("billmedium"))) {
                draftIdSet.add(receivableBill.getString("draftbillno"));
                companyIds.add(receivableBill.getDynamicObject("company").getLong("id"));
                amountSet.add(receivableBill.getBigDecimal("availableamount"));
            }

            boolean isfromalloc = receivableBill.getBoolean("isfromalloc");
            long innerEndorsePayid = receivableBill.getLong("innerendorsecaspayid");
            BigDecimal availableAmount = receivableBill.getBigDecimal("availableamount");
            // Only allocated bills with a payment id and a strictly positive available amount are
            // locked; an available amount of 0 is skipped.
            if (isfromalloc && EmptyUtil.isNoEmpty(innerEndorsePayid) && BigDecimal.ZERO.compareTo(availableAmount) < 0) {
                // Both branches record the bill id for the log query below. The set is created on
                // the first bill for a payment; for example, two bills with payment id 100 end up
                // in one set under key 100.
                Set<DynamicObject> draftSet = casPayIdAndDraftSetMap.get(innerEndorsePayid);
                if (EmptyUtil.isNoEmpty(draftSet)) {
                    draftSet.add(receivableBill);
                    draftBillIdSet.add(receivableBill.getLong("id"));
                } else {
                    Set<DynamicObject> draftSetNew = new HashSet<>(16);
                    draftSetNew.add(receivableBill);
                    draftBillIdSet.add(receivableBill.getLong("id"));
                    casPayIdAndDraftSetMap.put(innerEndorsePayid, draftSetNew);
                }
            }
        }

        if (EmptyUtil.isNoEmpty(casPayIdAndDraftSetMap) && casPayIdAndDraftSetMap.size() > 0) {
            // Only audited ("J") payment bills are kept; bills tied to a payment in any other
            // status get no lock.
            DynamicObjectCollection casBillColl = QueryServiceHelper.query("cas_paybill",
                    "id,billno,billstatus",
                    new QFilter[]{
                            new QFilter("id", "in", casPayIdAndDraftSetMap.keySet()),
                            new QFilter("billstatus", "=", "J")
                    });

            Map<Long, String> casIdAndNumberMap = new HashMap<>(16);
            if (EmptyUtil.isNoEmpty(casBillColl)) {
                casIdAndNumberMap = casBillColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("billno")));
            }

            // No audited payment found means nothing is locked.
            if (EmptyUtil.isNoEmpty(casIdAndNumberMap) || casIdAndNumberMap.size() > 0) {
                //查询日志中是否存在数据
                Set<String> hasBillLogDraftIdSet = new HashSet<>(16);
                // Finds existing log records with special flag "A" for these bills and payments,
                // so a bill already locked against a payment is not locked again.
                DynamicObjectCollection draftBillLogColl = QueryServiceHelper.query("cdm_draftbill_log",
                        "id,draftid,sourcebillid,specialflag",
                        new QFilter[]{
                                new QFilter("draftid", "in", draftBillIdSet),
                                new QFilter("sourcebillid", "in", casPayIdAndDraftSetMap.keySet()),
                                new QFilter("specialflag", "=", "A")
                        });

                if (EmptyUtil.isNoEmpty(draftBillLogColl)) {
                    // Keys take the form "draftId_paymentId", for example "501_100", matching the
                    // key built per bill below.
                    hasBillLogDraftIdSet = draftBillLogColl.stream().map(e -> e.getLong("draftid") + "_" + e.getLong("sourcebillid")).collect(Collectors.toSet());
                }
                List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
                for (Map.Entry<Long, Set<DynamicObject>> entry : casPayIdAndDraftSetMap.entrySet()) {
                    long innerEndorsePayid = entry.getKey();
                    // This local set holds the bills for one payment; it is a different variable
                    // from the draftIdSet field.
                    Set<DynamicObject> draftIdSet = entry.getValue();
                    String casPayBillNumber = casIdAndNumberMap.get(innerEndorsePayid);
                    // Payments missing from the audited map are skipped entirely.
                    if (EmptyUtil.isNoEmpty(casPayBillNumber)) {
                        DraftLockInfo draftLockInfo = new DraftLockInfo();
                        draftLockInfo.setBillTrade("endorse");
                        draftLockInfo.setSourceBillId(innerEndorsePayid);
                        draftLockInfo.setSourceBillType("cas_paybill");
                        draftLockInfo.setBizBillNo(casPayBillNumber);
                        List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
                        for (DynamicObject draftDy : draftIdSet) {
                            long lockDraftId = draftDy.getLong("id");
                            String keyStr = lockDraftId + "_" + innerEndorsePayid;
                            // A bill that already has a log record for this payment is left out,
                            // which keeps repeated audits from double-locking.
                            if (hasBillLogDraftIdSet.contains(keyStr)) {
                                continue;
                            }
                            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                            draftAmountLockSubInfo.setBillId(lockDraftId);
                            // The whole available amount is locked as an endorsement in progress,
                            // marked as a pre-lock.
                            BigDecimal dealAmount = draftDy.getBigDecimal("availableamount");
                            draftAmountLockSubInfo.setDealAmount(dealAmount);
                            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                            draftAmountLockSubInfo.setBillTrade("endorse");
                            draftAmountLockSubInfo.setPreLock( true);
                            lockSubInfoList.add(draftAmountLockSubInfo);
                        }
                        draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
                        // A payment whose bills were all already logged produces no sub-entries
                        // and is not sent to the lock service.
                        if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                            lockAndReleaseInfoList.add(draftLockInfo);
                        }
                    }
                }

                if(EmptyUtil.isNoEmpty(lockAndReleaseInfoList)){
                    List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
                    // Any failed lock throws here, which stops process before afterProcess runs.
                    checkResultAndFillLog(lockResultList);//校验锁定结果
                }
            }
        }
    }

    /**
     * Only failed results that carry a source bill id count. One such failure raises a single
     * localized error for the whole batch; results without a source id are ignored.
     */
    private void checkResultAndFillLog(List<LockResult> lockResultList){//校验锁定结果
        if (EmptyUtil.isNoEmpty(lockResultList)) {
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> (
                    EmptyUtil.isNoEmpty(e.getSourceBillId()) && !e.isSuccess())).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。",
                        "TradeBillSaveService_0", "tmc-cdm-business", new Object[0]));
            }
        }
    }


    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("ReceivableBillAuditService audit start:" + dataEntities.length);

        // Everything below is wrapped so that failures, including a failing intopool operation,
        // are logged rather than thrown; the audit result stands either way.
        try {
            //查询启用的进池规则，没有则不进池
            DataSet poolRules = QueryServiceHelper.queryDataSet("ReceivableBillAuditService",
                    "cdm_intopoolrule", "id", new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).toArray(), null);
            boolean noPoolRule;
            try {
                noPoolRule = poolRules == null || poolRules.isEmpty();
            } finally {
                if (poolRules != null) {
                    poolRules.close();
                }
            }
            // Without any enabled into-pool rule, no bill is pooled.
            if (noPoolRule) {
                logger.info("poolrules is null");
                return;
            }
            Set<Long> willNotInPoolId = new HashSet<>(6);
            //与已审核付款单票据信息中票号、组织、金额一致的票据不进池
            if (EmptyUtil.isNoEmpty(companyIds)) {
                QFilter qFilterOrg = new QFilter("org", "in", companyIds);
                QFilter draftIdQFilter = new QFilter("cas_draftinfo.draftbillinfo.draftbillno", "in", draftIdSet);
                QFilter amountQFilter = new QFilter("cas_draftinfo.transamount", "in", amountSet);
                QFilter qFilterBillStatus = new QFilter("billstatus", "=", "J");
                // Audited payment bills whose draft entries match the collected numbers, orgs and
                // amounts. Each returned row is one draft entry of a payment bill.
                DynamicObjectCollection casPayBills = QueryServiceHelper.query("cas_paybill",
                        "billno,cas_draftinfo.draftbillinfo,cas_draftinfo.draftbillinfo.draftbillno,cas_draftinfo.transamount,cas_draftinfo.draftbillinfo.rptype,id,org",
                        new QFilter[]{qFilterOrg, qFilterBillStatus, draftIdQFilter, amountQFilter});
                if (EmptyUtil.isNoEmpty(casPayBills)) {
                    //Map<票据号码, Map<组织ID, 交易金额集合>>
                    Map<String, Map<Long, Set<BigDecimal>>> billnoAndOrgIdAndAmountMap = new HashMap<>(16);
                    // Builds draft number to org to amounts. For example, a row for draft "D1",
                    // org 10 and amount 500 yields {"D1":{10:{500}}}, and later rows for the same
                    // number and org add to that amount set.
                    for (DynamicObject casPayBill : casPayBills) {
                        String draftBillno = casPayBill.getString("cas_draftinfo.draftbillinfo.draftbillno");
                        BigDecimal transamount = casPayBill.getBigDecimal("cas_draftinfo.transamount");
                        long orgId = casPayBill.getLong("org");
                        Map<Long, Set<BigDecimal>> longSetMap = billnoAndOrgIdAndAmountMap.get(draftBillno);
                        if (EmptyUtil.isNoEmpty(longSetMap) && longSetMap.size() > 0) {
                            Set<BigDecimal> bigDecimals = longSetMap.get(orgId);
                            if (EmptyUtil.isNoEmpty(bigDecimals)) {
                                bigDecimals.add(transamount);
                            } else {
                                Set<BigDecimal> bigDecimalsNew = new HashSet<>(1);
                                bigDecimalsNew.add(transamount);
                                longSetMap.put(orgId, bigDecimalsNew);
                            }
                        } else {
                            Map<Long, Set<BigDecimal>> longSetMapNew = new HashMap<>(1);
                            Set<BigDecimal> bigDecimalsNew = new HashSet<>(1);
                            bigDecimalsNew.add(transamount);
                            longSetMapNew.put(orgId, bigDecimalsNew);
                            billnoAndOrgIdAndAmountMap.put(draftBillno, longSetMapNew);
                        }
                    }
                    // A bill is excluded only when its draft number, company id and available
                    // amount all match one payment entry. A bill "D1", company 10, available 500
                    // is excluded under the example above, while a bill with company 11 is not.
                    for (DynamicObject data : dataEntities) {
                        String billNo = data.getString("draftbillno");
                        long companyId = data.getDynamicObject("company").getLong("id");
                        BigDecimal availableamount = data.getBigDecimal("availableamount");
                        Map<Long, Set<BigDecimal>> longSetMap = billnoAndOrgIdAndAmountMap.get(billNo);
                        if (EmptyUtil.isNoEmpty(longSetMap) && longSetMap.size() > 0) {
                            Set<BigDecimal> bigDecimals = longSetMap.get(companyId);
                            if (EmptyUtil.isNoEmpty(bigDecimals)) {
                                if (bigDecimals.contains(availableamount)) {
                                    willNotInPoolId.add(data.getLong("id"));
                                }
                            }
                        }
                    }
                }
            }
            // Bills not excluded, including every bill that is not medium "2", go to the pool.
            List<DynamicObject> needInPoolList = Arrays.stream(dataEntities).filter(x -> !willNotInPoolId.contains(x.getLong("id")))
                    .collect(Collectors.toList());
            //进池
            if (EmptyUtil.isNoEmpty(needInPoolList)) {
                logger.info("intopool start needInPoolList.size = {},billNos = {}", needInPoolList.size(), Arrays.toString(needInPoolList.stream().map(bill -> bill.getString("draftbillno")).toArray()));
                // Runs the into-pool operation on all remaining bills in one call; an exception
                // from it is caught below and only logged.
                TmcOperateServiceHelper.execOperate("intopool", "cdm_receivablebill",
                        needInPoolList.toArray(new DynamicObject[0]), OperateOption.create());
                logger.info("intopool end,to save bills");
            } else {
                logger.info("not to intopool");
            }

            logger.info("start  to GenEleBIlls");

        } catch (Exception e) {
            // Pooling errors are swallowed after logging, so a bill can stay audited without
            // having entered the pool.
            logger.error("intopool has exception:", e);
        }
    }
}
