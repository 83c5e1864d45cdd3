/*
 * Turns payment drafts and draft trade documents into electronic draft records of
 * cdm_electronicbill and passes their ids to the bank service from EBServiceFacadeFactory. Each
 * public entry point first takes a batch mutex on the source ids and splits them into locked and
 * refused ids. It then builds or updates electronic drafts only for the locked ids, saves them,
 * and releases the locks in a finally block. payBillToElePayBill relies on transferElcBill, which
 * prefetches lookup maps in a few batched queries before its per-row loop.
 * draftTradeBillToEleRecBill maps the trade type through transferOpEnum, fills counterparty fields
 * per type, calls op to notify the bank, and marks the bills whose submission failed.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.business.ebservice.draftbill.IElcManager;
import kd.tmc.cdm.common.enums.AsstActTypeEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电票接口实现
 */
public class ElcManagerImpl implements IElcManager {
    /**
     * One static logger for the whole class; it records lock counts, filtered entry counts and
     * caught exceptions.
     */
    private static Log logger = LogFactory.getLog(ElcManagerImpl.class);


    /**
     * 电票发送请求
     *
     * @param dynamicObjects
     * @return
     */
    @Override
    public List<NoteResult> payBillToElePayBill(DynamicObject[] dynamicObjects) {

        // Holds one SUCCESS entry per saved electronic draft, plus one ERROR entry per source row
        // whose lock was refused.
        List<NoteResult> results = new ArrayList<>();
        // Lock keys are the source row ids in string form, so the lock results and the later
        // filtering both compare ids as strings.
        List<String> recEleBillIdStr = Arrays.stream(dynamicObjects).map(dynamicObject -> String.valueOf(dynamicObject.getLong("id"))).collect(Collectors.toList());

        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();

        // Requests locks for every id at once, on entity cdm_receivablebill with action
        // pay-submit; the returned map tells for each id whether its lock was obtained.
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequestWithLostTime(recEleBillIdStr,
                "cdm_receivablebill", "pay-submit");
        try {
            // Partitions the ids: locked ones go on to conversion, and refused ones become ERROR
            // results further down.
            for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            logger.info(String.format("加锁成功数：{%s}，加锁失败数：{%s}", requestIds.size(), requestFailIds.size()));

            // Keeps only the input rows whose id was locked, in input order; requestIds.contains
            // is a linear search, so the cost grows with locked ids times rows.
            List<DynamicObject> dynamicObjectsNew = Arrays.stream(dynamicObjects).filter(dynamicObject ->
                    requestIds.contains(String.valueOf(dynamicObject.getLong("id")))).collect(Collectors.toList());

            // For each row, conversion either reuses an existing electronic draft that is not
            // returned and not destroyed, or builds a new one.
            DynamicObject[] bills = this.transferElcBill(dynamicObjectsNew);
            // When nothing could be converted and no lock was refused, the method returns null
            // rather than the results list; the finally block still runs before the return.
            if ((bills == null || bills.length == 0) && requestFailIds.isEmpty()) {
                return null;
            }
            if (bills == null) {
                bills = new DynamicObject[0];
            }
            // Reused and newly built drafts are saved in one call, before the success results read
            // each draft's id.
            TmcDataServiceHelper.save(bills);
            for (DynamicObject e : bills) {
                NoteResult result = new NoteResult();
                result.setStatusCode(EBResultStatusCode.SUCCESS);
                // On success the billId is the electronic draft's id, whereas the refused-lock
                // entries below carry the source row id.
                result.setBillId(e.getLong("id"));
                results.add(result);
            }
            if (requestFailIds.size() > 0) {
                NoteResult result = null;
                // A single error-code helper builds the lock message for each refused id, and the
                // id is embedded in the text.
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (Long data : requestFailIds) {
                    result = new NoteResult();
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(String.valueOf(data)).getMessage());
                    result.setBillId(data);
                    results.add(result);
                }
            }
        } catch (Exception ex) {
            logger.error("ElcManagerImpl.payBillToElePayBill exception：", ex);
            throw ex;
        } finally {
            // Releases only the locks that were obtained; refused ids were never locked by this
            // call and are left alone.
            MutexServiceHelper.batchRelease(requestIds, "cdm_receivablebill",
                    "pay-submit");
        }
        return results;
    }

    /**
     * 资金付款发送电票请求
     *
     * @param ids 电票的id集合
     * @return
     */
    @Override
    public List<NoteResult> remitRegister(List<Long> ids) {
        // Hands the ids straight to op with the remit-register operation and isPay true, so the
        // bank's pay-bill entry point receives them.
        return this.op(ids, ElcDraftBillOpEnum.REMITREGISTER, true);
    }

    /**
     * Converts one draft trade document into electronic draft submissions and asks the bank to
     * process them. It maps tradetype to an operation, picks eligible entries, drops drafts whose
     * electronic draft is still in flight, and locks the rest. It then reloads their electronic
     * drafts, preferring ones not returned, fills the trade fields per type, saves, calls op and
     * marks bills the bank refused on submission. Locks are released in finally, and exceptions
     * are logged and rethrown.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<NoteResult> draftTradeBillToEleRecBill(DynamicObject draftTradeBill) {
        String bizType = draftTradeBill.getString("tradetype");
        ElcDraftBillOpEnum opEnum = this.transferOpEnum(bizType);
        // A trade type that transferOpEnum does not map yields a single ERROR result with code
        // EB002, before any lock is taken or any data is touched.
        if (ObjectUtils.isEmpty(opEnum)) {
            NoteResult noteResult = new NoteResult();
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrCode(new ErrorCode("EB002", "not suport"));
            noteResult.setErrMsg(ResManager.loadKDString("电票暂不支持当前业务操作。", "ElcManagerImpl_2", "tmc-cdm-business", new Object[0]));
            return Collections.singletonList(noteResult);
        }
        logger.info("ElcManagerImpl.draftTradeBillToEleRecBill tradeType= " + opEnum.getName() + "-" + opEnum.getValue()
                + " draftTradeBill billNo = " + draftTradeBill.getString("billno"));
        // Settlement way and clear type are read once; later they are written only for four trade
        // types, with defaults when they are empty.
        String settleWay = draftTradeBill.getString("settleway");
        String clearType = draftTradeBill.getString("cleartype");
        //获取业务处理单分录
        DynamicObjectCollection entryList = draftTradeBill.getDynamicObjectCollection("entrys");
        // Logs the entry count before any filtering, for comparison with the count after
        // filtering.
        logger.info("业务处理单分录数据的数量=" + entryList.size());
        //未交易成功、非拒付退款、非还票分录的票据id
        Object[] draftIdArr = entryList.stream().filter(o ->
                        !"success".equals(o.getString("transtatus")))
                .filter(e -> !e.getBoolean("entryisrejectrefund")
                        && !e.getBoolean("entryisrepay"))
                .map(o -> o.getDynamicObject("draftbill").getPkValue())
                .toArray();

        //获取分录对应的电票id和状态
        DynamicObject[] elcBillIdArr = TmcDataServiceHelper.load("cdm_electronicbill",
                "sourceid,ebstatus", new QFilter[]{new QFilter("sourceid", "in", draftIdArr)
                        .and(new QFilter("querydrafttype", "!=", EleDraftExistCatEnum.HISTORYHOLD.getValue()))});

        // Only draft ids that matched an electronic draft outside the HISTORYHOLD category get a
        // status here; ids without a match map to null and pass the status filter.
        if (elcBillIdArr.length > 0) {

            logger.info("业务处理单分录对应电票的数量=" + elcBillIdArr.length);

            // When two electronic drafts share a sourceid in this lookup, an in-flight status is
            // kept over any other status.
            Map<Object, String> draftIdAndEbStatusMap = Arrays.stream(elcBillIdArr)
                    .collect(Collectors.toMap(e -> e.get("sourceid"), e -> e.getString("ebstatus"),
                            (a, b) -> EbStatus.EB_PROCESSING.getName().equals(b) || EbStatus.BANK_PROCESSING.getName().equals(b) || "BANK_UNKNOWN".equals(b) ? b : a));
            //过滤掉电票在处理中的draftId
            draftIdArr = Arrays.stream(draftIdArr).filter(draftId -> {
                // Drafts whose electronic draft is in EB_PROCESSING, BANK_PROCESSING or
                // BANK_UNKNOWN are dropped, so a bill already at the bank is not submitted again.
                // For example, statuses {A: EB_PROCESSING, B: no match} keep only B.
                String ebStatus = draftIdAndEbStatusMap.get(draftId);
                return !EbStatus.EB_PROCESSING.getName().equals(ebStatus)
                        && !EbStatus.BANK_PROCESSING.getName().equals(ebStatus)
                        && !"BANK_UNKNOWN".equals(ebStatus);
            }).toArray();
        }
        // Logs the count left after both filters, which is the number of drafts that go on to
        // locking.
        logger.info("业务处理单分录过滤掉交易成功、电票在处理中数据的数量=" + (draftIdArr.length));

        // Loads full draft records for the remaining ids through the cdm_draftbillf7 type; they
        // later supply billno, issplit, amount, eledraftstatus and acceptor fields.
        DynamicObject[] draftBillArr = TmcDataServiceHelper.load(draftIdArr, EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        //票据id和拆分金额的映射
        Map<Long, String> draftIdToSplitAmountMap = entryList.stream()
                .collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"),
                        o -> o.getString("billamt"), (a, b) -> a));
        //票据的映射
        Map<Long, DynamicObject> draftIdToDraftMap = Arrays.stream(draftBillArr).collect(Collectors.toMap(o -> Long.valueOf(o.getPkValue().toString()), o -> o, (a, b) -> a));
        // Lock keys are the remaining draft ids as strings, not electronic draft ids.
        List<String> sourceIds = Arrays.stream(draftIdArr).map(Object::toString).collect(Collectors.toList());
        // Stays empty unless the trade type is discount; an empty map makes every later lookup
        // return null, so the header's interest and discount amount are used.
        Map<Long, DynamicObject> draftIdToDiscountMap = new HashMap<>(entryList.size());
        if ("discount".equals(bizType)) {
            DynamicObjectCollection discountList = draftTradeBill.getDynamicObjectCollection("discountentry");
            // Discount lines are keyed by selected draft id; if two lines name the same draft, the
            // first line wins.
            draftIdToDiscountMap = discountList.stream().collect(Collectors.toMap(o -> o.getDynamicObject("dis_selectbillid").getLong("id"), Function.identity(), (a, b) -> a));
        }
        List<NoteResult> results = new ArrayList<>(10);
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        // Locks entity cdm_electronicbill with action rec-submit, keyed by draft ids, so a second
        // submission of the same draft is refused while this one runs.
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequestWithLostTime(sourceIds, "cdm_electronicbill",
                "rec-submit");
        try {
            for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            // Every refused lock becomes an ERROR result naming the draft id, and processing goes
            // on for the rest.
            if (requestFailIds.size() > 0) {
                for (Long data : requestFailIds) {
                    NoteResult result = new NoteResult();
                    TmcErrorCode tmcErrorCode = new TmcErrorCode();
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(String.valueOf(data)).getMessage());
                    result.setBillId(data);
                    results.add(result);
                }
            }
            // With no lock obtained, only the refusal errors are returned; the finally block then
            // releases an empty list.
            if (requestIds.size() == 0) {
                return results;
            }
            //重新获取加锁成功票据对应的电票
            QFilter sourceIdFilter = new QFilter("sourceid", "in",
                    requestIds.stream().map(Long::valueOf).collect(Collectors.toList()));
            // Second lookup by locked draft ids only; unlike the first lookup it has no
            // HISTORYHOLD condition, and it selects just sourceid before the full load below.
            elcBillIdArr = TmcDataServiceHelper.load("cdm_electronicbill", "sourceid", new QFilter[]{sourceIdFilter});
            logger.info("业务处理单分录对应电票的数量=" + elcBillIdArr.length);

            // 按源单ID分组，优先取未打回的电票
            Map<Long, DynamicObject> draftIdToEleDraftMap = new HashMap<>();

            if (elcBillIdArr.length > 0) {
                Object[] eleIdArr = Arrays.stream(elcBillIdArr).map(DataEntityBase::getPkValue).toArray();
                // Reloads by primary key to get complete objects that can be modified and saved.
                elcBillIdArr = TmcDataServiceHelper.load(eleIdArr, EntityMetadataCache.getDataEntityType("cdm_electronicbill"));

                // The merge keeps one draft per sourceid: a returned earlier draft (backflag true)
                // is replaced by the later one, otherwise the earlier one stays. For example,
                // [returned X, live Y] gives Y, [live Y, returned X] gives Y, and several returned
                // drafts give the last.
                draftIdToEleDraftMap = Arrays.stream(elcBillIdArr).collect(
                        Collectors.toMap(
                                o -> o.getLong("sourceid"),
                                o -> o,
                                (a, b) -> a.getBoolean("backflag") ? b : a
                        ));
                logger.info("业务处理单分录对应电票去除已打回的数量=" + draftIdToEleDraftMap.size());
            }
            //找出没有对应电票的票据id
            Set<Long> nonEleDraftIdSet = new HashSet<>(draftIdToDraftMap.keySet());
            // Every loaded draft without an electronic draft in the locked set gets a not-found
            // error. draftIdToDraftMap was built before locking, so drafts whose lock was refused
            // are taken out here, as they already carry a lock error.
            nonEleDraftIdSet.removeAll(draftIdToEleDraftMap.keySet());
            nonEleDraftIdSet.removeAll(requestFailIds);

            for (Long draftId : nonEleDraftIdSet) {
                DynamicObject draftBill = draftIdToDraftMap.get(draftId);
                String draftNumber = draftBill.getString("billno");

                NoteResult result = new NoteResult();
                result.setStatusCode(EBResultStatusCode.ERROR);
                // The message embeds the draft's billno, so the user can pick the draft again.
                result.setErrMsg(String.format(ResManager.loadKDString("所选票据[%s]不存在电票，请重新选票", "ElcManagerImpl_4", "tmc-cdm-business", new Object[0]), draftNumber));
                result.setBillId(draftId);
                results.add(result);
            }

            // Collects the drafts to save and send to the bank; for returned drafts the list holds
            // the clone, not the loaded object.
            List<DynamicObject> needSaveBillList = new ArrayList<>(10);
            for (DynamicObject eleDraftBill : draftIdToEleDraftMap.values()) {
                long sourceId = eleDraftBill.getLong("sourceid");
                DynamicObject draftBill = draftIdToDraftMap.get(sourceId);
                // A split draft keeps the draft's amount and takes locamt from the entry's billamt
                // string; for example, a draft of 1000 with billamt 400 gives amount 1000 and
                // locamt 400. An unsplit draft sets only locamt, to the draft amount.
                boolean isSplit = draftBill.getBoolean("issplit");

                //分包标识、金额
                if (isSplit) {
                    eleDraftBill.set("grdbag", Boolean.TRUE);
                    eleDraftBill.set("amount", draftBill.getBigDecimal("amount"));
                    eleDraftBill.set("locamt", draftIdToSplitAmountMap.get(sourceId));
                } else {
                    eleDraftBill.set("grdbag", Boolean.FALSE);
                    eleDraftBill.set("locamt", draftBill.getBigDecimal("amount"));
                }

                //如果电票已打回，则重新生成电票
                boolean isBack = eleDraftBill.getBoolean("backflag");
                // A returned draft is cloned, the clone's return flag is cleared, and the clone
                // takes the draft's eledraftstatus as ticket status. All later fields go onto the
                // clone, while the original keeps its return flag and is written by the first save
                // below.
                if (isBack) {
                    eleDraftBill = TmcDataServiceHelper.clone(eleDraftBill);
                    eleDraftBill.set("backflag", "0");
                    eleDraftBill.set("ticketstatus", draftBill.getString("eledraftstatus"));
                }

                // The business date always follows the trade document, whichever branch runs
                // below.
                eleDraftBill.set("bizdate", draftTradeBill.get("bizdate"));

                // The endorsee name falls back from free text to the beendorsor record's name,
                // then to an empty string, so it is never null after this block.
                String beendorsortext = draftTradeBill.getString("beendorsortext");
                if (beendorsortext == null || beendorsortext.length() < 1) {
                    DynamicObject beendorsor = draftTradeBill.getDynamicObject("beendorsor");
                    if (beendorsor != null && beendorsor.getString("name") != null) {
                        beendorsortext = beendorsor.getString("name");
                    } else {
                        beendorsortext = "";
                    }
                }
                // Three branches fill the counterparty fields: discount and collect use the
                // receiving institution, the other types except pledge use the endorsee, and
                // pledge uses the pledgee fields.
                if ("discount".equals(bizType) || "collect".equals(bizType)) {
                    eleDraftBill.set("promiseracc", draftTradeBill.get("bankaccount"));
                    boolean isOnlineCal = draftTradeBill.getBoolean("isonlinecalc");
                    // otherinfo gets SM00 when online calculation is on and SM01 otherwise.
                    eleDraftBill.set("otherinfo", isOnlineCal ? "SM00" : "SM01");
                    if ("discount".equals(bizType)) {
                        DynamicObject reBody = draftTradeBill.getDynamicObject("recbody");
                        // Reads the category number and branch other_code only when recbody, its
                        // bank category and its branch are all present.
                        if (!ObjectUtils.isEmpty(reBody) && !ObjectUtils.isEmpty(reBody.getDynamicObject("bank_cate")) && !ObjectUtils.isEmpty(reBody.getDynamicObject("bebank"))) {
                            String number = reBody.getDynamicObject("bank_cate").getString("number");
                            Long beBankId = reBody.getDynamicObject("bebank").getLong("id");
                            DynamicObject beBankColl = QueryServiceHelper.queryOne("bd_bebank",
                                    "other_code", new QFilter[]{new QFilter("id", "=", beBankId)});
                            String otherCode = beBankColl.getString("other_code");

                            if ("BC-0030".equals(number) && StringUtil.isEmpty(otherCode)) {
                                eleDraftBill.set("oppcity", otherCode);
                            }
                        }

                        // For discount, the header's bank account leads to its bank in
                        // bd_finorginfo, then to a category in bd_bankcgsetting and a branch in
                        // bd_bebank. Each step is a single-row query, repeated for every
                        // electronic draft.
                        DynamicObject bankAccount = draftTradeBill.getDynamicObject("bankaccount");
                        if (!ObjectUtils.isEmpty(bankAccount)) {
                            Long bankId = bankAccount.getDynamicObject("bank").getLong("id");
                            DynamicObject bank = QueryServiceHelper.queryOne("bd_finorginfo", "id,bebank,bank_cate", new QFilter[]{new QFilter("id", "=", bankId)});
                            if (!ObjectUtils.isEmpty(bank.getLong("bank_cate")) && !ObjectUtils.isEmpty(bank.getLong("bebank"))) {
                                DynamicObject bankCat = QueryServiceHelper.queryOne("bd_bankcgsetting", "id,number",
                                        new QFilter[]{new QFilter("id", "=", bank.getLong("bank_cate"))});
                                String number = bankCat.getString("number");
                                Long beBankId = bank.getLong("bebank");
                                DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank", "other_code",
                                        new QFilter[]{new QFilter("id", "=", beBankId)});
                                String otherCode = beBank.getString("other_code");

                                if ("BC-0030".equals(number) && !StringUtil.isEmpty(otherCode)) {
                                    eleDraftBill.set("promiseorgno", otherCode);
                                }
                            }
                        }

                        // The counterparty trade name prefers the recbody record's name and falls
                        // back to the recbodyname text.
                        eleDraftBill.set("tradeoppname", draftTradeBill.getDynamicObject("recbody") != null ? draftTradeBill.getDynamicObject("recbody").getString("name") : draftTradeBill.getString("recbodyname"));

                        boolean isPayByAgree = draftTradeBill.getBoolean("ispaybyagree");
                        // With agreed interest, a rate of exactly 100 sets discountpaytype 2, any
                        // other rate sets 3, and the rate is stored; without agreement the type is
                        // 1 and the rate is empty. compareTo is used, so 100 and 100.00 both count
                        // as 100.
                        if (isPayByAgree) {
                            //协议付息比例
                            BigDecimal agreeRate = draftTradeBill.getBigDecimal("agreerate");
                            if (agreeRate.compareTo(new BigDecimal("100")) == 0) {
                                eleDraftBill.set("discountpaytype", "2");
                            } else {
                                eleDraftBill.set("discountpaytype", "3");
                            }
                            eleDraftBill.set("increaserate", agreeRate);
                        } else {
                            eleDraftBill.set("increaserate", "");
                            eleDraftBill.set("discountpaytype", "1");
                        }

                        // A per-draft discount line overrides the header: its interest and actual
                        // discount amount are rounded half-up to two places (12.345 becomes
                        // 12.35), and its invoice fields are copied. Without a line, the header
                        // totals are rounded the same way.
                        DynamicObject discount = draftIdToDiscountMap.get(sourceId);
                        if (!ObjectUtils.isEmpty(discount)) {
                            BigDecimal roughlyInterest = discount.getBigDecimal("dis_interest");
                            eleDraftBill.set("interest", roughlyInterest.setScale(2, RoundingMode.HALF_UP));

                            BigDecimal discountAmt = discount.getBigDecimal("dis_discamt");
                            eleDraftBill.set("actdiscountamount", discountAmt.setScale(2, RoundingMode.HALF_UP));

                            eleDraftBill.set("invctype", discount.getString("invctype"));
                            eleDraftBill.set("invcno", discount.getString("invcno"));
                            eleDraftBill.set("invccode", discount.getString("invccode"));
                            eleDraftBill.set("invcchkno", discount.getString("invcchkno"));
                            eleDraftBill.set("invcamt", discount.getBigDecimal("invcamt"));
                            eleDraftBill.set("invcdate", discount.getDate("invcdate"));
                        } else {
                            //计息利息
                            BigDecimal roughlyInterest = draftTradeBill.getBigDecimal("discount_interest");
                            eleDraftBill.set("interest", roughlyInterest.setScale(2, RoundingMode.HALF_UP));

                            //贴现金额
                            BigDecimal discountAmt = draftTradeBill.getBigDecimal("discamt");
                            eleDraftBill.set("actdiscountamount", discountAmt.setScale(2, RoundingMode.HALF_UP));
                        }
                    } else {
                        // Collect uses the draft's acceptor name as the counterparty trade name.
                        eleDraftBill.set("tradeoppname", draftBill.getString("acceptername"));
                    }
                    // Loads the receiving institution by recbody's primary key, for both discount
                    // and collect; its name and union number fill the counterparty bank fields.
                    DynamicObject[] recBodys = draftTradeBill.getDynamicObject("recbody") == null ? null : BusinessDataServiceHelper.load(new Object[]{draftTradeBill.getDynamicObject("recbody").getPkValue()},
                            EntityMetadataCache.getDataEntityType("bd_finorginfo"));
                    // Only the first loaded record is used; a null array leaves recBody null, and
                    // the fields below become empty strings.
                    DynamicObject recBody = recBodys == null ? null : recBodys[0];
                    eleDraftBill.set("oppaccname", recBody == null ? "" : recBody.getString("name"));
                    eleDraftBill.set("oppaccno", 0);
                    eleDraftBill.set("oppcnapscode", recBody == null ? "" : recBody.getString("union_number"));
                    eleDraftBill.set("oppbankname", recBody == null ? "" : recBody.getString("name"));
                    String province = null;
                    String city = null;
                    // Province and city come from the institution's branch record, when there is
                    // one, and otherwise stay null.
                    if (recBody != null && EmptyUtil.isNoEmpty(recBody.getDynamicObject("bebank"))) {
                        DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank", "id, provincetxt, citytxt",
                                new QFilter[]{new QFilter("id", "=", recBody.getDynamicObject("bebank").getLong("id"))});
                        if (EmptyUtil.isNoEmpty(beBank)) {
                            province = beBank.getString("provincetxt");
                            city = beBank.getString("citytxt");
                        }
                    }
                    // Country is the name of the institution's country, or empty when either is
                    // missing.
                    eleDraftBill.set("oppcountry", recBody == null || EmptyUtil.isEmpty(recBody.getDynamicObject("country")) ? "" : recBody.getDynamicObject("country").getString("name"));
                    eleDraftBill.set("oppprovince", province);
                    eleDraftBill.set("oppcity", city);
                    // Automatic acceptance follows the same isonlinecalc flag that chose otherinfo
                    // above.
                    eleDraftBill.set("autoaccept", draftTradeBill.getBoolean("isonlinecalc"));

                    // For collect, the account name, account number and bank number set above are
                    // overwritten with the draft's acceptor values.
                    if ("collect".equals(bizType)) {
                        eleDraftBill.set("oppaccname", draftBill.getString("acceptername"));
                        eleDraftBill.set("oppaccno", draftBill.getString("accepteraccount"));
                        eleDraftBill.set("oppcnapscode", draftBill.getString("accepterbankno"));
                    }
                } else if (!"pledge".equals(bizType)) {
                    // The endorsee name fills both the counterparty account name and indorsename;
                    // the account number and bank number come from the header's bankacct and
                    // bankcode.
                    eleDraftBill.set("oppaccname", beendorsortext);
                    String payeeTypeText = draftTradeBill.getString("payeetypetext");
                    // For endorse, when the payee type is supplier, customer or organization, the
                    // account name is taken from the header's oppaccname field instead of the
                    // endorsee text.
                    if ("endorse".equals(bizType) && ("bd_supplier".equals(payeeTypeText) || "bd_customer".equals(payeeTypeText) || "bos_org".equals(payeeTypeText))) {
                        eleDraftBill.set("oppaccname", draftTradeBill.get("oppaccname"));
                    }
                    eleDraftBill.set("indorsename", beendorsortext);
                    eleDraftBill.set("oppaccno", draftTradeBill.get("bankacct"));
                    eleDraftBill.set("oppcnapscode", draftTradeBill.get("bankcode"));
                    // Bank name and location come from the header's opening bank; each one is null
                    // when the bank or its country is missing.
                    DynamicObject openBank = draftTradeBill.getDynamicObject("bank");
                    String oppBankName = openBank == null ? null : openBank.getString("name");
                    eleDraftBill.set("oppbankname", oppBankName);
                    String oppCountry = openBank == null || openBank.getDynamicObject("country") == null ? null : openBank.getDynamicObject("country").getString("name");
                    String oppProvince = openBank == null ? null : openBank.getString("provincetxt");
                    String oppCity = openBank == null ? null : openBank.getString("citytxt");
                    eleDraftBill.set("oppcountry", oppCountry);
                    eleDraftBill.set("oppprovince", oppProvince);
                    eleDraftBill.set("oppcity", oppCity);
                    // The trade name prefers the beendorsor record's name and falls back to the
                    // raw beendorsortext field, not the resolved name above.
                    eleDraftBill.set("tradeoppname", draftTradeBill.getDynamicObject("beendorsor") != null ? draftTradeBill.getDynamicObject("beendorsor").getString("name") : draftTradeBill.getString("beendorsortext"));
                } else {
                    // pledgeetype is 1 for a financial-institution pledgee and 2 for every other
                    // type.
                    String pledgeeType = draftTradeBill.getString("pledgeetype");
                    if ("bd_finorginfo".equals(pledgeeType)) {
                        eleDraftBill.set("pledgeetype", "1");
                    } else {
                        eleDraftBill.set("pledgeetype", "2");
                    }
                    // Pledgees of type OTHER or financial institution supply free-text account and
                    // name; other types use pledgeeaccount and beendorsortext.
                    if (AsstActTypeEnum.OTHER.getValue().equals(pledgeeType) || "bd_finorginfo".equals(pledgeeType)) {
                        eleDraftBill.set("oppaccno", draftTradeBill.getString("pledgeeaccounttext"));
                        eleDraftBill.set("oppaccname", draftTradeBill.getString("pledgeetext"));
                    } else {
                        eleDraftBill.set("oppaccno", draftTradeBill.getString("pledgeeaccount"));
                        eleDraftBill.set("oppaccname", draftTradeBill.getString("beendorsortext"));
                    }
                    // Bank name, bank number and other_code all come from the pledgee's opening
                    // bank.
                    eleDraftBill.set("oppbankname", draftTradeBill.getDynamicObject("pledgeeopenbank").getString("name"));
                    eleDraftBill.set("oppcnapscode", draftTradeBill.getString("pledgeeopenbanknumber"));
                    eleDraftBill.set("othercode", draftTradeBill.getDynamicObject("pledgeeopenbank").getString("other_code"));
                    eleDraftBill.set("tradeoppname", draftTradeBill.getDynamicObject("pledgeebase") != null ? draftTradeBill.getDynamicObject("pledgeebase").getString("name") : draftTradeBill.getString("pledgeetext"));
                }
                // Settlement way and clear type are written only for these four types, with ST01
                // and CT01 when the header leaves them empty; rlspledge leaves the draft's values
                // untouched.
                if ("discount".equals(bizType) || "collect".equals(bizType) || "endorse".equals(bizType) || "pledge".equals(bizType)) {
                    eleDraftBill.set("settleway", EmptyUtil.isEmpty(settleWay) ? "ST01" : settleWay);
                    eleDraftBill.set("cleartype", EmptyUtil.isEmpty(clearType) ? "CT01" : clearType);
                }

                eleDraftBill.set("tradecontractno", draftTradeBill.getString("busicontractno"));
                // The trade type stored on the draft is the operation value that op sends to the
                // bank below.
                eleDraftBill.set("tradetype", opEnum.getValue());
                eleDraftBill.set("discountrate", draftTradeBill.get("rate"));

                // Only a localized description yields text, and its zh_CN value is taken; any
                // other value or an empty one gives an empty explain.
                Object description = draftTradeBill.get("description");
                if ((!ObjectUtils.isEmpty(description)) && (description instanceof OrmLocaleValue)) {
                    OrmLocaleValue descriptionObj = (OrmLocaleValue) description;
                    eleDraftBill.set("explain", descriptionObj.getLocaleValue_zh_CN());
                } else {
                    eleDraftBill.set("explain", "");
                }

                // Trade remarks are copied as they are, for every trade type.
                eleDraftBill.set("traderemarks", draftTradeBill.get("remarks"));
                needSaveBillList.add(eleDraftBill);
            }
            // Saves the loaded drafts first, which writes the split fields onto returned
            // originals, then saves the list holding clones and non-returned drafts; non-returned
            // drafts are therefore saved twice.
            TmcDataServiceHelper.save(draftIdToEleDraftMap.values().toArray(new DynamicObject[0]));
            TmcDataServiceHelper.save(needSaveBillList.toArray(new DynamicObject[0]));
            logger.info("业务处理单提交电票成功的数量=" + needSaveBillList.size());
            //通知银行
            List<NoteResult> resultList = this.op(needSaveBillList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()), opEnum, false);
            results.addAll(resultList);
            // Results whose op is commitEBFail mark bills the bank refused on submission. Those
            // bills get ebstatus BANK_FAIL and the returned message as bankmsg, and are saved
            // again.
            List<NoteResult> commitFailList = resultList.stream().filter(result -> "commitEBFail".equals(result.getOp())).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(commitFailList)) {
                // If the bank reports the same billId twice, the later message is kept.
                Map<Long, String> commitEBFailIdAndMsgStrMap = commitFailList.stream().collect(Collectors.toMap(NoteResult::getBillId, NoteResult::getErrMsg, (k, v) -> v));
                List<DynamicObject> commitFailBills = needSaveBillList.stream().filter(bill -> commitEBFailIdAndMsgStrMap.containsKey(bill.getLong("id"))).collect(Collectors.toList());
                for (DynamicObject commitFailBill : commitFailBills) {
                    commitFailBill.set("ebstatus", "BANK_FAIL");
                    commitFailBill.set("bankmsg", commitEBFailIdAndMsgStrMap.get(commitFailBill.getLong("id")));
                }
                TmcDataServiceHelper.save(commitFailBills.toArray(new DynamicObject[0]));
            }
        } catch (Exception ex) {
            // As in payBillToElePayBill, the exception is rethrown after logging; the finally
            // block still releases the locks.
            logger.error("业务处理单提交电票转换异常：" + ex);
            throw ex;
        } finally {
            // Releases only the locked draft ids, under the same entity and action used to acquire
            // them.
            MutexServiceHelper.batchRelease(requestIds, "cdm_electronicbill",
                    "rec-submit");
        }
        return results;
    }

    /**
     * 批量发送电票
     *
     * @param ids
     * @param opEnum
     * @param isPay
     * @return
     */
    List<NoteResult> op(List<Long> ids, ElcDraftBillOpEnum opEnum, Boolean isPay) {

        // Fetches the bank facade on each call; isPay picks draftPayBillOp for payment drafts and
        // draftBillOp otherwise, and both receive the operation value and the id list.
        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
        return isPay ? bankService.draftPayBillOp(opEnum.getValue(), ids) : bankService.draftBillOp(opEnum.getValue(), ids);
    }

    /***
     * 资金付款单转换为电票
     *
     * @param dynamicObjects 资金付款单列表
     * @return
     */
    public DynamicObject[] transferElcBill(List<DynamicObject> dynamicObjects) {
        // Null or empty input returns null, which payBillToElePayBill treats as nothing to save.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return null;
        }
        // The output array runs parallel to the input list: slot i holds the electronic draft for
        // row i.
        DynamicObject[] bills = new DynamicObject[dynamicObjects.size()];
        DynamicObject elcBill;
        // Both branches of the loop increment this counter, so for non-empty input it ends equal
        // to the row count.
        int returnDataCounts = 0;
        // All lookups are prefetched in batched queries before the loop, so the loop mostly reads
        // maps instead of querying per row.
        Map<Long, List<DynamicObject>> payEleBillS = this.getPaybills(dynamicObjects);
        Map<Long, DynamicObject> bankcgSettings = this.getBankcgsetting(dynamicObjects);
        Map<Long, DynamicObject> beBanks = this.getBeBanks(dynamicObjects);

        Map<Long, DynamicObject> acceptFinOrgInfos = this.getAcceptFinOrgInfo(dynamicObjects);
        Map<Long, DynamicObject> acceptBeBanks = this.getAcceptBeBank(dynamicObjects);
        for (int i = 0; i < bills.length; i++) {
            DynamicObject data = dynamicObjects.get(i);
            Long id = data.getLong("id");
            List<DynamicObject> payEleBill = payEleBillS.get(id);
            // An existing draft for the row is reused as it is, the first one found, and none of
            // its fields is refreshed.
            if (payEleBill != null && payEleBill.size() > 0) {
                returnDataCounts++;
                bills[i] = payEleBill.get(0);
            } else {
                returnDataCounts++;
                // A new draft starts from the cdm_electronicbill type and is filled field by field
                // from the payment row.
                elcBill = new DynamicObject(MetadataServiceHelper.getDataEntityType("cdm_electronicbill"));

                boolean isSplit = data.getBoolean("issplit");

                if (isSplit) {
                    elcBill.set("grdbag", Boolean.TRUE);
                } else {
                    elcBill.set("grdbag", Boolean.FALSE);
                }
                elcBill.set("notestatus", data.getString("eledraftstatusnew"));
                elcBill.set("subrange", data.getString("subbillrange"));

                //来源单据
                elcBill.set("sourceid", data.getLong("id"));
                elcBill.set("sourcenumber", data.getString("billno"));
                //公司
                elcBill.set("company", data.getLong("company.id"));

                // The bill type's settlementtype picks AC01 for bank drafts and AC02 otherwise; it
                // also decides how promiseorgno is found.
                String settlementType = data.getDynamicObject("draftbilltype").getString("settlementtype");
                if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                    elcBill.set("drafttype", "AC01");
                    DynamicObject accepterFinOrg = data.getDynamicObject("accepterfinorg");
                    // For bank drafts, promiseorgno is the other_code of the accepting
                    // institution's branch, read from the map built by getBeBanks.
                    if (!ObjectUtils.isEmpty(accepterFinOrg) && accepterFinOrg.getDynamicObject("bank_cate") != null) {
                        Long bankCatId = accepterFinOrg.getDynamicObject("bank_cate").getLong("id");
                        DynamicObject bankCat = bankcgSettings.get(bankCatId);
                        if (accepterFinOrg.getDynamicObject("bebank") != null) {
                            Long beBankId = accepterFinOrg.getDynamicObject("bebank").getLong("id");
                            DynamicObject beBank = beBanks.get(beBankId);
                            String otherCode = beBank.getString("other_code");
                            elcBill.set("promiseorgno", otherCode);
                        }
                    }
                } else {
                    elcBill.set("drafttype", "AC02");
                    DynamicObject accepterAccountId = data.getDynamicObject("accepteraccountid");
                    // 承兑人账户需要查其所属银行，获取对应的票交所代码
                    if (!ObjectUtils.isEmpty(accepterAccountId) && accepterAccountId.getDynamicObject("bank") != null) {
                        Long bankId = accepterAccountId.getDynamicObject("bank").getLong("id");
                        DynamicObject bank = acceptFinOrgInfos.get(bankId);
                        logger.info("ElcManagerImpl.transferElcBill bank is null {}", bank == null);
                        if (!ObjectUtils.isEmpty(bank) && bank.getDynamicObject("bebank") != null) {
                            Long beBankId = bank.getDynamicObject("bebank").getLong("id");
                            Long bankCateId = bank.getDynamicObject("bank_cate") == null ? 0L : bank.getDynamicObject("bank_cate").getLong("id");
                            // A bank without a category is queried with id 0, and a missing row
                            // gives an empty type code, which selects accepterbankno.
                            DynamicObject bankCat = QueryServiceHelper.queryOne("bd_bankcgsetting", "id,type_code", new QFilter[]{new QFilter("id", "=", bankCateId)});
                            String typeCode = bankCat == null ? "" : bankCat.getString("type_code");
                            logger.info("ElcManagerImpl.transferElcBill bankCat is null {}", bankCat == null);
                            DynamicObject beBank = acceptBeBanks.get(beBankId);
                            logger.info("ElcManagerImpl.transferElcBill beBank is null {}", beBank == null);
                            if (!ObjectUtils.isEmpty(beBank) && "303".equals(typeCode)) {
                                String otherCode = beBank.getString("other_code");
                                elcBill.set("promiseorgno", otherCode);
                            } else {
                                elcBill.set("promiseorgno", data.get("accepterbankno"));
                            }
                        }
                    }
                }

                // New drafts start with backflag 0, billstatus C and the remit-register trade
                // type; getPaybills can therefore find them on a later run and reuse them.
                elcBill.set("istransfer", data.get("istransfer"));
                elcBill.set("backflag", "0");
                elcBill.set("billstatus", "C");
                elcBill.set("rptype", data.get("rptype"));

                // The issue promise text is set only for rows whose rptype is PAYBILL.
                if (ReceivePayTypeEnum.PAYBILL.getValue().equals(data.get("rptype"))) {
                    elcBill.set("issueticketpromise", ResManager.loadKDString("本汇票请予以承兑，到期无条件付款", "EleDraftBillCreator_0", "tmc-cdm-business", new Object[0]));
                }

                elcBill.set("tradetype", ElcDraftBillOpEnum.REMITREGISTER.getValue());
                elcBill.set("ticketstatus", "");
                elcBill.set("bizdate", data.get("bizdate"));
                elcBill.set("issueticketdate", data.get("issuedate"));
                elcBill.set("exchangebillexpiredate", data.get("draftbillexpiredate"));

                // 申请人信息
                elcBill.set("applicanttext", data.get("drawername"));
                // draweraccount is read without a null check here, for the issuer and for
                // conectno, so every row must carry a drawer account.
                elcBill.set("applicantacctext", data.getDynamicObject("draweraccount").get("number"));
                elcBill.set("applicantbanktext", data.get("drawerbankname"));

                // 出票人信息
                elcBill.set("issueticketertext", data.get("drawername"));
                elcBill.set("issueticketacctext", data.getDynamicObject("draweraccount").get("number"));
                elcBill.set("issueticketbanktext", data.get("drawerbankname"));
                elcBill.set("issueticketbankno", data.get("drawerbankno"));

                //收款人信息
                elcBill.set("collectionertext", data.get("receivername"));
                elcBill.set("collectionacctext", data.get("receiveraccount"));
                // 处理收款人开户行的国家、省、市
                DynamicObject recBank = data.getDynamicObject("receiverbank");
                // The receiver bank is optional; its name, number, location and organization code
                // are set only when it is present.
                if (EmptyUtil.isNoEmpty(recBank)) {
                    elcBill.set("collectionbanktext", recBank.get("name"));
                    elcBill.set("collectionbankno", data.get("receiverbankno"));
                    String receiverBankCountry = recBank.getDynamicObject("country") == null ? null : recBank.getDynamicObject("country").getString("name");
                    String receiverBankProvince = recBank.getString("provincetxt");
                    String receiverBankCity = recBank.getString("citytxt");
                    elcBill.set("acceptorcountry", receiverBankCountry);
                    elcBill.set("acceptorprovince", receiverBankProvince);
                    elcBill.set("acceptorcity", receiverBankCity);
                    elcBill.set("collectionorgno", recBank.get("other_code"));
                }
                // 承兑人信息
                //性质为商票时，取承兑账户名称
                if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                    // Business drafts take the acceptor name from the acceptor account's acctname,
                    // or an empty string without an account; other drafts use acceptername.
                    DynamicObject accepterAccountId = data.getDynamicObject("accepteraccountid");
                    String accepterAccountName = accepterAccountId == null ? "" : accepterAccountId.getString("acctname");
                    elcBill.set("promisertext", accepterAccountName);
                } else {
                    elcBill.set("promisertext", data.get("acceptername"));
                }
                elcBill.set("promiseracctext", data.get("accepteraccount"));
                elcBill.set("promiserbanktext", data.get("accepterbankname"));
                elcBill.set("promiserbankno", data.get("accepterbankno"));
                elcBill.set("conectno", data.getDynamicObject("draweraccount").get("number"));

                //币别、金额
                elcBill.set("currencytext", data.getDynamicObject("currency").get("name"));
                // The currency name is stored as text and the currency's primary key as the
                // reference.
                elcBill.set("currency", data.getDynamicObject("currency").getPkValue());
                // amount and locamt both take the full amount; the split flag only changes grdbag.
                elcBill.set("amount", data.getBigDecimal("amount"));
                elcBill.set("locamt", data.getBigDecimal("amount"));
                elcBill.set("tradecontractno", data.get("contractno"));


                //出票保证人、承兑保证人
                elcBill.set("issuepromisername", data.get("issuepromisername"));
                elcBill.set("issuepromiseraccount", data.get("issuepromiseraccount"));
                elcBill.set("issuepromiseraddr", data.get("issuepromiseraddr"));
                elcBill.set("acceptpromisername", data.get("acceptpromisername"));
                elcBill.set("acceptpromiseraccount", data.get("acceptpromiseraccount"));
                elcBill.set("acceptpromiseraddr", data.get("acceptpromiseraddr"));
                elcBill.set("issueticketcreditlevel", data.get("issueticketcreditlevel"));
                elcBill.set("issueticketexpiredate", data.get("issueticketexpiredate"));
                // Grade fields store the grade record's name, and only when a grade is present.
                if (data.getDynamicObject("issueticketgrade") != null) {
                    elcBill.set("issueticketgrade", data.getDynamicObject("issueticketgrade").get("name"));
                }
                if (data.getDynamicObject("promisegrade") != null) {
                    elcBill.set("promisegrade", data.getDynamicObject("promisegrade").get("name"));
                }
                elcBill.set("promisecreditlevel", data.get("promisecreditlevel"));
                elcBill.set("promiseexpiredate", data.get("promiseexpiredate"));
                elcBill.set("explain", data.get("description"));
                elcBill.set("autoaccept", data.get("autoaccept"));
                elcBill.set("autoreceive", data.get("autoreceive"));
                elcBill.set("acpFlg", data.get("acpflg"));
                elcBill.set("acpFer", data.get("acpfer"));
                elcBill.set("balTyp", data.get("baltyp"));
                elcBill.set("balEac", data.get("baleac"));
                elcBill.set("suretyonline", data.get("suretyonline"));
                elcBill.set("suretypayacct", data.get("suretypayacct"));
                elcBill.set("suretymoney", data.get("suretymoney"));
                bills[i] = elcBill;
            }
        }
        if (returnDataCounts == 0) {
            return null;
        }
        return bills;
    }

    /***
     * 构建承兑账户-银行映射
     *
     * @param dynamicObjects 资金付款单列表
     * @return
     */
    private Map<Long, DynamicObject> getAcceptFinOrgInfo(List<DynamicObject> dynamicObjects) {
        // Loads the banks of all acceptor accounts, whatever the settlement type, and keys them by
        // bank id; transferElcBill reads this map for non-bank drafts. Using a set means each bank
        // is loaded once.
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> accepterAccountIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepteraccountid"))).map(o -> o.getDynamicObject("accepteraccountid").getDynamicObject("bank").getLong("id")).collect(Collectors.toSet());

        if (EmptyUtil.isNoEmpty(accepterAccountIds)) {
            QFilter qFilter = new QFilter("id", "in", accepterAccountIds.toArray(new Long[0]));
            // The id, branch and category fields are loaded so the caller can reach bebank and
            // bank_cate.
            DynamicObject[] banks = BusinessDataServiceHelper.load("bd_finorginfo", "id,bebank,bank_cate", new QFilter[]{qFilter});
            map = Arrays.stream(banks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
        }
        return map;
    }

    /***
     * 构建承兑账户-行名行号映射
     *
     * @param dynamicObjects 资金付款单列表
     * @return
     */
    private Map<Long, DynamicObject> getAcceptBeBank(List<DynamicObject> dynamicObjects) {
        // Builds a map from branch id to branch record for the banks of the acceptor accounts. The
        // first query finds the banks' branch ids, the second loads those branches, including
        // other_code.
        Map<Long, DynamicObject> map = new HashMap<>();
        // 查出关联承兑账户的银行id
        Set<Long> accepterAccountIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepteraccountid"))).map(o -> o.getDynamicObject("accepteraccountid").getDynamicObject("bank").getLong("id")).collect(Collectors.toSet());

        if (EmptyUtil.isNoEmpty(accepterAccountIds)) {
            QFilter qFilter = new QFilter("id", "in", accepterAccountIds.toArray(new Long[0]));
            DynamicObjectCollection banks = QueryServiceHelper.query("bd_finorginfo", "id,bebank", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(banks)) {
                // Banks without a branch are left out of the branch id set.
                Set<Long> beBankIds = banks.stream().filter(k -> {
                    return EmptyUtil.isNoEmpty(k.getLong("bebank"));
                }).map(o -> {
                    return o.getLong("bebank");
                }).collect(Collectors.toSet());
                // When no bank has a branch, the empty map is returned and the second query is
                // skipped.
                if (beBankIds.size() == 0) {
                    return map;
                }
                QFilter qFilter2 = new QFilter("id", "in", beBankIds.toArray(new Long[0]));
                DynamicObject[] bebanks = BusinessDataServiceHelper.load("bd_bebank", "id,union_number,other_code", new QFilter[]{qFilter2});
                map = Arrays.stream(bebanks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    /***
     * 构建承兑人金融机构-行名行号映射
     *
     * @param dynamicObjects 资金付款单列表
     * @return
     */
    private Map<Long, DynamicObject> getBeBanks(List<DynamicObject> dynamicObjects) {
        // Branch records for bank-settled rows whose accepting institution has both a category and
        // a branch; these are the same conditions under which transferElcBill reads this map.
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> beBankIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg"))
                        && SettleMentTypeEnum.BANK.getValue().equals(k.getDynamicObject("draftbilltype").getString("settlementtype"))
                        && EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg").getDynamicObject("bank_cate"))
                        && EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg").getDynamicObject("bebank")))
                .map(o -> o.getDynamicObject("accepterfinorg").getDynamicObject("bebank").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(beBankIds)) {
            QFilter qFilter = new QFilter("id", "in", beBankIds.toArray(new Long[0]));
            // Only id and other_code are loaded, since other_code is the only field the caller
            // reads.
            DynamicObject[] bebanks = BusinessDataServiceHelper.load("bd_bebank", "id,other_code", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(bebanks)) {
                map = Arrays.stream(bebanks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    /***
     * 构建承兑人金融机构-银行类别映射
     *
     * @param dynamicObjects 资金付款单列表
     * @return
     */
    private Map<Long, DynamicObject> getBankcgsetting(List<DynamicObject> dynamicObjects) {
        // Bank category records for bank-settled rows whose accepting institution has a category,
        // keyed by category id; the branch is not required here.
        Map<Long, DynamicObject> map = new HashMap<>();

        Set<Long> bankCatIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg"))
                        && SettleMentTypeEnum.BANK.getValue().equals(k.getDynamicObject("draftbilltype").getString("settlementtype"))
                        && EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg").getDynamicObject("bank_cate")))
                .map(o -> o.getDynamicObject("accepterfinorg").getDynamicObject("bank_cate").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(bankCatIds)) {
            QFilter qFilter = new QFilter("id", "in", bankCatIds.toArray(new Long[0]));
            DynamicObject[] bankcgsettings = BusinessDataServiceHelper.load("bd_bankcgsetting", "id,number,type_code", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(bankcgsettings)) {
                map = Arrays.stream(bankcgsettings).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    /***
     * 根据付款单获取未打回、未作废的电票，按付款单id分组
     * @param dynamicObjects
     * @return
     */
    private Map<Long, List<DynamicObject>> getPaybills(List<DynamicObject> dynamicObjects) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(4);
        // Empty input returns the empty map without a query.
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return map;
        }
        Set<Long> payIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("sourceid", "in", payIds.toArray(new Long[0]));
        // Returned drafts (backflag 1) and destroyed drafts are excluded, so a row whose only
        // draft is returned or destroyed gets a new draft in transferElcBill.
        qFilter.and(new QFilter("backflag", "!=", "1"));
        qFilter.and(new QFilter("ticketstatus", "!=", EleDraftBillStatusEnum.DESTROY.getValue()));
        DynamicObject[] payEleBills = BusinessDataServiceHelper.load("cdm_electronicbill", "id,sourceid", qFilter.toArray());
        if (EmptyUtil.isEmpty(payEleBills)) {
            return map;
        }
        // Groups the drafts by source id; a payment row with several qualifying drafts gets a
        // list, and transferElcBill uses the first.
        for (DynamicObject payEleBill : payEleBills) {
            Long sourceid = payEleBill.getLong("sourceid");
            if (map.containsKey(sourceid)) {
                List<DynamicObject> list = map.get(sourceid);
                list.add(payEleBill);
                map.put(sourceid, list);
            } else {
                List<DynamicObject> list = new ArrayList<>(4);
                list.add(payEleBill);
                map.put(sourceid, list);
            }
        }
        return map;
    }

    /**
     * 业务处理中业务类型转为对应的电票交易类型
     *
     * @param bizType
     * @return
     */
    ElcDraftBillOpEnum transferOpEnum(String bizType) {
        // Maps the five supported trade types to operations; any other type returns null, which
        // draftTradeBillToEleRecBill turns into a not-supported error.
        switch (bizType) {
            case "endorse":
                return ElcDraftBillOpEnum.NOTEENDORSE;
            case "discount":
                return ElcDraftBillOpEnum.NOTEDISCOUNT;
            case "collect":
                return ElcDraftBillOpEnum.PRESENTPAYMENT;
            case "pledge":
                return ElcDraftBillOpEnum.PLEDGENOTE;
            case "rlspledge":
                return ElcDraftBillOpEnum.REMOVEPLEDGE;
            default:
                return null;
        }
    }
}
