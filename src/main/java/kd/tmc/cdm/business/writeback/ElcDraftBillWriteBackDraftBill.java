/*
 * Writes the bank result of an electronic draft operation back onto the draft trade bill
 * (cdm_drafttradebill) that holds that draft. validateAndWriteBack finds the one open electronic
 * trade bill containing the draft and rejects it if the head trade status is already final;
 * otherwise it calls writeBack. writeBack takes the latest cdm_electronic_rec_deal record for the
 * draft and uses it to set the entry's status, bank message and discount interest. It also
 * confirms a sub-range split through IDraftOperateService and derives the head status from all
 * entries. It then marks the draft log failed if needed and saves inside a new distributed
 * transaction that may run an automatic change bill and registers StorageRecBillTxService. The
 * only shared state is the static logger; each call works on its own loaded bill.
 */
package kd.tmc.cdm.business.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateResultInfo;
import kd.tmc.cdm.business.lock.IDraftOperateService;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.param.TxServiceParam;
import kd.tmc.cdm.business.service.tradebill.TradeChangeBillHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class ElcDraftBillWriteBackDraftBill {
    private static final Log logger = LogFactory.getLog(ElcDraftBillWriteBackDraftBill.class);

    /**
     * 按票据ID校验并回写票据业务处理单的票据交易状态
     * @param draftId 票据id
     * @return Map<String, Object>
     */
    @SdkDeprecated
    public static Map<String, Object> validateAndWriteBack(Long draftId) {
        return validateAndWriteBack(draftId, false);
    }


    /**
     * 按票据ID校验并回写票据业务处理单的票据交易状态
     * @param draftId 票据Id
     * @param frombebeenoser 首个值为true时表示内部调用
     * @return map对象
     */
    @SdkDeprecated
    public static Map<String, Object> validateAndWriteBack(Long draftId, Boolean... frombebeenoser){
        logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack recBill draftId = {}", draftId);
        // Starts as failure with an empty message, so any path that returns early without setting
        // the keys still reports issuccess=false.
        Map<String,Object> resMap = new HashMap<>(4);
        try{
            resMap.put("issuccess",false);
            resMap.put("message","");
            QFilter qFilter = new QFilter("entrys.draftbill.id", "=", draftId);
            // The or is chained onto the entry-status condition: an entry still in progress
            // (status not failing or success) or a head still in "handleing" lets the bill
            // through. The further conditions on un-returned entries, billstatus not S and electag
            // true are and-ed with the result.
            qFilter.and(new QFilter("entrys.transtatus","not in",new String[]{"failing","success"}).
                    or(new QFilter("draftbilltranstatus","=","handleing")));
            qFilter.and(new QFilter("entrys.entryisrepay","=","0")); //未退票
            qFilter.and(new QFilter("billstatus","!=","S"));
            qFilter.and(new QFilter("electag","=",Boolean.TRUE)); //为电票
            // Loads only the id, because this query only needs to find out whether a matching bill
            // exists. loadSingle is expected to return at most one bill per draft.
            DynamicObject draftTradeBill = BusinessDataServiceHelper.loadSingle("cdm_drafttradebill",
                    "id",new QFilter[]{qFilter});
            if(draftTradeBill == null){
                logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is not exist draftId = {}",draftId);
                resMap.put("issuccess",false);
                resMap.put("message",ResManager.loadKDString("没有符合条件的票据管理业务处理单","ElcDraftBillWriteBackDraftBill_0",
                        "tmc-cdm-business"));
                return resMap;
            }
            // Reloads the bill by primary key with the full entity type, so that entries, discount
            // entries, currency and company can be read and later saved by writeBack.
            draftTradeBill = TmcDataServiceHelper.loadSingle(draftTradeBill.getPkValue()
                    ,EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            String draftBillTranStatus = draftTradeBill.getString("draftbilltranstatus");
            // A head status of success, failing or porsuccess is final and returns issuccess=false
            // without changes. Any other value, including handleing, goes to writeBack.
            switch (draftBillTranStatus){
                case "success" :  //如果单据头状态为交易成功并且为不可修改的状态
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is success draftId = {},draftTradeBillNo = {}",draftId,
                            draftTradeBill.getString("billno"));
                    resMap.put("issuccess",false);
                    resMap.put("message",ResManager.loadKDString("票据管理业务处理单的票据交易状态为交易成功，不允许再次修改。","ElcDraftBillWriteBackDraftBill_1",
                            "tmc-cdm-business"));
                    break;
                case "failing" : //如果单据头状态为交易失败并且为不可修改的状态
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is failing draftId = {},draftTradeBillNo = {}",draftId,
                            draftTradeBill.getString("billno"));
                    resMap.put("issuccess",false);
                    resMap.put("message",ResManager.loadKDString("票据管理业务处理单票据交易状态为交易失败，不允许再次修改","ElcDraftBillWriteBackDraftBill_2",
                            "tmc-cdm-business"));
                    break;
                case "porsuccess" :
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is porsuccess draftId = {},draftTradeBillNo = {}",draftId,
                            draftTradeBill.getString("billno"));
                    resMap.put("issuccess",false);
                    resMap.put("message",ResManager.loadKDString("票据管理业务处理单的票据交易状态为部分成功，不允许再次修改。","ElcDraftBillWriteBackDraftBill_5",
                            "tmc-cdm-business"));
                    break;
                default: {
                    boolean isCallByInner = false;
                    // Only a non-empty vararg whose first element is true counts as an inner call.
                    // For example, (id) and (id, false) are external, and (id, true) is inner.
                    if (EmptyUtil.isNoEmpty(frombebeenoser) && frombebeenoser[0]) {
                        isCallByInner = true;
                        logger.info("frombebeenoser is true");
                    }
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack do method writeBack draftId = {},draftTradeBillNo = {}", draftId, draftTradeBill.getString("billno"));
                    // writeBack saves the bill and throws on failure, so success is reported only
                    // after it returns normally.
                    writeBack(draftId, draftTradeBill,isCallByInner);
                    resMap.put("issuccess", true);
                    resMap.put("message", ResManager.loadKDString("票据管理业务处理单票据交易状态更新成功", "ElcDraftBillWriteBackDraftBill_3",
                            "tmc-cdm-business"));
                    break;
                }
            }
        }catch (Exception e){
            logger.error("电票同步、查询及操作后反写更新票据业务处理单据头票据交易状态校验异常",e);
            // Wrapping keeps the original exception as the cause, and also covers
            // RuntimeExceptions thrown from writeBack.
            throw new RuntimeException(e);
        }
        return resMap;
    }

    /**
     * 处理单交易失败时，将对应票据日志的业务状态更新为失败
     * @param draftId 票据ID
     * @param draftTradeBill 票据业务处理单
     */
    private static void updateLogBizStatus(Long draftId, DynamicObject draftTradeBill) {
        String draftBillTranStatus = draftTradeBill.getString("draftbilltranstatus");
        logger.info("updateLogBizStatus start..." + draftBillTranStatus);
        if (StringUtils.equals(draftBillTranStatus, "failing")) {
            DynamicObjectCollection dynamicObjects = draftTradeBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : dynamicObjects) {
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                BigDecimal billAmt = entry.getBigDecimal("billamt");
                // Reads the receivable bill of the entry's draft for its amount. When no such bill
                // exists, the amount stays zero.
                DynamicObject receivableBill = TmcDataServiceHelper.loadSingle(draftBill.getPkValue(), "cdm_receivablebill");
                BigDecimal billAmountAvailable = BigDecimal.ZERO;
                if(EmptyUtil.isNoEmpty(receivableBill)){
                    billAmountAvailable = receivableBill.getBigDecimal("amount");
                }
                boolean isAllTransfer=billAmt.compareTo(billAmountAvailable)==0;
                Long billLogId = entry.getLong("billlogid");
                // Only the entry for the draft being written back is touched, and only when it
                // carries a positive billlogid; entries with no log or log id 0 are skipped.
                if (Objects.equals(draftId, draftBill.getPkValue())
                        && EmptyUtil.isNoEmpty(billLogId) && billLogId>0) {
                    QFilter qFilter = new QFilter("id", "=", billLogId);
                    // Restricts the lookup to log records not flagged deleted, so a deleted log is
                    // never set back to failed.
                    qFilter.and("deleteflag","=", '0');
                    DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                            "id,bizstatus", qFilter.toArray());
                    if (!EmptyUtil.isEmpty(draftBillLogs)) {
                        DynamicObject draftBillLog=draftBillLogs[0];
                        String bizstatus = draftBillLog.getString("bizstatus");
                        // Saves the log only when its status is not already FAIL (compared
                        // case-insensitively), so repeated write-backs do not write again.
                        if(!LogBizStatusEnum.FAIL.getValue().equalsIgnoreCase(bizstatus)){
                            draftBillLog.set("bizstatus",LogBizStatusEnum.FAIL.getValue());
                            SaveServiceHelper.update(new DynamicObject[]{draftBillLog});
                        }
                        logger.info("updateLogBizStatus update log set fail status,draftId = {},billLogId = {}", draftId, billLogId);
                    }
                }
            }
        }
    }

    /**
     * 根据电子票据处理记录回写明细及单据头的票据交易状态
     * @param draftId 票据ID
     * @param draftTradeBill 票据业务处理单
     */
    private static void writeBack(Long draftId, DynamicObject draftTradeBill,Boolean isCallByInner) {
        try {
            Integer entryCurAmtprec=0;
            boolean needUpdateHeadByDiscount = false;
            boolean ispaybyagree = false;
            Map<Long, DynamicObject> draftIdAndDisEntryMap = new HashMap<>(16);
            DynamicObjectCollection dynamicObjects = draftTradeBill.getDynamicObjectCollection("entrys");
            String tradeTypeStr = draftTradeBill.getString("tradetype");
            // The discount entries are indexed by selected draft id only for discount bills whose
            // discount entries may be edited. For other bills the map stays empty and the interest
            // step below is skipped. Collectors.toMap throws IllegalStateException if two discount
            // entries select the same draft.
            if("discount".equals(tradeTypeStr) && draftTradeBill.getBoolean("iseditdiscountentry")){
                DynamicObjectCollection discountentry = draftTradeBill.getDynamicObjectCollection("discountentry");
                draftIdAndDisEntryMap = discountentry.stream().collect(Collectors.toMap(e -> e.getDynamicObject("dis_selectbillid").getLong("id"), e -> e));
                DynamicObject currency = draftTradeBill.getDynamicObject("currency");
                // The currency's amount precision becomes the scale of the total interest computed
                // for agreement payment.
                entryCurAmtprec = currency.getInt("amtprecision");
                ispaybyagree = draftTradeBill.getBoolean("ispaybyagree");
            }
            // Keyed by trade bill id, each value maps a parent draft id to the primary key of the
            // sub bill produced by a split. It is filled during the loop and later passed to
            // tradeAutoChangeBill.
            Map<Object, Map<Object, Object>> changeBillParamMap = new HashMap<>(8);
            for (DynamicObject entry : dynamicObjects) {
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                String transStatus = entry.getString("transtatus");
                // Only the entry whose draft matches draftId is updated; every other entry keeps
                // its stored status and still counts when the head status is derived.
                if (Objects.equals(draftId, draftBill.getPkValue())) {
                    //根据票据ID查询电子票据处理记录
                    QFilter findEleBillFilter = new QFilter("sourceid", "=", draftId);
                    // Only the first row of the processing records found for the draft is used,
                    // for status, trade type, bank message, sub range and interest.
                    DynamicObjectCollection eleBill = QueryServiceHelper.query("cdm_electronic_rec_deal", "id,ebstatus,subrange,cirstatus,tradetype,bankmsg,interest",
                            new QFilter[]{findEleBillFilter});
                    if(eleBill.size() > 0){
                        // The bank status maps to handleing, success or failing. Any unlisted
                        // status maps to the empty string, which is then written to the entry as
                        // is.
                        transStatus = getDraftBillTranStatus(eleBill.get(0).getString("ebstatus"));
                        String tradeType = eleBill.get(0).getString("tradetype");
                        //撤销成功时明细交易状态记为失败
                        if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)
                                && DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                            entry.set("transtatus", DraftTranStatusEnum.FAILING.getValue());
                        } else {
                            entry.set("transtatus", transStatus);
                        }
                        //网银待贴现利息
                        if(ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(tradeType)){
                            String discountAmountStr = eleBill.get(0).getString("interest");
                            // Applies only when the discount map has an entry for this draft and
                            // the bank sent interest. The interest string is parsed with new
                            // BigDecimal, so a non-numeric value throws and ends the write-back.
                            if(EmptyUtil.isNoEmpty(draftIdAndDisEntryMap) && EmptyUtil.isNoEmpty(draftIdAndDisEntryMap.get(draftId)) && EmptyUtil.isNoEmpty(discountAmountStr)){
                                BigDecimal discountAmount = new BigDecimal(discountAmountStr);
                                DynamicObject disEntryDy = draftIdAndDisEntryMap.get(draftId);
                                BigDecimal dis_interest = disEntryDy.getBigDecimal("dis_interest");
                                // Changes are made only when the bank interest differs from the
                                // stored one. For example, with an applied amount of 10000 and a
                                // bank interest of 200, dis_interest becomes 200 and dis_discamt
                                // becomes 9800.
                                if(null != discountAmount && discountAmount.compareTo(dis_interest) != 0 ){
                                    disEntryDy.set("dis_interest",discountAmount);
                                    //重算直贴实贴金额
                                    BigDecimal dis_subamount = disEntryDy.getBigDecimal("dis_subamount");
                                    BigDecimal subtract = dis_subamount.subtract(discountAmount);
                                    disEntryDy.set("dis_discamt",subtract);
                                    // This flag makes the head interest and amount totals be
                                    // summed again after the loop.
                                    needUpdateHeadByDiscount = true;
                                    //协议支付利息
                                    if(ispaybyagree){ //如果是协议支付利息
                                        //算法：全部利息 = 网银返回利息/协议利率 ； 协议支付利息 = 全部利息 - 网银返回利息
                                        BigDecimal agreeRate = draftTradeBill.getBigDecimal("agreerate").multiply(new BigDecimal("0.01"));
                                        // A rate of 100 percent means the payer covers all
                                        // interest. dis_interest becomes 0, the bank interest
                                        // becomes the agreement-paid amount, and the net amount
                                        // equals the applied amount.
                                        if(new BigDecimal("1").compareTo(agreeRate) == 0){
                                            disEntryDy.set("dis_interest",BigDecimal.ZERO);
                                            disEntryDy.set("dis_payinterestamount",discountAmount); //传来的利息全部为协议支付利息
                                            disEntryDy.set("dis_discamt",dis_subamount); //直贴实贴 = 申请金额
                                        }else{
                                            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. For
                                            // example, interest 200 at rate 0.4 gives 500.0000,
                                            // which is set to the currency precision (2 gives
                                            // 500.00); the agreement-paid part is 500.00 − 200 =
                                            // 300.00. A rate of 0 makes divide throw
                                            // ArithmeticException.
                                            BigDecimal allInterest = discountAmount.divide(agreeRate, 4, 4).setScale(entryCurAmtprec, 4); //算出全部利息
                                            BigDecimal payInterest = allInterest.subtract(discountAmount); //协议支付利息
                                            disEntryDy.set("dis_payinterestamount",payInterest);
                                        }
                                    }
                                }
                            }
                        }
                        // Inner calls flag the entry isnotneedgen=TRUE, and this flag is saved
                        // with the bill.
                        if (EmptyUtil.isNoEmpty(isCallByInner) && isCallByInner) {
                            entry.set("isnotneedgen", Boolean.TRUE);
                        }
                        String bankMsg = eleBill.get(0).getString("bankmsg");
                        entry.set("e_bankmsg", bankMsg);
                        logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},draftBillTranStatus = {},tranStatus = {},eleBillId = {},eleBillEbStatus = {}",
                                draftId, draftTradeBill.getString("billno"), draftBill.getString("draftbilltranstatus"), entry.getString("transtatus"), eleBill.get(0).getLong("id"), eleBill.get(0).getString("ebstatus"));
                    }else {
                        logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},draftBillTranStatus = {},tranStatus = {} has not ele bill",
                                draftId, draftTradeBill.getString("billno"), draftBill.getString("draftbilltranstatus"), entry.getString("transtatus"));
                    }
                    //明细是否更新start
                    if (eleBill.size() > 0) {
                    String eleSubRange = draftBill.getString("subbillrange");
                    String recBillSubRange = eleBill.get(0).getString("subrange");
                    logger.info("elebill or recbill subrange:eleSubRange:" + eleSubRange + ",recBillSubRange:" + recBillSubRange + ", billId:" + draftId + ",biltradenumber:" + draftTradeBill.getString("billno"));
                    boolean isSameSubRange = eleSubRange.equals(recBillSubRange);
                    // "0" and an empty value both mean an unsplit range. For example, "0" against
                    // null counts as the same range, so no split is confirmed.
                    if (!isSameSubRange && isNonSplitSubRange(eleSubRange) && isNonSplitSubRange(recBillSubRange)) {
                        logger.info("elebill or recbill subrange is 0 or null:eleSubRange:" + eleSubRange + ",recBillSubRange:" + recBillSubRange);
                        isSameSubRange = true;
                    }
                    String ebstatusStr = eleBill.get(0).getString("ebstatus");
                    // Success, fail, processing and unknown are the bank statuses for which a
                    // range difference is acted on. Other statuses, such as BANK_EXCEPTION or
                    // EB_PROCESSING, skip the split step.
                    boolean isFinishEbstatus = EbStatus.BANK_SUCCESS.getName().equals(ebstatusStr) || EbStatus.BANK_FAIL.getName().equals(ebstatusStr)
                            || EbStatus.BANK_PROCESSING.getName().equals(ebstatusStr) || "BANK_UNKNOWN".equals(ebstatusStr);
                    logger.info("isSameSubRange:" + isSameSubRange + ",isFinishEbstatus:" + isFinishEbstatus);
                    if (!isSameSubRange && isFinishEbstatus) {
                        boolean isprocessSplit = EbStatus.BANK_PROCESSING.getName().equals(ebstatusStr) || "BANK_UNKNOWN".equals(ebstatusStr);
                        long orgId = draftTradeBill.getDynamicObject("company").getLong("id");
                        // Reads the organization-level cdm parameter splitchangebill for the
                        // bill's company. The result is cast to Boolean, so a missing value fails
                        // when it is unboxed.
                        boolean splitChangeBillParam = (Boolean) SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), "08", orgId, "splitchangebill");
                        boolean isFinishSplit = EbStatus.BANK_SUCCESS.getName().equals(ebstatusStr) || EbStatus.BANK_FAIL.getName().equals(ebstatusStr);
                        // && binds before ||, so a change bill is needed for processing or unknown
                        // statuses whatever the parameter is. For success or fail it is needed
                        // only when the organization's splitchangebill parameter is true. For
                        // example, BANK_SUCCESS with the parameter false gives false.
                        boolean isNeedChangeBill = isFinishSplit && splitChangeBillParam || isprocessSplit;
                        logger.info("isprocessSplit is:" + isprocessSplit + ",splitChangeBillParam:" + splitChangeBillParam + ",isFinishSplit:" + isFinishSplit + ",isNeedChangeBill:" + isNeedChangeBill);
                        IDraftOperateService instance = IDraftOperateService.getInstance();
                        DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(Boolean.TRUE, draftTradeBill, draftId, false);
                        draftOperateInfo.setIsneedchangebill(isNeedChangeBill);
                        draftOperateInfo.setEbStatusStr(ebstatusStr);
                        // Asks the draft operate service to confirm the split for this draft. The
                        // results give the draft ids, new log ids and any sub bills produced.
                        List<DraftOperateResultInfo> draftOperateResultInfoList = instance.confirm(draftOperateInfo);
                        logger.info("is empty draftOperateResultInfoList: + " + EmptyUtil.isNoEmpty(draftOperateResultInfoList));
                        // Stores the returned log ids on entries that have no log yet, using a
                        // separately loaded and saved copy of the bill.
                        fillBillLogId(draftTradeBill, draftOperateResultInfoList);
                        Object draftTradeBillId = draftTradeBill.getPkValue();
                        if (isNeedChangeBill && EmptyUtil.isNoEmpty(draftOperateResultInfoList)) {
                            // Adds to any map already gathered for this trade bill, and records
                            // only results that carry a sub bill.
                            Map<Object, Object> draftIdMap = changeBillParamMap.getOrDefault(draftTradeBillId, new HashMap<>(8));
                            for (DraftOperateResultInfo draftOperateResultInfo : draftOperateResultInfoList) {
                                long supperDraftId = draftOperateResultInfo.getDraftId();
                                DynamicObject subBillDy = draftOperateResultInfo.getSubBillDy();
                                if (EmptyUtil.isNoEmpty(subBillDy)) {
                                    draftIdMap.put(supperDraftId, subBillDy.getPkValue());
                                }
                            }
                            changeBillParamMap.put(draftTradeBillId, draftIdMap);
                            logger.info("ElcDraftBillWriteBackDraftBill writeBack paramMap = {}",
                                    SerializationUtils.toJsonString(changeBillParamMap));
                        }
                        logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},subBillRange = {},subRange = {}",
                                draftId, draftTradeBill.getString("billno"), draftBill.getString("subbillrange"), eleBill.get(0).getString("subrange"));
                    }
                    }
                }
                logger.info("ElcDraftBillWriteBackDraftBill writeBack loop draftId = {},draftTradeBillNo = {},transStatus = {}", draftBill.getPkValue(), draftTradeBill.getString("billno"), transStatus);
            }

            //更新总利息
            if(needUpdateHeadByDiscount){
                // The three totals are summed again over every discount entry, not only the
                // changed one, so the head always matches the sum of its entries.
                BigDecimal all_dis_interest = BigDecimal.ZERO;
                BigDecimal all_dis_discamt = BigDecimal.ZERO;
                BigDecimal all_dis_payinterestamount = BigDecimal.ZERO;
                DynamicObjectCollection discountentrys = draftTradeBill.getDynamicObjectCollection("discountentry");
                for (DynamicObject discountentry : discountentrys) {
                    all_dis_interest = all_dis_interest.add(discountentry.getBigDecimal("dis_interest"));
                    all_dis_discamt = all_dis_discamt.add(discountentry.getBigDecimal("dis_discamt"));
                    if(ispaybyagree){
                        all_dis_payinterestamount = all_dis_payinterestamount.add(discountentry.getBigDecimal("dis_payinterestamount"));
                    }
                }
                //总利息等于协议支付利息+网银利息
                draftTradeBill.set("alldiscountinterest",all_dis_interest.add(all_dis_payinterestamount));
                draftTradeBill.set("payinterestamount",all_dis_payinterestamount);
                draftTradeBill.set("discount_interest",all_dis_interest);
                draftTradeBill.set("discamt",all_dis_discamt);
            }
            //所有行均为交易失败时单据头为交易失败；行上只有成功与失败且两者都有时单据头为部分成功
            List<DynamicObject> failedList = dynamicObjects.stream().filter(o -> DraftTranStatusEnum.FAILING.getValue().equals(o.getString("transtatus"))).collect(Collectors.toList());
            List<DynamicObject> successList = dynamicObjects.stream().filter(o -> DraftTranStatusEnum.SUCCESS.getValue().equals(o.getString("transtatus"))).collect(Collectors.toList());
            if (failedList.size() > 0 && failedList.size() == dynamicObjects.size()) {
                draftTradeBill.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
            } else if (successList.size() > 0 && failedList.size() > 0
                    && (successList.size() + failedList.size()) == dynamicObjects.size()) {
                draftTradeBill.set("draftbilltranstatus", DraftTranStatusEnum.PORSUCCESS.getValue());
            }
            // A failed bill has electag cleared. It then no longer matches the electronic filter
            // in validateAndWriteBack, so later write-backs skip it.
            if (DraftTranStatusEnum.FAILING.getValue().equals(draftTradeBill.getString("draftbilltranstatus"))) {
                draftTradeBill.set("electag", "0");
            }
            logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},successList.size = {},failedList.size={}", draftId, draftTradeBill.getString("billno"), successList.size(), failedList.size());
            //处理单交易失败时，票据日志业务状态回写为失败
            updateLogBizStatus(draftId, draftTradeBill);
            // requiresNew opens a separate distributed transaction on the tmc route.
            // try-with-resources closes the handle when the block ends, whether or not an
            // exception is thrown.
            try (DTXHandle dtx = DTX.requiresNew("cdm_storage_rec", DBRoute.of("tmc"))) {
                SaveServiceHelper.save(new DynamicObject[]{draftTradeBill});
                if(changeBillParamMap.size() > 0){
                    logger.info("ElcDraftBillWriteBackDraftBill tradeAutoChangeBill paramMap = {}",
                            SerializationUtils.toJsonString(changeBillParamMap));
                    // The change bill runs after the save so it works on the saved bill. The bill
                    // is then reloaded, so the storage service receives its state after the
                    // change.
                    TradeChangeBillHelper.tradeAutoChangeBill(changeBillParamMap);
                    draftTradeBill = TmcDataServiceHelper.loadSingle(draftTradeBill.getPkValue()
                            ,EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
                }
                try {
                    TxServiceParam param = new TxServiceParam();
                    param.setParams(new Object[]{draftId, draftTradeBill});
                    // Registers StorageRecBillTxService with the draft id and the bill as
                    // parameters, using the bill id as the business key. If registration fails,
                    // the transaction is marked for rollback and the error is rethrown.
                    dtx.register("tmc", "cdm", "StorageRecBillTxService", param, "", draftTradeBill.getPkValue().toString());
                } catch (Exception e) {
                    logger.error("ElcDraftBillWriteBackDraftBill.writeBack drawbillsave error", e);
                    dtx.markRollback();
                    throw new RuntimeException(e);
                }
            }
        }catch (Exception e){
            // Every failure in the write-back, including the DTX rollback case, reaches the caller
            // as a RuntimeException.
            logger.error("电票同步、查询及操作后反写更新票据业务处理单据头票据交易状态异常",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Treats "0" or an empty value as a draft range that has not been split.
     */
    private static boolean isNonSplitSubRange(String eleSubRange) {
        return "0".equals(eleSubRange) || EmptyUtil.isEmpty(eleSubRange);
    }

    /**
     * 根据电子票据记录中ebstatus转换为票据交易状态
     * @param ebstatusStr ebstatusStr
     * @return String 票据业务处理单单票的票据交易状态 tranStatus
     */
    private static String getDraftBillTranStatus(String ebstatusStr) {

        // BANK_SUCCESS maps to success, BANK_FAIL maps to failing, and every listed processing,
        // exception or unknown status maps to handleing; any other value returns "". The argument
        // must not be null, because a switch on a null String throws NullPointerException.
        switch (ebstatusStr){
            case "BANK_PROCESSING":  //票据交易状态：交易处理中
                return "handleing";
            case "BANK_SUCCESS":     //票据交易状态：交易成功
                return "success";
            case "BANK_FAIL":        //票据交易状态：交易失败
                return "failing";
            case "BANK_EXCEPTION":   //票据交易状态：交易处理中
                return "handleing";
            case "EB_PROCESSING":    //票据交易状态：交易处理中
                return "handleing";
            case "BANK_UNKNOWN":   //票据交易状态：交易处理中
                return "handleing";
            default:                 //其它状态不改变票据交易状态
                return "";
        }
    }

    /**
     * Loads a separate copy of the trade bill and sets billlogid only on entries that have none,
     * taking the log id returned for the same draft. The update is saved right away, outside the
     * DTX that writeBack opens later.
     */
    private static void fillBillLogId(DynamicObject draftTradeBill, List<DraftOperateResultInfo> draftOperateResultInfoList) {
        long draftTradeBillId = draftTradeBill.getLong("id");
        DynamicObject draftTradeBillNew = BusinessDataServiceHelper.loadSingle(draftTradeBillId, "cdm_drafttradebill");
        // Results that lack a draft id or a log id are dropped. Collectors.toMap throws
        // IllegalStateException if two results share a draft id.
        Map<Long, Long> draftIdAndLogIdMap = draftOperateResultInfoList.stream().filter(e ->EmptyUtil.isNoEmpty(e.getDraftId()) && EmptyUtil.isNoEmpty(e.getLogid())).collect(Collectors.toMap(DraftOperateResultInfo::getDraftId, DraftOperateResultInfo::getLogid));
        DynamicObjectCollection dynamicObjectCollection = draftTradeBillNew.getDynamicObjectCollection("entrys");
        for (DynamicObject entry: dynamicObjectCollection) {
            long draftId = entry.getDynamicObject("draftbill").getLong("id");
            long logId = entry.getLong("billlogid");
            // An entry that already has a log id keeps it, so calling this again never overwrites
            // an earlier link.
            if(EmptyUtil.isEmpty(logId) && EmptyUtil.isNoEmpty(draftIdAndLogIdMap)) {
                Long logIdFromNewAdd = draftIdAndLogIdMap.get(draftId);
                if(EmptyUtil.isNoEmpty(logIdFromNewAdd)) {
                    entry.set("billlogid", logIdFromNewAdd);
                }
            }
        }
        SaveServiceHelper.update(new DynamicObject[]{draftTradeBillNew});
    }
}
