/*
 * Checks a batch of trade bills before they are confirmed as complete, confirmed as failed (option
 * variable isdrawfail equal to "y") or sent back after a failed discount (option variable
 * discountfailback true). Validation first rejects the whole batch if any draft bill appears on
 * two entries, then loads the current transaction status of every referenced draft bill and tries
 * to lock the trade bills through TradeBillHelper.lockByBillId. Each bill is then checked against
 * the rules of the requested mode, and errors are recorded per bill instead of thrown. Ids of the
 * locks that were taken are always copied into the caller's list so it can act on them afterwards.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillDrawBillValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(TradeBillDrawBillValidator.class);
    public static final String BILLTYPE = "draw";
    /**
     * Replaced by the constructor argument, so ids added in validate land in the caller's own list
     * and are visible to it after validation.
     */
    private List<String> successLockDraftIdList = new ArrayList<>(8);

    public TradeBillDrawBillValidator(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }

    /**
     * Adds the trade bill fields the checks below read; entry fields such as transtatus and
     * billlogid are reached through entrys.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("entrys");
        selector.add("isrejectrefund");
        selector.add("billstatus");
        selector.add("deposit");
        selector.add("depositdeduct");
        selector.add("deposit");
        selector.add("depositamount");
        selector.add("deductamount");
        selector.add("tradetype");
        selector.add("amount");
        selector.add("billno");
        selector.add("isrepay");
        selector.add("drafttype");
        selector.add("isequalsplit");
        selector.add("isdrawfail");
        selector.add("isfaildiscount");
        return selector;
    }

    /**
     * Runs in two passes over the same entities: the first builds the draft-id set and throws on a
     * duplicate, the second, after locking, records per-bill errors. The locks and the finally
     * block depend on this order.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Start empty so the finally block has a set to test even if an exception is thrown before
        // locking.
        Set<String> succLockSet = new HashSet<>(8);
        Set<String> notNeedDealTradeBIllSet = new HashSet<>(8);
        Map<String, String> variables = this.getOption().getVariables();
        String isdrawfail = variables.get("isdrawfail");
        // A missing discountfailback variable counts as false, and isdrawfail must be exactly
        // lowercase "y", so any other value means confirm complete.
        boolean isdiscountfailback = Boolean.parseBoolean(variables.getOrDefault("discountfailback", "false"));
        boolean isDrawFail = "y".equals(isdrawfail);

        try {
            Set<Long> draftAllBillIdSet = new HashSet<>(8);
            List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
            int entityCount = dataEntities.length;

            for(int entityIndex = 0; entityIndex < entityCount; ++entityIndex) {
                ExtendedDataEntity dataEntity = dataEntities[entityIndex];
                DynamicObject data = dataEntity.getDataEntity();
                tradeBillDyList.add(data);
                String billno = data.getString("billno");
                logger.info("TradeBillDrawBillValidator validate billno is" + billno);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                Iterator<DynamicObject> entryIterator = entrys.iterator();

                // a draft bill may appear only once across all trade bills of the batch
                while(entryIterator.hasNext()) {
                    DynamicObject entry = entryIterator.next();
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    String draftBillno = draftbill.getString("billno");
                    // Throwing here aborts the whole batch before any lock is taken. For example,
                    // bills A and B both holding draft 1001 fail at B's entry.
                    if (draftAllBillIdSet.contains(draftBillId)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s同一批次的业务处理单确认完成时不能包含同一张票据%2$s。", "TradeBillDrawBillValidator_4", "tmc-cdm-business", new Object[0]), billno, draftBillno));
                    }

                    draftAllBillIdSet.add(draftBillId);
                }
            }

            Map<Long, DynamicObject> draftIdToReceivableBillMap = new HashMap<>(8);
            // One query loads the stored transaction status of every draft bill in the batch, so
            // the electronic-status check in the second pass reads current values.
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load("cdm_draftbillf7", "id,draftbilltranstatus", new QFilter[]{new QFilter("id", "in", draftAllBillIdSet)});
            int draftBillCount = draftBillArr.length;

            for(int draftBillIndex = 0; draftBillIndex < draftBillCount; ++draftBillIndex) {
                DynamicObject draftBill = draftBillArr[draftBillIndex];
                draftIdToReceivableBillMap.put(draftBill.getLong("id"), draftBill);
            }

            // Locks are taken with the "draw" type. succLockSet holds the bills locked now, and
            // notNeedDealTradeBIllSet holds bills already being handled elsewhere, which get an
            // error below.
            Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]), "draw");
            succLockSet = resultMap.get("succLockSet");
            notNeedDealTradeBIllSet = resultMap.get("notNeedDealTradeBIllSet");
            // Shared across bills but cleared after each one that used it, so a skip mark never
            // carries over to the next bill.
            Set<String> needSkpiSet = new HashSet<>(8);

            for(int entityIndex = 0; entityIndex < entityCount; ++entityIndex) {
                ExtendedDataEntity dataEntity = dataEntities[entityIndex];
                DynamicObject data = dataEntity.getDataEntity();
                String billno = data.getString("billno");
                boolean isfailDiscount = data.getBoolean("isfaildiscount");
                String draftTradeBillId = data.getString("id");
                if (notNeedDealTradeBIllSet.contains(draftTradeBillId)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试", "TradeBillDrawBillValidator_5", "tmc-cdm-business", new Object[0]));
                } else {
                    DynamicObject drafttype = data.getDynamicObject("drafttype");
                    logger.info("TradeBillDrawBillValidator validate billno is" + billno);
                    DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                    Set<Long> failLogIdSet = new HashSet<>(16);
                    Iterator<DynamicObject> entryIterator = entrys.iterator();

                    while(entryIterator.hasNext()) {
                        DynamicObject entry = entryIterator.next();
                        DynamicObject draftbill = entry.getDynamicObject("draftbill");
                        String transtatus = entry.getString("transtatus");
                        // Failing entries are collected for the discount-failback check, which
                        // needs their log ids and their count compared to the entry total.
                        if (DraftTranStatusEnum.FAILING.getValue().equals(transtatus)) {
                            long logId = entry.getLong("billlogid");
                            failLogIdSet.add(logId);
                        }

                        long draftBillId = draftbill.getLong("id");
                        String billmedium = drafttype.getString("billmedium");
                        // Only for a draft type whose billmedium is "2" does the stored draft
                        // status decide whether the bill is still being processed. Every such
                        // entry is checked, so one error can be added per entry.
                        if ("2".equals(billmedium)) {
                            DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
                            String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
                            String draftBillno = draftbill.getString("billno");
                            boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
                            if (isHandling) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("业务处理单对应的票据%s状态为电票处理中，不能提交确认完成。", "TradeBillDrawBillValidator_0_1_4", "tmc-cdm-business", new Object[0]), draftBillno));
                                needSkpiSet.add(draftTradeBillId);
                            }
                        }
                    }

                    // A bill with a draft still being processed gets no further checks, so its
                    // only error is the processing one.
                    if (EmptyUtil.isNoEmpty(needSkpiSet)) {
                        needSkpiSet.clear();
                    } else {
                        String draftBillTranStatus = data.getString("draftbilltranstatus");
                        String billStatus = data.getString("billstatus");
                        // The audit-status rule applies in every mode. Unlike the later
                        // discount-failback checks, it does not stop the remaining checks.
                        if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                            if (isDrawFail) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为已审核才可以确认失败。", "TradeBillDrawBillValidator_7_1", "tmc-cdm-business", new Object[0]));
                            } else {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已审核才可确认完成。", "TradeBillDrawBillValidator_6", "tmc-cdm-business", new Object[0]));
                            }
                        }

                        // A bill already sent back after a failed discount is rejected in every
                        // mode, with a message that names the attempted operation.
                        if (isfailDiscount) {
                            if (isdiscountfailback) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("已经进行贴现失败打回的单据不能再进行贴现失败打回操作。", "TradeBillDrawBillValidator_6_24", "tmc-cdm-business", new Object[0]));
                            } else if (isDrawFail) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("已经进行贴现失败打回的单据不能进行确认失败。", "TradeBillDrawBillValidator_6_22", "tmc-cdm-business", new Object[0]));
                            } else {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("已经进行贴现失败打回的单据不能进行确认完成。", "TradeBillDrawBillValidator_6_23", "tmc-cdm-business", new Object[0]));
                            }
                        } else {
                            boolean submitEle = data.getBoolean("electag");
                            // A confirm-fail request on a bill submitted electronically stops
                            // here, so none of the confirm-fail checks below run for it.
                            if (isDrawFail && submitEle) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("提交电票的单据不能进行“确认失败”。", "TradeBillDrawBillValidator_6_23_1", "tmc-cdm-business", new Object[0]));
                            } else {
                                boolean isHasDrawfail;
                                if (isdiscountfailback) {
                                    // Discount failback needs an electronic bill where some but
                                    // not all entries failed. With 3 entries, 1 or 2 failing
                                    // passes, while 0 or 3 failing is rejected. The continue skips
                                    // every later check for this bill.
                                    if (!submitEle || failLogIdSet.size() <= 0 || failLogIdSet.size() >= entrys.size()) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("只有提交电票后部分分录失败的业务单据才能进行贴现失败打回操作。", "TradeBillDrawBillValidator_6_25", "tmc-cdm-business", new Object[0]));
                                        continue;
                                    }

                                    // Any failing entry whose draft bill log has issplit set to
                                    // "1" blocks the failback.
                                    DynamicObjectCollection draftBillLogColl = QueryServiceHelper.query("cdm_draftbill_log", "id,issplit,draftbillnumber", new QFilter[]{new QFilter("id", "in", failLogIdSet), new QFilter("issplit", "=", "1")});
                                    if (EmptyUtil.isNoEmpty(draftBillLogColl)) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单失败状态的分录对应的票据已经拆分，不能进行贴现失败打回操作。", "TradeBillDrawBillValidator_6_26", "tmc-cdm-business", new Object[0]));
                                        continue;
                                    }
                                }

                                // Confirm-fail checks are independent and each one adds its own
                                // error, so one bill can collect several messages.
                                if (isDrawFail) {
                                    Object draftTranstatus = data.getString("draftbilltranstatus");
                                    isHasDrawfail = data.getBoolean("isdrawfail");
                                    boolean isrepaygen = data.getBoolean("isrepaygen");
                                    if (isrepaygen) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("失败重付生成的业务单据不支持“确认失败”。", "TradeBillDrawBillValidator_8_5", "tmc-cdm-business", new Object[0]));
                                    }

                                    String tradeType = data.getString("tradetype");
                                    String source = data.getString("source");
                                    long sourceBillId = data.getLong("sourcebillid");
                                    // Confirm-fail is allowed only when the bill-level draft
                                    // transaction status is empty.
                                    if (EmptyUtil.isNoEmpty(draftTranstatus)) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("票据交易状态为空才允许确认失败。", "TradeBillDrawBillValidator_8_1", "tmc-cdm-business", new Object[0]));
                                    }

                                    if (isHasDrawfail) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单已经确认失败，不能重复确认失败。", "TradeBillDrawBillValidator_8_2", "tmc-cdm-business", new Object[0]));
                                    }

                                    // Only endorse, pledge and discount trade types may be
                                    // confirmed as failed. Every other type, payoff included, is
                                    // rejected.
                                    if (!"endorse".equals(tradeType) && !"pledge".equals(tradeType) && !"discount".equals(tradeType)) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("只有背书，贴现，质押业务支持确认失败。", "TradeBillDrawBillValidator_8_3", "tmc-cdm-business", new Object[0]));
                                    }

                                    // Applies only when the source is "cdm-draftallocate", matched
                                    // without regard to case, and EmptyUtil reports the source
                                    // bill id as non-empty.
                                    if ("cdm-draftallocate".equalsIgnoreCase(source) && EmptyUtil.isNoEmpty(Long.valueOf(sourceBillId))) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("调度生成的背书业务处理单，不能确认失败。", "TradeBillDrawBillValidator_8_4_3", "tmc-cdm-business", new Object[0]));
                                    }
                                } else {
                                    isHasDrawfail = data.getBoolean("isdrawfail");
                                    if (isHasDrawfail) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单已经确认失败，不能确认完成。", "TradeBillDrawBillValidator_8_4_1", "tmc-cdm-business", new Object[0]));
                                    }
                                }

                                // Confirm complete, which also covers discount failback once it
                                // passes the checks above. It adds the payoff amount check and a
                                // status check chosen by electag.
                                if (!isDrawFail) {
                                    if ("payoff".equalsIgnoreCase(data.getString("tradetype"))) {
                                        boolean depositdeduct = data.getBoolean("depositdeduct");
                                        boolean deposit = data.getBoolean("deposit");
                                        BigDecimal totalAmount = BigDecimal.ZERO;
                                        if (depositdeduct) {
                                            BigDecimal deductamount = data.getBigDecimal("deductamount");
                                            totalAmount = totalAmount.add(deductamount);
                                        }

                                        if (deposit) {
                                            BigDecimal depositamount = data.getBigDecimal("depositamount");
                                            totalAmount = totalAmount.add(depositamount);
                                        }

                                        BigDecimal amount = data.getBigDecimal("amount");
                                        // The error fires only when the deposits are larger than
                                        // the amount. For example, deductamount 30 plus
                                        // depositamount 80 makes 110, which is more than an amount
                                        // of 100, so an error is added. Equal sums pass, and an
                                        // unchecked flag adds nothing to the sum.
                                        if (totalAmount.compareTo(amount) > 0) {
                                            this.addErrorMessage(dataEntity, ResManager.loadKDString("解付业务的合计金额不能小于划扣保证金金额与抵扣保证金金额之和", "TradeBillDrawBillValidator_0_1", "tmc-cdm-business", new Object[0]));
                                        }
                                    }

                                    // A non-electronic bill is judged by its bill-level status,
                                    // which must be empty or FAILING. An electronic bill is judged
                                    // entry by entry instead.
                                    if (!data.getBoolean("electag")) {
                                        if (!StringUtils.isEmpty(draftBillTranStatus) && !DraftTranStatusEnum.FAILING.getValue().equals(draftBillTranStatus)) {
                                            this.addErrorMessage(dataEntity, ResManager.loadKDString("票据交易状态为空或交易失败才允许确认完成", "TradeBillDrawBillValidator_0", "tmc-cdm-business", new Object[0]));
                                        }
                                    } else {
                                        DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                                        Iterator<DynamicObject> entryListIterator = entryList.iterator();

                                        while(entryListIterator.hasNext()) {
                                            DynamicObject entry = entryListIterator.next();
                                            String tranStatus = entry.getString("transtatus");
                                            // An entry with an empty, PENDING or HANDLEING status
                                            // blocks completion. The break keeps it to a single
                                            // error per bill however many entries match.
                                            if (EmptyUtil.isEmpty(tranStatus) || DraftTranStatusEnum.PENDING.getValue().equals(tranStatus) || DraftTranStatusEnum.HANDLEING.getValue().equals(tranStatus)) {
                                                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在处理中的分录, 不允许确认完成", "TradeBillDrawBillValidator_1", "tmc-cdm-business", new Object[0]));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and rethrown unchanged, so the caller still sees the original
            // exception, and the finally block still records any locks.
            logger.error("TradeBillDrawBillValidator has error", e);
            throw e;
        } finally {
            // Runs on success and on failure alike, so locks taken by lockByBillId always reach
            // the caller's list.
            if (EmptyUtil.isNoEmpty(succLockSet)) {
                logger.info("will add succLockSet");
                this.successLockDraftIdList.addAll(succLockSet);
            }

        }

    }
}
