/*
 * Completes draft trade bills: it turns each confirmed trade into new states on the draft bills it
 * carries, then runs the follow-up work on other bills. The flow runs in a fixed order.
 * beforeProcess first releases pledged drafts for collect trades. process then splits and confirms
 * each draft, writes the new draft state and the electronic-deal records, and may create the
 * counterpart's receivable bill. It also sets the header transfer status and pays or links the
 * source cas pay bill. afterProcess writes the endorse, pledge and discount history rows, pushes
 * cash and pool bills, and fills finish dates. The instance shares state across these calls: the
 * draw-fail flag set in beforeProcess steers process, afterProcess and handlerException.
 * Credit-limit returns made in process are undone by handlerException, and onReturnOperation
 * releases the mutex locks handed to the constructor.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateResultInfo;
import kd.tmc.cdm.business.lock.IDraftOperateService;
import kd.tmc.cdm.business.pool.sync.TradeBillSyncTransBillService;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.allocation.AsyncPushPledgeBill;
import kd.tmc.cdm.common.constant.DBRouteConst;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.WriteOffStatusEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillDrawBillService extends AbstractTmcBizOppService {
	private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);
    /**
     * Trade types whose draft bills get the trade's finish date on the receivable side in
     * fillDraftBillFinshDate; payoff is handled there separately against cdm_payablebill.
     */
    private static final List<String> TRADTYPES = Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(),DraftTradeTypeEnum.PLEDGE.getValue(),
			DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(),DraftTradeTypeEnum.RLSPLEDGE.getValue());

    /**
     * Lock type passed, together with the entity cdm_draftbillf7, to
     * MutexServiceHelper.batchRelease when onReturnOperation frees the draft locks.
     */
    public static final String BILLTYPE = "draw";
	/**
	 * Draft ids locked for this operation; the constructor replaces this list with the caller's
	 * own list object, so the clear() in onReturnOperation also empties the list the caller holds.
	 */
	private List<String> successLockDraftIdList = new ArrayList<>(8);

	/**
	 * Extends the parent's field list with every trade-bill property this service reads or writes;
	 * a property left out here is not loaded onto the entities given to process and afterProcess,
	 * so any new get or set on the trade bill or its entries needs its key added.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("tradetype");
		selector.add("entrys");
        selector.add("draftbill");
        selector.add("recbody");
        selector.add("recbodyname");
		selector.add("payeetype");
		selector.add("beendorsor");
		selector.add("description");
		selector.add("oldstatus");
		selector.add("company");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("bankacct");
        selector.add("currency");
        selector.add("bizdate");
		selector.add("amount");
        selector.add("exchangerate");
        selector.add("locamt");
        selector.add("billno");
        selector.add("createtime");
        selector.add("allocbillentryid");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("deposit");
        selector.add("depositamount");
        selector.add("transtatus");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("draftcount");
        selector.add("amount");
        selector.add("discamt");
        selector.add("discount_interest");
        selector.add("roughly_interest");
		selector.add("collection");
		selector.add("electag");
		selector.add("transtatus");
		selector.add("currency");
		selector.add("bizdate");
        selector.add("interestday") ;
        selector.add("discount_days") ;
        selector.add("rate");
        selector.add("sourcebilltype");
        selector.add("isrepay");
        selector.add("isrejectrefundgen");
        selector.add("poundage");
        selector.add("refunddesc");
        selector.add("pledgeenddate");
        selector.add("rptype");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("bizfinishdate");
        selector.add("iseditdiscountentry");
        selector.add("discountentry");
        selector.add("depositentry");
        selector.add("depositentry.dpbillno");
        selector.add("depositentry.dpdeductamount");
        selector.add("depositentry.dpbillnos_tag");
        selector.add("depositentry.dpbillnos");
        selector.add("depositentry.revenueway");
        selector.add("billno");
        selector.add("isrejectrefund");
        selector.add("bizdate");
        selector.add("isrepaygen");
        selector.add("billamt");
        selector.add("agreerate");
        selector.add("alldiscountinterest");
        selector.add("owndiscountinterest");
        selector.add("agreepayertype");
        selector.add("payerofinterest");
        selector.add("payerofinterestname");
        selector.add("payinterbankaccount");
        selector.add("payinteropenbank");
        selector.add("payinterestamount");
        selector.add("dis_payinterestamount");
        selector.add("payinteramount_bank");
        selector.add("payerofinteresttype");
        selector.add("dis_owninterest_bank");
        selector.add("dis_payinterest_bank");
        selector.add("dis_subamount");
        selector.add("isgenbysplit");
        selector.add("euqaldifferetype");
        selector.add("isneedsplit");
        selector.add("billoldelestatus");
        selector.add("equalamount");
        selector.add("ispaybyagree");
        selector.add("billlogid");
        selector.add("discountentry.dis_selectbillid");
        selector.add("discountentry.dis_days");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");
        selector.add("isequalsplit");
        selector.add("subentrys");
        selector.add("e_subbillamount");
        selector.add("isnotneedgen");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeetypebase");
        selector.add("isrejectrefundgen");
        selector.add("deducttype");
        selector.add("isdrawfail");
        selector.add("isfaildiscount");
        selector.add("paybillentry");
        selector.add("paybillentry.paybillid");
        selector.add("depositentry.dinterestamount");
        selector.add("entrys.entryisrejectrefund");
        selector.add("entrys.entryisrepay");
        selector.add("entrys.draftbillstatus");
        selector.add("writeoffedpayamountsum");
        selector.add("writeoffedrecamountsum");
        selector.add("writeoffedrecamountsum");
        selector.add("unwriteoffedrecamountsum");
        selector.add("unwriteoffpayamountsum");
        selector.add("writeoffentry.e_writeofftime");
        selector.add("writeoffentry.e_writeoffamount");
        selector.add("writeoffentry.e_batchid");
        selector.add("writeoffentry.e_direction");
        selector.add("writeoffentry");
        selector.add("isalldiscount");
        selector.add("writeoffstatus");
        selector.add("sourcebillentryid");
        selector.add("entrys.changeflag");
        selector.add("entrys.transtatus");
        return selector;
	}
	
	/**
	 * Keeps the ids of drafts locked before the operation so onReturnOperation can release them
	 * whether the operation succeeded or not.
	 */
	public TradeBillDrawBillService(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }

	/**
	 * Runs before process: unless the operation is a draw-fail, every collect trade whose drafts
	 * are still pledged first has those drafts released by the autorlspledge operation on
	 * cdm_receivablebill, and the release trades that produced are completed at once by
	 * dealPledgedToRegistered.
	 */
	@Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        // Holds the outcome of the latest autorlspledge call; the catch block below rethrows only
        // while this is false.
        boolean isSuccess = false;
        Map<String, String> variables = getOperationVariable();
        String isdrawfail = variables.get("isdrawfail");
        // A draw-fail run only marks the trade as failed, so no pledge release happens here; the
        // isDrawDail flag set below also makes afterProcess return early and stops
        // handlerException from undoing credit returns.
        boolean isDrawFail = "y".equals(isdrawfail) ;
        if(isDrawFail){
        	isDrawDail =true;
        	return;
        }
        try {
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject tradeBill = dataEntity.getDataEntity();
				String tradeType = tradeBill.getString("tradetype");
				// Only collect trades need this: a draft still marked pledged has to be released
				// before it can be collected.
				if(DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
					DynamicObjectCollection entry = tradeBill.getDynamicObjectCollection("entrys");
					// Gathers the primary keys of entry drafts whose current draftbillstatus is
					// pledged; a collect trade with none of them is left alone.
					Object[] pledgedArray = entry.stream().filter(o -> "pledged".equals(o.getDynamicObject("draftbill").getString("draftbillstatus") ))
							 .map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
					if(pledgedArray.length == 0) {
						continue;
					}
					// The option makes autorlspledge act as a release-pledge trade tied to this
					// collect trade's id, with the pledged flag set.
					OperateOption option = OperateOption.create();
					option.setVariableValue("tradeType", DraftTradeTypeEnum.RLSPLEDGE.getValue());
					option.setVariableValue("isPledged", "true");
					option.setVariableValue("tradeBillId",tradeBill.getPkValue().toString());
                    OperationResult operationResult = OperationServiceHelper.executeOperate("autorlspledge", "cdm_receivablebill", pledgedArray, option);
                    isSuccess = operationResult.isSuccess();
                    // A failed release aborts the whole operation with the decoded error text,
                    // because isSuccess is still false when the catch block sees the exception.
                    if(!isSuccess){
                        String errMsg = TmcOperateServiceHelper.decodeErrorMsg(operationResult);
                        throw new KDException(new ErrorCode("autorlspledge--Exception", errMsg), errMsg);
                    }
					// Finds the release-pledge trade bills that cover the drafts just released and
					// are still marked pledged, so they can be finished directly instead of
					// waiting for their own confirmation.
					QFilter qFilter = new QFilter("entrys.draftbill.id", QCP.in,operationResult.getSuccessPkIds().toArray());
					qFilter.and(new QFilter("entrys.draftbill.draftbillstatus", QCP.equals,"pledged"));
					qFilter.and(new QFilter("tradetype",QCP.equals,DraftTradeTypeEnum.RLSPLEDGE.getValue()));

					DynamicObject[] draftTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{qFilter});
					if(draftTradeBills.length > 0) {
						Object[] tradeBillIds = Arrays.stream(draftTradeBills).map(o -> o.getLong("id")).toArray();
						dealPledgedToRegistered(tradeBillIds);
					}
				}
			}
		} catch (Exception e) {
        	logger.error(e);
        	if(!isSuccess){
                throw new KDException(new ErrorCode("beforeProcess--Exception", e.getMessage()), e.getMessage());
            }
		}
    }

    /**
     * Confirms each trade bill: it sets each entry's split flag and confirms the drafts through
     * the draft operation service, then applies the trade's effect to each draft or split
     * sub-bill. After that it updates the electronic deal records, may create the counterpart's
     * receivable bill, and derives the header transfer status. Where the trade comes from or was
     * selected by a cas pay bill, it pays that bill and links the drafts to it. All trade bills
     * are saved once at the end.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reads the first entity's bill number for the log, so an empty array fails here with an
        // index exception.
        logger.info("TradeBillDrawBillService is start" + dataEntities[0].getString("billno"));
         Map<String, String> variables = getOperationVariable();
         String isdrawfail = variables.get("isdrawfail");
         boolean isDrawFail = "y".equals(isdrawfail) ;
        // Operation variables arrive as strings; any that is missing counts as false.
        boolean formEleUpdate = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        boolean rejectRefund = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("rejectRefund", "false"));
        boolean isrepayrecall = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("isrepayrecall", "false"));
        boolean isdiscountfailback  = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("discountfailback", "false"));
        // True for repay-recall and reject-refund runs; either one limits the draft handling below
        // to entries that have not already succeeded.
        boolean isRepayOrReJect = rejectRefund || isrepayrecall ;
        boolean autoAllocationCall = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("autoallocation", "false"));
        logger.info("formEleUpdate :" +formEleUpdate +",rejectRefund ,isrepayrecall " +isrepayrecall+",isRepayOrReJect "+isRepayOrReJect + ",autoAllocationCall:"+autoAllocationCall);
        for (DynamicObject data : dataEntities) {
            String tradeType = data.getString("tradetype");
            // A discount fail-back run marks the trade as a failed discount so later steps can
            // tell it apart: entries not yet successful are never split, and amounts are
            // recalculated.
            if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && isdiscountfailback) {
                data.set("isfaildiscount",true);
            }
            boolean isfaildiscount = data.getBoolean("isfaildiscount");
            // Fresh copies of the entry drafts keyed by id; Collectors.toMap throws
            // IllegalStateException if two entries carry the same draft id.
            DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(new DynamicObject[]{data});
            Map<Long, DynamicObject> idAndbillMap = Arrays.stream(draftArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            boolean headIsRepayOrRejectRefund = data.getBoolean("isrepay") || data.getBoolean("isrejectrefund");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            Set<String> needDealPayOffBillSet = new HashSet<>(16);
            Set<Long> needDealCollectBillSet = new HashSet<>(16);
            for (DynamicObject entry : entrys) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                long draftBillId = draft.getLong("id");
                DynamicObject newDraft = idAndbillMap.get(draftBillId);
                BigDecimal usedAmount = newDraft.getBigDecimal("usedamount") ;
                BigDecimal originalsubbillamount = newDraft.getBigDecimal("originalsubbillamount");
                BigDecimal billamt = entry.getBigDecimal("billamt") ;
                // billmedium "2" marks an electronic draft type; for these, and for split trades,
                // an entry needs splitting unless it uses up the rest of the draft.
                boolean isEleDraft = "2".equals(data.getDynamicObject("drafttype").getString("billmedium"));
                if(isEleDraft){
                    // Example: originalsubbillamount 100 with usedamount 40 and billamt 60 gives
                    // 100 == 100, so no split; a billamt of 50 gives 90, which differs, so the
                    // entry needs a split.
                    boolean isRemainBill = originalsubbillamount.compareTo( billamt.add(usedAmount)) == 0 ;
                    if(isRemainBill){
                        entry.set("isneedsplit" ,false);
                    }else{
                        entry.set("isneedsplit" ,true);
                    }
                }else if(DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                    boolean isRemainBill = originalsubbillamount.compareTo( billamt.add(usedAmount)) == 0 ;
                    if(isRemainBill){
                        entry.set("isneedsplit" ,false);
                    }else{
                        entry.set("isneedsplit" ,true);
                    }
                }else {
                    entry.set("isneedsplit" ,false);
                }

                // For a failed discount, an entry that was not transferred successfully is never
                // split, whatever the amount check above decided.
                if(isfaildiscount){
                    String  tranStatus = entry.getString("transtatus") ;
                    if(!DraftTranStatusEnum.SUCCESS.getValue().equals(tranStatus)){
                        entry.set("isneedsplit" ,false);
                    }
                }
                // Keeps the draft status as it was before this confirmation; the release-pledge
                // branch of fillDraftBillInfo later reads oldstatus from completed pledge trades
                // to restore a draft.
                entry.set("oldstatus", entry.getDynamicObject("draftbill").getString("draftbillstatus"));
            }
            // Writes the entry split flags and old statuses to the database before the drafts are
            // confirmed through the draft operation service below.
            SaveServiceHelper.update(new DynamicObject[]{data});
            Map<Long, DynamicObject> billLogIdAndSubBillMap  = new HashMap<>(8);
            // In repay or reject-refund runs, whether set by variable or by the bill's own flags,
            // only successfully transferred entries are looked up for existing split sub-bills
            // instead of confirming all drafts afresh.
            boolean isDealOnlySuccEntry = isRepayOrReJect || headIsRepayOrRejectRefund;
            // Maps a parent draft id to the sub-bill split off it; an empty map means no entry
            // produced a sub-bill.
            billLogIdAndSubBillMap = getSupperIdAndSubRecDyData(formEleUpdate, isDealOnlySuccEntry,  data, isDrawFail);
            Set<DynamicObject> draftBillSet = new HashSet<>();
            Set<Long> recBillSet = new HashSet<>(8);
            boolean isSubmitEle = data.getBoolean("electag");
            Set<Long>  needUpdateSupperEleDraftIdSet = new HashSet<>(16);
            boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equalsIgnoreCase(tradeType);
            boolean isDiscount = DraftTradeTypeEnum.DISCOUNT.getValue().equalsIgnoreCase(tradeType);
            boolean isPledge = DraftTradeTypeEnum.PLEDGE.getValue().equalsIgnoreCase(tradeType);
            for (DynamicObject entry : entrys) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                String tranStatus = entry.getString("transtatus") ;
				String draftBillStatus = draft.getString("draftbillstatus");
				// During repay or reject-refund, an entry already transferred successfully whose
				// draft is not back in the registered status is skipped, so its draft is neither
				// split-flagged nor updated again.
				if((isRepayOrReJect  || headIsRepayOrRejectRefund) && StringUtils.equals(tranStatus,DraftTranStatusEnum.SUCCESS.getValue())
						&&!StringUtils.equals(draftBillStatus,DraftBillStatusEnum.REGISTERED.getValue())){
					continue;
				}
				long draftBillId = draft.getLong("id");
                DynamicObject newDraft = idAndbillMap.get(draftBillId);
                DynamicObject subBill = billLogIdAndSubBillMap.get(draftBillId) ;
                boolean isSplit = false ;
                // When a sub-bill was split off, the sub-bill replaces the parent draft as the
                // object this trade updates, and the entry is forced to count as split.
                if(null != subBill) {
                    newDraft = subBill;
                    isSplit = true ;
                    entry.set("isneedsplit" ,true);
                }else{

                    // With no sub-bill, the entry counts as split exactly when the draft still has
                    // availableamount above zero, e.g. 0.01 gives true and 0 gives false.
                    BigDecimal availableAmount = newDraft.getBigDecimal("availableamount") ;
                    if(BigDecimal.ZERO.compareTo(availableAmount) < 0){
                        entry.set("isneedsplit" ,true);
                    }else{
                        entry.set("isneedsplit" ,false);
                    }
                }
                // A draw-fail marks each remaining entry as failing and leaves its draft
                // untouched.
                if (isDrawFail) {
                    entry.set("transtatus", DraftTranStatusEnum.FAILING.getValue());
                    continue;
                }
                String transtatus = entry.getString("transtatus") ;
                BigDecimal billamt = entry.getBigDecimal("billamt") ;
                // Applies the trade's effect to the draft or sub-bill and adds payoff draft
                // numbers and collect draft ids to the two sets; its boolean result is not used
                // here.
                fillDraftBillInfo(data,formEleUpdate, rejectRefund, isrepayrecall, isdiscountfailback,newDraft,transtatus,needDealPayOffBillSet,needDealCollectBillSet,billamt);
                draftBillSet.add(newDraft);
                recBillSet.add(newDraft.getLong("id"));
                // For a trade neither submitted electronically nor coming from an electronic
                // update, an unsplit draft that already holds the status the trade type targets is
                // passed on to update its linked electronic draft.
                if(!isSubmitEle && !formEleUpdate && !isSplit){
                    String draftBillStatusStr = newDraft.getString("draftbillstatus");
                    if((isEndorse && DraftBillStatusEnum.ENDORSED.getValue().equals(draftBillStatusStr))
                            || (isPledge && DraftBillStatusEnum.PLEDGED.getValue().equals(draftBillStatusStr))
                            || (isDiscount && DraftBillStatusEnum.DISCOUNTED.getValue().equals(draftBillStatusStr)) ){
                        needUpdateSupperEleDraftIdSet.add(newDraft.getLong("id"));
                    }
                }
            }

            // A draw-fail only marks the header as failing and sets isdrawfail; none of the
            // follow-up work in the else branch runs.
            if(isDrawFail){
                data.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                data.set("isdrawfail" ,true);
            }else{
                logger.info("draftBillSet size:" + draftBillSet.size() );
                boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(data.getString("tradetype"));
                // A payoff with deposit deduction repays the surety bills before the drafts are
                // saved; any failure there aborts the operation.
                if(isPayOff){
                    boolean isDeductPosit = data.getBoolean("depositdeduct");
                    if(isDeductPosit){
                        pushGmDepositBill(data);
                    }
                }
                // Saves every draft or sub-bill that fillDraftBillInfo changed in one update call.
                SaveServiceHelper.update(draftBillSet.toArray(new DynamicObject[0]));
                if(EmptyUtil.isNoEmpty(needDealPayOffBillSet)){
                    // Electronic pay deal records are matched by draft number and receive the same
                    // note and circulation status codes that fillDraftBillInfo set on the payoff
                    // drafts.
                    DynamicObject[] elePayDealArr = BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "id,notestatus,billno,cirstatus", new QFilter[]{new QFilter("billno", QCP.in, needDealPayOffBillSet)});
                    if(EmptyUtil.isNoEmpty(elePayDealArr)){
                        logger.info("needDealPayOffBillSet is start");
                        for(DynamicObject elePayDeal: elePayDealArr){
                            elePayDeal.set("notestatus", EleDraftNoteStatusEnum.CS06.getValue());
                            elePayDeal.set("cirstatus", EleDraftCirStatusEnum.TF0501.getValue());
                        }
                        SaveServiceHelper.save(elePayDealArr);
                    }
                }
                if(EmptyUtil.isNoEmpty(needDealCollectBillSet)){
                    logger.info("needDealCollectBillSet is start");
                    // Electronic sign deal records are matched by source draft id and restricted
                    // to the receivebill rptype. The else-if means the electronic-draft update
                    // below runs only when this trade produced no collect drafts.
                    DynamicObject[] eleRecDealArr = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id,notestatus,billno,cirstatus,subrange,rptype", new QFilter[]{new QFilter("sourceid", QCP.in, needDealCollectBillSet), new QFilter("rptype", QCP.equals, "receivebill")});
                    if(EmptyUtil.isNoEmpty(eleRecDealArr)){
                        for(DynamicObject eleRecDeal : eleRecDealArr){
                            eleRecDeal.set("notestatus", EleDraftNoteStatusEnum.CS06.getValue());
                            eleRecDeal.set("cirstatus", EleDraftCirStatusEnum.TF0501.getValue());
                        }
                        SaveServiceHelper.save(eleRecDealArr);
                    }
                }else if(EmptyUtil.isNoEmpty(needUpdateSupperEleDraftIdSet)){
                    Set<DynamicObject>  needUpdateEleDraftSet = TradeBillHelper.dealEleDraftWhenNotEleCall(tradeType, needUpdateSupperEleDraftIdSet);
                    if(EmptyUtil.isNoEmpty(needUpdateEleDraftSet)){
                        SaveServiceHelper.save(needUpdateEleDraftSet.toArray(new DynamicObject[0]));
                    }
                }
                boolean isRepay = data.getBoolean("isrepay") ;
                // Runs before the header status is set, and may trigger pushrece on this trade
                // bill to create the counterpart company's receivable bill.
                genOppRecBill(data, isRepayOrReJect, formEleUpdate);
                boolean isrepaygen = data.getBoolean("isrepaygen");
                boolean isrejectrefund = data.getBoolean("isrejectrefund");
                String headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                logger.info("isSubmitEle is that:" + isSubmitEle + ",formEleUpdate is:" + formEleUpdate + ",isRepay is:" + isRepay + ",isrejectrefund :"+ isrejectrefund + ",isrepaygen :" + isrepaygen);
                // Electronic, repay-generated and discount fail-back trades derive the header
                // status from their entries; other trades simply mark every entry and the header
                // successful.
                if(isSubmitEle || formEleUpdate ||  isrepaygen || isdiscountfailback){
                    // A repay-generated bill that is not an electronic update, a reject refund or
                    // a discount fail-back counts as fully successful.
                    if(!formEleUpdate &&  isrepaygen &&!rejectRefund && !isdiscountfailback){
                        DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                        for(DynamicObject entry:entryList){
                            entry.set("transtatus",DraftTranStatusEnum.SUCCESS.getValue());
                        }

                    }else{
                        // Starts from the stored header status. Example: one successful and one
                        // failing entry give PORSUCCESS; only failing entries give FAILING and
                        // reset electag to "0"; entries in neither state keep the stored value.
                        headTransStatus = data.getString("draftbilltranstatus") ;
                        boolean hasFailedRec = false;
                        boolean hasSuccessRec = false;
                        DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                        for (DynamicObject entry : entryList) {
                            String transStatus = entry.getString("transtatus");
                            if (DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                                hasSuccessRec = true;
                            } else if (DraftTranStatusEnum.FAILING.getValue().equals(transStatus)){
                                hasFailedRec = true;
                            }
                        }
                        if (hasFailedRec && hasSuccessRec) {
                            headTransStatus = DraftTranStatusEnum.PORSUCCESS.getValue();
                        } else if (hasFailedRec) {
                            headTransStatus = DraftTranStatusEnum.FAILING.getValue();
                            data.set("electag", "0");
                        } else if (hasSuccessRec) {
                            headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                        }
                    }
                }else{
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                    for(DynamicObject entry:entryList){
                        entry.set("transtatus",DraftTranStatusEnum.SUCCESS.getValue());
                    }
                }
                data.set("draftbilltranstatus", headTransStatus);
                // When no pay call is needed, the trade may still be linked to a pay bill that
                // selected this endorse bill; a non-empty id then takes the place of sourcebillid
                // below.
                boolean isNeedCallPay = isNeedCallPay(isrepayrecall, rejectRefund, data);
                String sourcePayBillid = "" ;
                if(!isNeedCallPay){
                    sourcePayBillid = DraftHelper.checkReleatedByPayBillSelectEndorseBill(data) ;
                }
                // Amounts are recalculated for endorse and collect trades and for repay-recalled
                // discounts, but only on the electronic paths, and always for failed discounts.
                boolean needReCalcAmount = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) || (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && isrepayrecall)
                         || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType);
                if(((isSubmitEle || formEleUpdate) && needReCalcAmount ) || isfaildiscount  ){
                    // The repay-recall flag is written onto the bill before recalculation so
                    // TradeBillAmountHelper sees the bill as a repay.
                    if(isrepayrecall){
                        data.set("isrepay","1");
                    }
					TradeBillAmountHelper.calcTradeBillAmount(data);
                }
                dealPushTrade(data);

                String billno = data.getString("billno");
                logger.info("billno is that:" + billno +",isRepay is:" + isRepay+ ",rejectRefund is:" + rejectRefund + ",isNeedCallPay is:" + isNeedCallPay);
                // Picks the finish date passed to the pay operation. Example: an endorse trade
                // whose company enables both isallowmodifydate and issucwriteback, with
                // sourcebilltype other than cdm_draftallocation, keeps its entered bizfinishdate
                // or falls back to bizdate; every other non-electronic case uses the current time.
                if(isNeedCallPay || EmptyUtil.isNoEmpty(sourcePayBillid)){
                    Date bizFinishDate =data.getDate("bizdate");
                    boolean isEle = "2".equals(data.getDynamicObject("drafttype").getString("billmedium"));
                    logger.info("isSubmitEle is:" + isSubmitEle + ",isEle:" + isEle);
                    if(isSubmitEle && isEle){
                        bizFinishDate = new Date() ;
                        data.set("bizfinishdate" ,bizFinishDate);
                    }else{
                        String appId = AppMetadataCache.getAppInfo("cdm").getId();
                        boolean isAllowmodifydate = (boolean)TmcParameterHelper.getAppParameter(appId, data.getDynamicObject("company").getLong("id"), "isallowmodifydate");
                        boolean issucwriteback = (boolean)TmcParameterHelper.getAppParameter(appId, data.getDynamicObject("company").getLong("id"), "issucwriteback");
                        String sourceType = data.getString("sourcebilltype");
                        // isFromAllo holds true when sourcebilltype is anything other than
                        // cdm_draftallocation.
                        boolean isFromAllo = !"cdm_draftallocation".equals(sourceType);

                        boolean condition = isEndorse  && isAllowmodifydate && issucwriteback && isFromAllo ;
                        if(!condition){
                            data.set("bizfinishdate", new Date());
                        }else {
                            Date bizFinishDateNew = data.getDate("bizfinishdate") ;
                            if(EmptyUtil.isEmpty(bizFinishDateNew)){
                                data.set("bizfinishdate", data.getDate("bizdate"));
                            }
                        }
                        bizFinishDate =data.getDate("bizfinishdate") ;
                    }
                    logger.info("bizFinishDate is:" + bizFinishDate);
                    String sourcebillid = data.getString("sourcebillid");
                    if(!isNeedCallPay && EmptyUtil.isNoEmpty(sourcePayBillid)){
                        sourcebillid = sourcePayBillid ;
                    }
                    logger.info("sourcebillid is:" + sourcebillid+",sourcePayBillid is:" + sourcePayBillid);
                    // Pays the source cas pay bill; the trade bill's id goes into the draftbillno
                    // parameter, and genPurPay logs failures without throwing them.
                    genPurPay(sourcebillid,data.getString("id"),bizFinishDate);
                }
                // Records the cas_paybill link on the drafts and on the pay bill's draft records;
                // sourcebillid must parse as a long here.
                if(isNeedCallPay || EmptyUtil.isNoEmpty(sourcePayBillid)){
                    String sourcebillid = data.getString("sourcebillid");
                    if(!isNeedCallPay && EmptyUtil.isNoEmpty(sourcePayBillid)){
                        sourcebillid = sourcePayBillid ;
                    }
                    logger.info("sourcebillid is:" + sourcebillid+",sourcePayBillid is:" + sourcePayBillid);
                    long sourCasBillId = Long.parseLong(sourcebillid);
                    DynamicObject[] recBillArr = BusinessDataServiceHelper.load("cdm_receivablebill", "id,"
                            + "releatedcasbillentrys,"
                            + "releatedcasbillentrys.rel_billtype,"
                            + "releatedcasbillentrys.rel_billno,"
                            + "releatedcasbillentrys.rel_billid,"
                            + "releatedcasbillentrys.rel_bizdate,"
                            + "releatedcasbillentrys.rel_billamount,"
                            + "releatedcasbillentrys.rel_isrefuse,"
                            + "releatedcasbillentrys.rel_modifytime,"
                            + "releatedcasbillentrys.rel_createtime",
                            new QFilter[]{ new QFilter("id", QCP.in, recBillSet),new QFilter("rptype", QCP.equals, "receivebill")});

                    Set<DynamicObject> payBillDatas = DraftHelper.getPayBillDatas(recBillSet,sourCasBillId,false,false) ;
                    // In a reject refund the source successful drafts replace the loaded
                    // receivable drafts entirely; in other runs they are added to them.
                    Set<DynamicObject> sourceRecBillSet = DraftHelper.getSourceSuccDraftBillWhenRepay(rejectRefund, isrepayrecall, data);
                    if (EmptyUtil.isNoEmpty(recBillArr)){
                        Set<DynamicObject> recBillDatas = Arrays.stream(recBillArr).collect(Collectors.toSet());
                        if(EmptyUtil.isNoEmpty(sourceRecBillSet)){
							if(!rejectRefund){
								recBillDatas.addAll(sourceRecBillSet);
							}else{
								recBillDatas = sourceRecBillSet;
							}
                        }
                        Set<DynamicObject> needUpdateRecDySet = DraftHelper.updateDratBillCasEntry(recBillDatas, "cas_paybill", "add",sourCasBillId) ;
                        if(EmptyUtil.isNoEmpty(needUpdateRecDySet)){
                            SaveServiceHelper.save(needUpdateRecDySet.toArray(new DynamicObject[0]));
                        }
                    }
                    Set<DynamicObject> needUpdatePayBillDySet = DraftHelper.updateDratBillCasEntry(payBillDatas, "cas_paybill", "add",sourCasBillId);
                    if(EmptyUtil.isNoEmpty(needUpdatePayBillDySet)){
                        SaveServiceHelper.save(needUpdatePayBillDySet.toArray(new DynamicObject[0]));
                    }
                }
                // Guarantees a finish date for paths that never set one, such as trades that call
                // no pay bill.
                Date bizfinishdate = data.getDate("bizfinishdate");
                if (bizfinishdate == null) {
                    data.set("bizfinishdate", new Date());
                }

                // Sets the write-off defaults only after the header status is final, because they
                // depend on it.
                setWriteOffAmountDefaultValue(data);
            }
        }
        // One save for every trade bill, draw-fail ones included, after all per-bill changes.
        TmcDataServiceHelper.save(dataEntities);
        logger.info("TradeBillDrawBillService is end!");

    }

    /**
     * Decides whether the source cas pay bill must be paid. This needs source "cas", a non-zero
     * sourcebillid and no repay recall; then a plain trade or a reject refund always pays, while a
     * repay or repay-generated trade pays only if TradeBillHelper's amount check passes.
     */
    private boolean isNeedCallPay(boolean isrepayrecall,  boolean rejectRefund,DynamicObject data ) {
        boolean isNeedCallPay = false;
        long sourceId = data.getLong("sourcebillid");
        String src = data.getString("source");
        boolean isRepay = data.getBoolean("isrepay");
        boolean isrepaygen = data.getBoolean("isrepaygen");
        boolean isFromCas = !EmptyUtil.isEmpty(sourceId) && "cas".equals(src) && !isrepayrecall;
        if (isFromCas) {
            if ((!isRepay && !isrepaygen)|| rejectRefund ) {
                isNeedCallPay = true;
            } else {
                isNeedCallPay = TradeBillHelper.checkCasPayAmountAndDraftAmount(sourceId, false, data);
            }
        }
        return isNeedCallPay;
    }

    /**
     * For trades sourced from a draft allocation, not failed and not a repay, synchronises the
     * allocation bill and then puts split drafts into the pool; a failed sync aborts afterProcess
     * with a business exception.
     */
    private void syncAllocBill(DynamicObject data) {
        String headTransStatus = data.getString("draftbilltranstatus");
        boolean isRepay = data.getBoolean("isrepay") ;
        String sourceType = data.getString("sourcebilltype");
        logger.info("headTransStatus is:" + headTransStatus + ",sourceType is:" + sourceType + ",isRepay is:" + isRepay);
        if (!DraftTranStatusEnum.FAILING.getValue().equals(headTransStatus) && "cdm_draftallocation".equals(sourceType) && !isRepay) {
            logger.info("sync allocation is start:" + data.getString("billno"));
            boolean isSuccess = new TradeBillSyncTransBillService(data).sync();
            if (!isSuccess) {
                throw new KDBizException(
                        ResManager.loadKDString("票据调度单同步失败", "TradeBillDrawBillService_0", "tmc-cdm-business",
                                new Object[0]));
            }
            dealIntoPool(data);
        }
        logger.info("sync allocation is end:" + data.getString("billno"));
    }

    /**
     * Drafts of split-flagged entries whose billpool is 0 are sent through intopool; any exception
     * is only logged, so a pool failure never stops the allocation sync.
     */
    private void dealIntoPool(DynamicObject data) {
        try {
            logger.info("sync allocation is end and start to into pool:" + data.getString("billno"));
            Set<Long>  draftBillIdSet =(Set)data.getDynamicObjectCollection("entrys").stream().filter(e -> e.getBoolean("isneedsplit")).map(x -> x.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
            if(EmptyUtil.isNoEmpty(draftBillIdSet)){
                QFilter poolQFilter = new QFilter("billpool",QCP.equals,0) ;
                QFilter idQFilter = new QFilter("id", QCP.in,draftBillIdSet);
                DynamicObject[] subBillArr = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billno,billpool", new QFilter[]{idQFilter,poolQFilter});
                if(EmptyUtil.isNoEmpty(subBillArr)){
                    TmcOperateServiceHelper.execOperate("intopool", "cdm_receivablebill", subBillArr, OperateOption.create());
                }else{
                    logger.info("subBillArr is null");
                }
            }
        }catch (Exception e) {
            logger.error("intopool has exception:",e);
        }
    }

	/**
	 * Creates the counterpart company's receivable bill through pushrece when an endorse or
	 * allocation trade goes to a company that is a bankroll organisation and accepts counterpart
	 * notes. Entries whose counterpart already holds a matching receivable are first flagged
	 * isnotneedgen so pushrece skips them.
	 */
	private void genOppRecBill(DynamicObject data,boolean isRepayOrReJect,boolean formEleUpdate) {
	    String tradeType = data.getString("tradetype") ;
        String payeeType = data.getString("payeetypetext") ;
        DynamicObject beenDorSorObj = data.getDynamicObject("beendorsor");
        long companyId = 0l;
        if(EmptyUtil.isNoEmpty(beenDorSorObj)) {
            // Cache key is "<payeetypetext>-<beendorsor id>"; only a company id actually found is
            // cached, so misses are looked up again on the next bill.
            String keyStr = payeeType + "-" + beenDorSorObj.getLong("id");
            if (EmptyUtil.isNoEmpty(findCompanyIdMap.get(keyStr))) {
                companyId = findCompanyIdMap.get(keyStr);
            } else {
                Object companyIdByFind = PayableBillHelp.getCompanyIdByBeen(data);
                if (EmptyUtil.isNoEmpty(companyIdByFind)) {
                    companyId = (Long) companyIdByFind;
                    findCompanyIdMap.put(keyStr, companyId);
                }
            }
        }
		String billSourceStr = data.getString("source") ;
		boolean isFromAoll = false ;
		// Note the source value "cdm-draftallocate" differs from the sourcebilltype value
		// "cdm_draftallocation" tested elsewhere.
		if("cdm-draftallocate".equals(billSourceStr)){
			isFromAoll = true ;
		}
		boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType);
        logger.info("isFromAoll is that:" + isFromAoll + ",companid is that:" + companyId + "isEndorse:" + isEndorse + "formEleUpdate:" + formEleUpdate);
		if(EmptyUtil.isNoEmpty(companyId) && (isEndorse || isFromAoll)){
            logger.info("is start oppnote");
            boolean isReceiveOppNote = false ;
            // Per-company caches, kept for this service instance, avoid repeating the parameter
            // lookup and the bos_org query for every trade bill.
            if(EmptyUtil.isNoEmpty(hasSysParamIdMap.get(companyId))){
                isReceiveOppNote = hasSysParamIdMap.get(companyId);
            }else{
                isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isreceiveoppnote");
                hasSysParamIdMap.put(companyId, isReceiveOppNote);
            }
            boolean exsitCompany = false;
            if(EmptyUtil.isNoEmpty(hasBankRollCompanyIdMap.get(companyId))){
                exsitCompany = hasBankRollCompanyIdMap.get(companyId);
            }else{
                DynamicObject bankrollDy = QueryServiceHelper.queryOne("bos_org", "id,fisbankroll", new QFilter[] {new QFilter("id", "=", companyId), new QFilter("fisbankroll", "=", "1")});
                exsitCompany = EmptyUtil.isNoEmpty(bankrollDy);
                hasBankRollCompanyIdMap.put(companyId, exsitCompany);
            }

            String autoAllocationStr = (String) getOperationVariable().get("autoallocation");
            boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
            logger.info("isRepayOrReJect is:" + isRepayOrReJect + ",autoAllocation is:" + autoAllocation + ",isReceiveOppNote is:" + isReceiveOppNote
                    + "companyId is:" + companyId + "is isbankroll?" + exsitCompany);
            // The autoallocation variable or an allocation source can stand in for the company's
            // isreceiveoppnote parameter, but the company must always be a bankroll organisation.
            if(exsitCompany  && ( isReceiveOppNote || autoAllocation || isFromAoll) ){
                DynamicObjectCollection selectedReceivableBills =data.getDynamicObjectCollection("entrys");
                String selectFields = "id,subbillrange,billno,company,delivername";
                String settlementType = data.getDynamicObject("drafttype").getString("settlementtype");
                for(DynamicObject selectedReceivableBill :selectedReceivableBills ){
                    boolean isSplit = selectedReceivableBill.getDynamicObject("draftbill").getBoolean("issplit");
                    String draftBillNo = selectedReceivableBill.getDynamicObject("draftbill").getString("draftbillno");
                    String transtatus = selectedReceivableBill.getString("transtatus");
                    boolean isSucc = DraftTranStatusEnum.SUCCESS.getValue().equals(transtatus);
                    long recBillId = selectedReceivableBill.getDynamicObject("draftbill").getLong("id");
                    boolean isNotneedgen = selectedReceivableBill.getBoolean("isnotneedgen");
                    logger.info("draftBillNo is isNotneedgen :" + isNotneedgen );
                    // An entry qualifies in normal runs unless it is flagged reject-refund or
                    // repay, and in repay or reject runs only if it succeeded; everything else is
                    // marked as needing no receivable.
                    if((!isRepayOrReJect && !selectedReceivableBill.getBoolean("entryisrejectrefund")&& !selectedReceivableBill.getBoolean("entryisrepay"))|| isSucc){
                        if(isNotneedgen){
                            selectedReceivableBill.set("isnotneedgen", true);
                            logger.info("draftBillNo is rejectRefund but failed:" + draftBillNo);
                        }else{
                            selectedReceivableBill.set("isnotneedgen", false);
                            // Looks for another live receivable for the same draft number that is
                            // registered, not in billstatus H, not this draft, and of a compatible
                            // settlement type, where business and bank drafts count as one group.
                            QFilter statusFilter = new QFilter("draftbillstatus", QCP.equals,DraftBillStatusEnum.REGISTERED.getValue());
                            QFilter noteNoFilter = new QFilter("draftbillno", QCP.equals,draftBillNo);
                            QFilter rpTypeFilter = new QFilter("rptype", QCP.equals,"receivebill");
                            QFilter billStatusFilter = new QFilter("billstatus", QCP.not_equals,"H");
                            QFilter idFilter = new QFilter("id", QCP.not_equals,recBillId);
                            QFilter settlementTypeFilter = null ;
                            if(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue()) ){
                                settlementTypeFilter = new QFilter("draftbilltype.settlementtype", QCP.in,new String[]{SettleMentTypeEnum.BUSINESS.getValue(),SettleMentTypeEnum.BANK.getValue()}) ;
                            }else{
                                settlementTypeFilter =  new QFilter("draftbilltype.settlementtype", QCP.equals,settlementType) ;
                            }
                            DynamicObject[] recBillColl = TmcDataServiceHelper.load("cdm_receivablebill", selectFields,
                                    new QFilter[]{statusFilter,noteNoFilter,settlementTypeFilter,rpTypeFilter,billStatusFilter,idFilter});
                            // This unfiltered result is only written to the log.
                            DynamicObject[] recBillCollnew = TmcDataServiceHelper.load("cdm_receivablebill", selectFields,
                                    new QFilter[]{noteNoFilter});
                            // Unsplit draft: generation is skipped if any match was delivered by
                            // this trade's company and belongs to the counterpart company.
                            if(!isSplit && recBillColl.length > 0){
                                logger.info(" not split recBillColl is that:" + recBillColl.length + ", is that:" +  Arrays.stream(recBillColl).map(e -> e.getString("billno")).collect(Collectors.toSet()));
                                logger.info(" not split recBillCollnew is that:" + recBillCollnew.length + ", is that:" +  Arrays.stream(recBillCollnew).map(e -> e.getString("billno")).collect(Collectors.toSet()));
                                boolean isNotNeedGen = isExistBeendorBill( recBillColl, data, companyId) ;
                                selectedReceivableBill.set("isnotneedgen", isNotNeedGen);
                            }else if(isSplit && recBillColl.length >0){
                                logger.info("recBillColl is that:" + recBillColl.length + ", is that:" +  Arrays.stream(recBillColl).map(e -> e.getString("billno")).collect(Collectors.toSet()));
                                logger.info(" not split recBillCollnew is that:" + recBillCollnew.length + ", is that:" +  Arrays.stream(recBillCollnew).map(e -> e.getString("billno")).collect(Collectors.toSet()));


                                // subbillrange holds "start-end", e.g. "1-500" gives 1 and 500;
                                // every existing receivable whose range DraftHelper reports as
                                // repeating triggers the company check over the whole result set.
                                String subBillRange = selectedReceivableBill.getDynamicObject("draftbill").getString("subbillrange") ;
                                Long startFlag =Long.valueOf(subBillRange.split("-", -1)[0]);
                                Long endFlag = Long.valueOf(subBillRange.split("-", -1)[1]);
                                for (DynamicObject receivableBill : recBillColl) {
                                    String subBillRangeFrombase = receivableBill.getString("subbillrange");
                                    if(DraftHelper.isRepeatDraftBillNo(subBillRangeFrombase ,startFlag,endFlag)){
                                        boolean isNotNeedGen = isExistBeendorBill( recBillColl, data, companyId) ;
                                        logger.info("isNotNeedGen is that:" +isNotNeedGen);
                                        selectedReceivableBill.set("isnotneedgen", isNotNeedGen);
                                    }
                                }
                            }else{
                                logger.info("recBillColl is null:");
                            }
                        }
                    }else{
                        selectedReceivableBill.set("isnotneedgen", true);
                        logger.info("draftBillNo is rejectRefund but failed:" + draftBillNo);
                    }
                }
                // Draft numbers that still need a counterpart receivable; with none left the
                // method returns before pushrece.
                List<String> needGenDraftBillNos = selectedReceivableBills.stream().filter(o1 -> !o1.getBoolean("isnotneedgen")).map(v -> v.getDynamicObject("draftbill").getString("draftbillno")).collect(Collectors.toList());
                logger.info("needGenDraftBillNos size:" + needGenDraftBillNos.size() + ",needGenDraftBillNos:" +
                        SerializationUtils.toJsonString(needGenDraftBillNos));
                if(EmptyUtil.isEmpty(needGenDraftBillNos)) {
                    return ;
                }
                // Stores the isnotneedgen flags before pushrece runs against this trade bill.
                SaveServiceHelper.update(new DynamicObject[]{data});
                boolean isNeedPushRecBill = DraftHelper.juadgeIsFromEleButNoConsetAcc(data, formEleUpdate) ;
				if(isNeedPushRecBill) {
					logger.info("start to  is pushrece");
					OperateOption operateOption = OperateOption.create();
					if(isFromAoll){
						operateOption.setVariableValue("autoallocation","y");
					}
					OperationResult operationResult = TmcOperateServiceHelper.execOperate("pushrece", "cdm_drafttradebill", new DynamicObject[]{data}, operateOption);
                    // pushrece errors are gathered and logged only; they do not fail the
                    // confirmation.
                    if(EmptyUtil.isNoEmpty(operationResult) && EmptyUtil.isNoEmpty((Object) operationResult.getAllErrorInfo())) {
                        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
                        List<String> errorList = new ArrayList<>(8);
                        for(OperateErrorInfo opinfo: allErrorInfo) {
                            errorList.add(opinfo.getMessage());
                        }
                        logger.info("pushrece has exception:" +   SerializationUtils.toJsonString(errorList));
                    }
				}
                // Resets the flags in memory afterwards; process saves them with the trade bill at
                // its end.
                for(DynamicObject selectedReceivableBill :selectedReceivableBills ){
                    selectedReceivableBill.set("isnotneedgen", false);
                }
			}
		}
	}

    /**
     * Returns true when any candidate receivable names this trade's company as its deliverer and
     * belongs to the given counterpart company, meaning the counterpart already has the bill.
     */
    private boolean isExistBeendorBill(DynamicObject[] recBillColl,DynamicObject data,long beendorsorCompanyId) {
        boolean isNotNeedGen = false ;
        String companyName = data.getDynamicObject("company").getString("name");

        for (DynamicObject receivableBill : recBillColl) {
            long billCompanyId = receivableBill.getDynamicObject("company").getLong("id");
            String deliverName = receivableBill.getString("delivername");
            if(EmptyUtil.equals(deliverName,companyName) && beendorsorCompanyId == billCompanyId){
                isNotNeedGen = true ;
                break ;
            }
        }
        return isNotNeedGen;
    }


    /**
     * Returns parent-draft id to split sub-bill for this trade. In repay or reject runs it reads
     * split bill logs of successful entries, loads their sub-bills, and then confirms only if
     * LockDraftHelper found drafts to operate on. Otherwise it always confirms all drafts and
     * takes the sub-bills from the confirm results. Both paths write returned log ids back onto
     * the entries.
     */
    private Map<Long, DynamicObject> getSupperIdAndSubRecDyData(boolean formEleUpdate, boolean isRepayOrReJect, DynamicObject data, boolean isDrawFail) {
        Map<Long, DynamicObject> billLogIdAndSubBillMap = new HashMap<>(8);
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        if(isRepayOrReJect){
            Set<Long> billLogIdSet = new HashSet<>() ;
            for(DynamicObject entry: entrys){
                String transStatus= entry.getString("transtatus") ;
                if(DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)){
                    long billlogid = entry.getLong("billlogid");
                    billLogIdSet.add(billlogid);
                }
            }
            if(EmptyUtil.isNoEmpty(billLogIdSet)){
                DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log",
                        "id,splitedsubbillid,issplit",
                        new QFilter[]{new QFilter("id", QCP.in, billLogIdSet),new QFilter("issplit",QCP.equals,"1")});
                if(EmptyUtil.isNoEmpty(draftbillLogs)){
                    // Bill logs flagged issplit hold the id of the sub-bill created; the sub-bills
                    // are keyed by supperbillid, and two sub-bills with the same parent would make
                    // toMap throw.
                    Set<Long> subBillRecIdSet = Arrays.stream(draftbillLogs).map(e -> e.getLong("splitedsubbillid")).collect(Collectors.toSet());
                    DynamicObject[] subBillArr =
                            BusinessDataServiceHelper.load(subBillRecIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                    billLogIdAndSubBillMap = Arrays.stream(subBillArr).collect(Collectors.toMap(e -> e.getLong("supperbillid"), e -> e)) ;
                }
            }
            IDraftOperateService instance = IDraftOperateService.getInstance();
            DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(formEleUpdate, data,0L, isRepayOrReJect);
            boolean isequalsplit = data.getBoolean("isequalsplit");
            draftOperateInfo.setIsequalsplit(isequalsplit);
            draftOperateInfo.setDrawfail(isDrawFail);
            if (!EmptyUtil.isEmpty(draftOperateInfo.getDraftOperateSubInfoList())) {
                // Confirmation runs only when there are sub-operations, so a repay whose drafts
                // all succeeded earlier makes no confirm call.
                List<DraftOperateResultInfo> draftOperateResultList = instance.confirm(draftOperateInfo);
                fillBillLogId(data,draftOperateResultList);
            }
        }else{
            IDraftOperateService instance = IDraftOperateService.getInstance();
            DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(formEleUpdate, data,0L,false );
            boolean isequalsplit = data.getBoolean("isequalsplit");
            draftOperateInfo.setIsequalsplit(isequalsplit);
            draftOperateInfo.setDrawfail(isDrawFail);
            List<DraftOperateResultInfo> draftOperateResultInfoList = instance.confirm(draftOperateInfo);
            fillBillLogId(data,draftOperateResultInfoList);
            // Only results carrying a sub-bill enter the map; a draft returned twice would make
            // toMap throw.
            billLogIdAndSubBillMap = draftOperateResultInfoList.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSubBillDy())).collect(Collectors.toMap(e ->e.getDraftId(),e -> e.getSubBillDy()));
        }
        return billLogIdAndSubBillMap;
    }

    /**
     * Fills billlogid on entries that have none, using the log id the confirm call returned for
     * that draft; entries that already have a log id keep it.
     */
    private void fillBillLogId(DynamicObject data, List<DraftOperateResultInfo> draftOperateResultInfoList) {
        Map<Long, Long> draftIdAndLogIdMap = draftOperateResultInfoList.stream().collect(Collectors.toMap(e -> e.getDraftId(), e -> e.getLogid()));
        DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entrys");
        for(DynamicObject entry : dynamicObjectCollection){
            long draftId = entry.getDynamicObject("draftbill").getLong("id");
            long logId = entry.getLong("billlogid");
            if(EmptyUtil.isEmpty(logId) && EmptyUtil.isNoEmpty(draftIdAndLogIdMap)){
                Long logIdFromNewAdd = draftIdAndLogIdMap.get(draftId);
                if(EmptyUtil.isNoEmpty(logIdFromNewAdd)){
                    entry.set("billlogid", logIdFromNewAdd);
                }
            }
        }
    }

    /**
     * Runs trade-specific follow-up pushes. Reject-refund-generated trades may close their
     * allocation entry and collect their source pay bills. Refunds collect pay bills per draft and
     * reverse them through redOrderOffset. Payoffs with inner-account drafts push an inner
     * deduction, and non-equal splits push the split bills.
     */
    private void dealPushTrade(DynamicObject data) {
        boolean isReFund = DraftTradeTypeEnum.REFUND.getValue().equals(data.getString("tradetype"));
        boolean iSplit = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(data.getString("tradetype"));
        boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(data.getString("tradetype"));
        boolean isequalsplit = data.getBoolean("isequalsplit") ;
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        Set<Long> paybillIds = new HashSet<>(8);

        boolean isrejectrefundgen = data.getBoolean("isrejectrefundgen");
        long draftTradeBillId = data.getLong("id");
        // A reject-refund-generated trade traces back to the trade it came from; if that trade
        // came from an allocation whose own source pay bill no longer exists, the allocation entry
        // is marked finished with a failed status.
        if(isrejectrefundgen && EmptyUtil.isNoEmpty(draftTradeBillId)){
            String source = data.getString("source");
            if ("drafttradebill".equals(source)) {
                long sourceBillId = data.getLong("sourcebillid") ;
                if(EmptyUtil.isNoEmpty(sourceBillId)){
                    DynamicObject draftDy = QueryServiceHelper.queryOne("cdm_drafttradebill","id,sourcebillentryid,source,sourcebillid",
                            new QFilter[]{new QFilter("id", QCP.equals,sourceBillId )});
                    String sourceStr = draftDy.getString("source") ;
                    if("cdm-draftallocate".equals(sourceStr)){
                        long sourceBillIdByTrade = draftDy.getLong("sourcebillid");
                        long sourceEntryId = draftDy.getLong("sourcebillentryid");
                        DynamicObject[] draftAllocArr = BusinessDataServiceHelper.load("cdm_draftallocation", "sourcebillid,transstatus,entryentity,e_draftbill,e_transfinish,e_transoptionstatus",
                                new QFilter[]{new QFilter("id", QCP.equals,sourceBillIdByTrade )});
                        if(EmptyUtil.isNoEmpty(draftAllocArr)) {
                            DynamicObject draftAlloc = draftAllocArr[0];
                            long allocSourceBillId = draftAlloc.getLong("sourcebillid") ;
                            boolean existsByAlloc = QueryServiceHelper.exists("cas_paybill", allocSourceBillId);
                            if (!existsByAlloc) {
                            DynamicObjectCollection allocEntrys = draftAlloc.getDynamicObjectCollection("entryentity");
                            boolean isHasProcess = false ;
                                for (DynamicObject allocEntry : allocEntrys) {
                                    long allocentryId = allocEntry.getLong("id");
                                    if (sourceEntryId == allocentryId) {
                                        allocEntry.set("e_transfinish", true);
                                        allocEntry.set("e_transoptionstatus", "fail");
                                    }
                                    // Example: of three allocation entries, two already finished
                                    // and the third matched here, none remains unfinished, so the
                                    // allocation header becomes finished.
                                    if(!allocEntry.getBoolean("e_transfinish")){
                                        isHasProcess = true ;
                                    }
                                }
                                if(!isHasProcess){
                                    draftAlloc.set("transstatus","finished");
                                }
                                SaveServiceHelper.save(draftAllocArr);
                            }
                        }

                    }
                }
            }
            // The cas pay bills this trade was pushed from are found through BOTP source tracking.
            Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[]{draftTradeBillId});
            if(EmptyUtil.isNoEmpty(sourceBillsMap)){
                HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");
                if(EmptyUtil.isNoEmpty(payBillIds)){
                    paybillIds.addAll(payBillIds) ;
                }
            }
        }else if (isReFund) {
            // A refund collects, per draft, the cas pay bills DraftHelper finds for it.
            entrys.stream().map(item -> item.getDynamicObject("draftbill").getLong("id")).forEach(draftBillId -> {
               List<Long> tBillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
               paybillIds.addAll(tBillIds);
            });
        }

        if (isPayOff) {
           // Only drafts with a non-empty inner account trigger the pushifmdeduction operation,
           // which runs once on the whole trade bill.
           Set<Long> draftIdSet = entrys.stream()
                    .filter(item-> EmptyUtil.isNoEmpty(item.getDynamicObject("draftbill").getDynamicObject("inneraccount")) &&
                            EmptyUtil.isNoEmpty(item.getDynamicObject("draftbill").getDynamicObject("inneraccount").getLong("id")))
                    .map(item -> item.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(draftIdSet)) {
                OperateOption operateOption = OperateOption.create();
                TmcOperateServiceHelper.execOperate("pushifmdeduction", "cdm_drafttradebill",
                        new DynamicObject[]{data}, operateOption);
            }
        }

        logger.info("isReFund,paybillIds.size:" + paybillIds.size());
        // Reversal happens only for refund trades that found at least one pay bill.
        if (isReFund && entrys != null && paybillIds.size()>0) {
            redOrderOffset(data, entrys,isrejectrefundgen);
        }
        if(iSplit && !isequalsplit){
            // The receivable or payable side is taken from the first entry's draft rptype, so all
            // entries are taken to share one side.
            String rpType = data.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getString("rptype");
            boolean isRec = rpType.equals("receivebill");
            pushSplitBill(data, isRec);
        }
    }

	/**
	 * Applies the trade's effect to one draft or sub-bill: new status, electronic status, pledge
	 * fields, interest and redeem progress, endorsee and payee, and per-type extras. It returns
	 * true when the draft is skipped because an entry that did not succeed belongs to a repay,
	 * reject-refund or fail-back run.
	 */
	private boolean fillDraftBillInfo(DynamicObject tradeBill,boolean formEleUpdate, boolean rejectRefund, boolean isrepayrecall, boolean isdiscountfailback, DynamicObject draft, String transStatus, Set<String> needDealPayOffBillSet,Set<Long> needDealCollectBillSet,BigDecimal billamt) {
        long billId = draft.getLong("id");
        boolean isSubmitEle = draft.getBoolean("electag");
        boolean isRepay = tradeBill.getBoolean("isrepay") ;
        Date bizdate = tradeBill.getDate("bizdate");
        // Without a business date the current time is used, e.g. for returning the credit limit.
        if(EmptyUtil.isEmpty(bizdate)){
            bizdate = new Date();
        }
        boolean isrejectrefund = tradeBill.getBoolean("isrejectrefund");
        boolean isEleBills = "2".equals(tradeBill.getDynamicObject("drafttype").getString("billmedium"));
        logger.info("isSubmitEle is that:" + isSubmitEle + ",formEleUpdate is:" + formEleUpdate + ",isRepay is:" + isRepay
                + ",isrejectrefund :"+ isrejectrefund + ",rejectRefund :"+rejectRefund + ",isrepayrecall:"+
                isrepayrecall+",bizdate:" + bizdate + ",transStatus is:" + transStatus);
        // Example: a repay trade whose entry is still failing leaves the draft unchanged; a
        // discount fail-back still marks the draft's transfer as successful.
        if (!DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus) && (isrepayrecall ||
                rejectRefund || isRepay || isrejectrefund || isdiscountfailback)) {
            logger.info("bill " +  billId + "is continue because transStatus is " + transStatus);
            if(isdiscountfailback){
                draft.set("draftbilltranstatus",DraftTranStatusEnum.SUCCESS.getValue());
            }
            return true;
        }
        draft.set("draftbilltranstatus",DraftTranStatusEnum.SUCCESS.getValue());
        String tradeType = tradeBill.getString("tradetype") ;
        boolean isequalsplit = tradeBill.getBoolean("isequalsplit");
        String draftStatus = "";
        // Release pledge restores the status the draft had before its latest completed pledge
        // trade; for an equal-split sub-bill that trade is found by the parent id. Without such a
        // trade the draft goes back to registered, and all pledge fields are cleared.
        if("rlspledge".equals(tradeType)) {
            boolean isequalbill = draft.getBoolean("isequalbill");
            boolean isfromequalspilt = draft.getBoolean("isfromequalspilt");
            long draftPkId = draft.getLong("id");
            if(isfromequalspilt && isequalbill){
                draftPkId=  draft.getLong("supperbillid");
            }

            DynamicObject[] tradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "tradetype,entrys.oldstatus,entrys.draftbill,createtime",
                    new QFilter[]{new QFilter("entrys.draftbill.id", QCP.in, new Object[]{draftPkId}), new QFilter("tradetype", QCP.equals, "pledge"), new QFilter("billstatus",QCP.equals,"C")}
                    , "createtime desc");
            if(EmptyUtil.isNoEmpty(tradeBills)){
                DynamicObjectCollection entrys = tradeBills[0].getDynamicObjectCollection("entrys");
                for(DynamicObject entry : entrys) {
                    if(draftPkId == entry.getDynamicObject("draftbill").getLong("id")){
                        draftStatus = entry.getString("oldstatus");
                        break;
                    }
                }
            }else{
                logger.info("tradeBills is null");
                draftStatus = DraftBillStatusEnum.REGISTERED.getValue();
            }
            draft.set("pledgeenddate",null);
            draft.set("pledgeetype",null);
            draft.set("pledgeetext",null);
            draft.set("pledgeetypebase",null);
            draft.set("pledgeebase",null);
            draft.set("pledgeeaccounttext",null);
            draft.set("pledgeeaccount",null);
            draft.set("pledgeeopenbank",null);
            // For electronic drafts without a circulation status the electronic draft status is
            // set; with one, the circulation status is updated instead.
            if(isEleBills){
                String elccirculatestatus = draft.getString("elccirculatestatus");
                if(EmptyUtil.isEmpty(elccirculatestatus)){
                    draft.set("eledraftstatus", "releaseofedgsigned");
                }else{
                    draft.set("elccirculatestatus", "TF0301");
                }
            }
        }else if ( DraftTradeTypeEnum.RETRIEVE.getValue().equals(tradeType)) {
            draftStatus = DraftBillStatusEnum.REGISTERED.getValue();
        } else {
            // Every other trade type maps directly to its target draft status.
            draftStatus = DraftBillStatusEnum.getValue(tradeType);
        }
        // Sums this entry's amount with the entry amounts of successful payinterest trades on the
        // draft. Example: amount 1000, earlier 600 plus this 400 equals 1000, so the draft is
        // marked fully paid.
        if(DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType) ){
            QFilter filter = new QFilter("entrys.draftbill.id", QCP.equals, billId);
            filter.and("tradetype",QCP.equals,"payinterest") ;
            filter.and("draftbilltranstatus",QCP.equals,"success") ;
            BigDecimal allBillAmt = billamt ;
            try (
                    DataSet rows = QueryServiceHelper.queryDataSet("TradeBillDrawBillService_payinterest",
                            "cdm_drafttradebill", "entrys.billamt", filter.toArray(), null)) {
                for (Row row : rows) {
                    BigDecimal amt = row.getBigDecimal("entrys.billamt") ;
                    allBillAmt = allBillAmt.add(amt) ;
                }
            }
            if(allBillAmt.compareTo(draft.getBigDecimal("amount"))==0){
                draft.set("ispayinterest","1");
            }
        }
        // Redeem accumulates: 300 already redeemed plus 200 now gives 500, and with amount 500 the
        // draft is marked redeemed.
        if(DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)){
            draft.set("redeemamount",draft.getBigDecimal("redeemamount").add(billamt)) ;
            if(draft.getBigDecimal("amount").compareTo(draft.getBigDecimal("redeemamount"))==0){
                draft.set("redeem","1");
            }
        }
        // Payinterest and redeem never change the draft status; a non-equal split takes the new
        // status, and an equal split leaves it.
        if( "payinterest".equals(tradeType) || (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType) )){
        }else{
            boolean isSplitTradeType = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType);
            if(isSplitTradeType){
                if(!isequalsplit){
                    draft.set("draftbillstatus", draftStatus);
                }
            }else{
                draft.set("draftbillstatus", draftStatus);
            }
            if(isEleBills) {
                String elccirculatestatus = draft.getString("elccirculatestatus");
                if(EmptyUtil.isEmpty(elccirculatestatus)) {
                    String eleStatusStr = setBillEleStatus(tradeType);
                    if (EmptyUtil.isNoEmpty(eleStatusStr)) {
                        draft.set("eledraftstatus", eleStatusStr);
                    }
                }
            }
        }

        // The pledge end date is capped at the draft's expiry, e.g. an end after expiry stores the
        // expiry date.
        if(DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)){
            Date draftbillexpiredate = draft.getDate("draftbillexpiredate");
            Date pledgeDate = tradeBill.getDate("pledgeenddate");
            if(pledgeDate.compareTo(draftbillexpiredate) > 0){
                draft.set("pledgeenddate", draftbillexpiredate);
            }else {
                draft.set("pledgeenddate", pledgeDate);
            }

            draft.set("pledgeetype",tradeBill.getString("pledgeetype"));
            draft.set("pledgeetext",tradeBill.getString("pledgeetext"));
            draft.set("pledgeetypebase",tradeBill.getString("pledgeetypebase"));
            DynamicObject pledgeebase = tradeBill.getDynamicObject("pledgeebase");
            if(EmptyUtil.isNoEmpty(pledgeebase)) {
                draft.set("pledgeebase", pledgeebase.getPkValue());
            }
            draft.set("pledgeeaccounttext",tradeBill.getString("pledgeeaccounttext"));
            draft.set("pledgeeaccount",tradeBill.get("pledgeeaccount"));
            DynamicObject pledgeeopenbank = tradeBill.getDynamicObject("pledgeeopenbank");
            if(EmptyUtil.isNoEmpty(pledgeeopenbank)){
                draft.set("pledgeeopenbank",pledgeeopenbank.getPkValue());
            }
        }

        String beendorsor = tradeBill.getString("beendorsortext");
        if (!EmptyUtil.isEmpty(beendorsor)){
            draft.set("beendorsor", beendorsor);
        }
        String recBodyName = tradeBill.getString("recbodyname");
        if (EmptyUtil.isNotBlank(recBodyName)) {
            draft.set("recbody", recBodyName);
        }
        draft.set("use", tradeBill.get("description"));

        // Payoff returns the payable draft's credit limit, which is recorded so handlerException
        // can undo it, and queues the draft number for the electronic pay deal update.
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            DynamicObject payableBill = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_payablebill");
            DynamicObject creditLimit = payableBill.getDynamicObject("creditlimit");
            if (creditLimit != null) {
                returnCreditLimit(payableBill,bizdate);
            }
            draft.set("eledraftstatusnew", EleDraftNoteStatusEnum.CS06.getValue());
            draft.set("elccirculatestatus", EleDraftCirStatusEnum.TF0501.getValue());

            needDealPayOffBillSet.add(draft.getString("draftbillno"));

        } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
            draft.set("isrefund", "1");
            draft.set("refunddesc", tradeBill.getString("refunddesc"));
        } else if(DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)){
            draft.set("isrefund", "0");
        }else if(DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)){
            draft.set("eledraftstatusnew", EleDraftNoteStatusEnum.CS06.getValue());
            draft.set("elccirculatestatus", EleDraftCirStatusEnum.TF0501.getValue());
            needDealCollectBillSet.add(draft.getLong("id"));
        } else{
            // Other types fall back to endorsed when LockDraftHelper reports an allocation source
            // for a type it does not list.
            String tradetypeStr = tradeBill.getString("tradetype");
            boolean fromAllocAndNotInType = LockDraftHelper.isFromAllocAndNotInType(tradeBill, tradetypeStr);
            if (fromAllocAndNotInType){
                draft.set("draftbillstatus",DraftBillStatusEnum.ENDORSED.getValue());
            }
        }
        logger.info("bill " +  billId + " draftbillstatus is that " + draft.getString("draftbillstatus"));
        return false;
    }


	/**
	 * Set only in beforeProcess when isdrawfail is "y"; afterProcess then does nothing and
	 * handlerException keeps the credit returns.
	 */
	private boolean isDrawDail = false;
    /**
     * Releases the draft locks after the operation returns, whether it succeeded or not; a failed
     * release throws, and the finally block empties the list so a second call releases nothing.
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        logger.info("TradeBillDrawBillService onReturnOperation start");
        if(CollectionUtils.isEmpty(successLockDraftIdList)){
            logger.info("TradeBillDrawBillService successLockDraftIdList is null");
            return;
        }
        try {
            logger.info("release lock：" + JSON.toJSONString(successLockDraftIdList));
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(successLockDraftIdList, "cdm_draftbillf7", BILLTYPE);
            logger.info("releaseResultMap is:", SerializationUtils.toJsonString(releaseResultMap));
        }catch (Exception e1) {
            logger.error("release eror is:", e1);
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business", new Object[0]));
        } finally {
            successLockDraftIdList.clear();
        }
    }

    /**
     * Per-instance caches shared by genOppRecBill and afterProcess: endorsee key to company id,
     * company to the isreceiveoppnote parameter, and company to bankroll status.
     */
    private Map<String, Long>  findCompanyIdMap =new HashMap<>(16);
	private Map<Long, Boolean> hasSysParamIdMap =new HashMap<>(16);
    private Map<Long, Boolean> hasBankRollCompanyIdMap =new HashMap<>(16);

    /**
     * Reverses the cas pay bills behind a refund. If the company parameter refundgencasrecbill is
     * on, a cas receipt is pushed from the trade bill. Otherwise a reversal of the newest pay bill
     * per draft is created, scaled down to the refunded draft amount, saved and linked. In both
     * cases the pay bill's draft record is then marked refused.
     */
    public void redOrderOffset(DynamicObject data, DynamicObjectCollection entrys, boolean isrejectrefundgen){
        Long draftTradeBillId = data.getLong("id") ;
        Long companyId = data.getDynamicObject("company").getLong("id") ;
        String billno = data.getString("billno");
        Set<Long> draftIdSet = new HashSet<>(8);

        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        boolean isRefundgencasrecbill = (boolean)SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "refundgencasrecbill");
        DynamicObjectCollection paybillentry = data.getDynamicObjectCollection("paybillentry");
        boolean hasPayBill = EmptyUtil.isNoEmpty(paybillentry);

        if (isRefundgencasrecbill) {
            logger.info("will gen cas recBill" + hasPayBill);
            // Without a pay bill entry on the trade there is nothing to reverse against, so the
            // receipt path ends here.
            if(!hasPayBill){
                return;
            }
            // The push runs in its own transaction; on failure it is rolled back and the error is
            // rethrown as a business exception.
            TXHandle handle = TX.requiresNew();
            try {
                OperateOption operateOption = OperateOption.create();
                TmcOperateServiceHelper.execOperate("refundpushreccasbill", "cdm_drafttradebill", new Object[]{draftTradeBillId}, operateOption);
                for(DynamicObject entryDy: entrys){
                    DynamicObject draftBill = entryDy.getDynamicObject("draftbill");
                    Long draftBillId = draftBill.getLong("id");
                    draftIdSet.add(draftBillId);
                }

            } catch (Exception e) {
                logger.error("Exception:",e);
                handle.markRollback();
                throw new KDBizException( e.getMessage());
            } finally {
                handle.close();
            }
            // The refusal mark always targets the first pay bill entry.
            long casCorrectId = paybillentry.get(0).getLong("paybillid");

            DynamicObject needUpdateBill = DraftHelper.updateCasEntryIsRefuse(draftIdSet, casCorrectId,  "1");
            if(EmptyUtil.isNoEmpty(needUpdateBill)){
                SaveServiceHelper.save(new DynamicObject[]{needUpdateBill});
            }
        }else {
            Map<Long,  Map<Long, BigDecimal>> paybillIdMap = new HashMap<> (0);
            Map<Long,  BigDecimal> draftBillMap = new HashMap<> (0);
            Map<Long,String> idAndBillnoMap = new HashMap<> (0);
            for(DynamicObject entry: entrys){
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                BigDecimal billamt =entry.getBigDecimal("billamt");
                Long draftBillId = draftBill.getLong("id");
                draftIdSet.add(draftBillId);
                List<Long> paybillIds = new ArrayList<Long>(8);
                // Pay bills come from the trade's pay bill entry when present, else from BOTP
                // tracking for reject-refund-generated trades, else from DraftHelper per draft.
                if (!hasPayBill) {
                    if(isrejectrefundgen && EmptyUtil.isNoEmpty(draftTradeBillId)) {
                        Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[]{draftTradeBillId});
                        if (EmptyUtil.isNoEmpty(sourceBillsMap)) {
                            HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");
                            if (EmptyUtil.isNoEmpty(payBillIds)) {
                                paybillIds.addAll(payBillIds);
                            }
                        }
                    }else{
                        paybillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
                    }
                }else{
                    long casCorrectId = paybillentry.get(0).getLong("paybillid");
                    paybillIds.add(casCorrectId) ;
                }
                logger.info("paybillIds:" + SerializationUtils.toJsonString(paybillIds));
                if(paybillIds.size()>0){
                    // Only the newest pay bill by create time is reversed for each draft; its
                    // amount starts at zero until the reversal is built.
                    paybillIds = getLatestPayBillId(paybillIds) ;
                    logger.info("getLatestPayBillId,paybillIds:" + SerializationUtils.toJsonString(paybillIds));
                    paybillIdMap.put(draftBillId,paybillIds.stream().collect(Collectors.toMap(key->key,value->BigDecimal.ZERO))) ;
                    draftBillMap.put(draftBillId,billamt) ;
                    idAndBillnoMap.put(draftBillId,draftBill.getString("draftbillno"));
                }
            }
            Set<Long> paybillIds = paybillIdMap.values().stream().map(Map::keySet).flatMap(Collection::stream).collect(Collectors.toSet());
            if(paybillIds.size() < 1){
                return;
            }
            DynamicObject[] paybills = BusinessDataServiceHelper.load(paybillIds.toArray(),EntityMetadataCache.getDataEntityType("cas_paybill"));
            if(paybills.length < 1){
                return;
            }

            // The refusal mark later targets the first pay bill loaded.
            DynamicObject casCorrectDy = paybills[0];
            Long casCorrectId = casCorrectDy.getLong("id");

            Map<Long,DynamicObject> newPayBillMap = new HashMap<> (0);

            int currPrecision = 0;

            // currPrecision ends as the precision of the last loaded pay bill and is used for all
            // drafts; bills for which dealReverse returns null keep amount zero.
            for(DynamicObject oldPayBill:paybills){
                logger.info("oldPayBill billno is:" + oldPayBill.getString("billno"));
                currPrecision = oldPayBill.getDynamicObject("currency").getInt("amtprecision");
                DynamicObject newPayBill = CasHelper.dealReverse(oldPayBill, draftIdSet);
                if(newPayBill!=null){
                    newPayBill.set("sourcebilltype", "cdm_drafttradebill");
                    newPayBill.set("sourcebillid", draftTradeBillId);
                    newPayBill.set("sourcebillnumber", billno);
                    newPayBillMap.put(oldPayBill.getLong("id"),newPayBill);
                    paybillIdMap.values().stream().forEach(item->{
                        if(item.containsKey(oldPayBill.getLong("id"))){
                            item.put(oldPayBill.getLong("id"),oldPayBill.getBigDecimal("actpayamt"));
                        }
                    });
                }
            }
            Map<Long, BigDecimal> payBillDraftAmountMap = new HashMap<>(8);
            paybillIdMap.forEach((draftId, payMap) -> payMap.keySet().forEach(payId -> payBillDraftAmountMap.merge(payId, draftBillMap.get(draftId), BigDecimal::add)));
            Set<Long> scaledPayBillIds = new HashSet<>(8);
            for(Map.Entry<Long,Map<Long,BigDecimal>> paybillMap : paybillIdMap.entrySet()){
                BigDecimal draftBillAmount = paybillMap.getValue().keySet().stream().map(payBillDraftAmountMap::get).reduce(BigDecimal::add).get();
                BigDecimal payBillAmount =  paybillMap.getValue().values().stream().reduce(BigDecimal::add).get();
                logger.info("draftBillAmount is:" + draftBillAmount + "and payBillAmount is:" + payBillAmount);

                // Drafts together at least as large as their shared pay bill keep the full reversal unscaled.
                if(draftBillAmount.compareTo(payBillAmount) >= 0){
                    continue;
                }
                // Scale the reversed pay bill down to the draft amount; the tail keeps the total exact.
                int scaleNum = currPrecision + payBillAmount.toBigInteger().abs().toString().length();
                // Example: draft 100 against pay 300 at precision 2 gives scale 2+3=5 and
                // proportion 0.33333; 300×0.33333=99.999, so the tail is -0.001, and a reversed
                // actpayamt of -300 becomes -99.999-0.001=-100.
                BigDecimal payBillAmountProportion = draftBillAmount.divide(payBillAmount,scaleNum, BigDecimal.ROUND_DOWN);
                BigDecimal draftBillTail = draftBillAmount.subtract(payBillAmount.multiply(payBillAmountProportion)).negate();
                logger.info("scaleNum is:" + scaleNum +",currPrecision is:" + currPrecision+",payBillAmountProportion is:"+payBillAmountProportion.toString()+",draftBillTail is:"+draftBillTail.toString());
                logger.info("paybillMap is:" + SerializationUtils.toJsonString(paybillMap));
                logger.info("idAndBillnoMap is:" + SerializationUtils.toJsonString(idAndBillnoMap));

                int finalCurrPrecision = currPrecision;
                paybillMap.getValue().keySet().stream().forEach(item->{
                    DynamicObject newPayBill = newPayBillMap.get(item);
                    if(newPayBill!=null && scaledPayBillIds.add(item)){
                        DynamicObjectCollection oldAmountEntry = newPayBill.getDynamicObjectCollection("entry");
                        BigDecimal e_payableamt_all = BigDecimal.ZERO;
                        BigDecimal e_payablelocamt_all = BigDecimal.ZERO;
                        BigDecimal e_unsettledlocalamt_all = BigDecimal.ZERO;
                        BigDecimal e_discountamt_all = BigDecimal.ZERO;
                        BigDecimal e_discountlocamt_all = BigDecimal.ZERO;
                        BigDecimal e_actamt_all = BigDecimal.ZERO;
                        BigDecimal e_localamt_all = BigDecimal.ZERO;
                        BigDecimal e_lockamt_all = BigDecimal.ZERO;
                        BigDecimal e_unlockamt_all = BigDecimal.ZERO;
                        for (DynamicObject entry : oldAmountEntry) {
                            e_payableamt_all = e_payableamt_all.add(entry.getBigDecimal("e_payablelocamt"));
                            e_payablelocamt_all = e_payablelocamt_all.add(entry.getBigDecimal("e_payablelocamt"));
                            e_unsettledlocalamt_all = e_unsettledlocalamt_all.add(entry.getBigDecimal("e_unsettledlocalamt"));
                            e_discountamt_all = e_discountamt_all.add(entry.getBigDecimal("e_discountamt"));
                            e_discountlocamt_all = e_discountlocamt_all.add(entry.getBigDecimal("e_discountlocamt"));
                            e_actamt_all = e_actamt_all.add(entry.getBigDecimal("e_actamt"));
                            e_localamt_all = e_localamt_all.add(entry.getBigDecimal("e_localamt"));
                            e_lockamt_all = e_lockamt_all.add(entry.getBigDecimal("e_lockamt"));
                            e_unlockamt_all = e_unlockamt_all.add(entry.getBigDecimal("e_unlockamt"));
                        }
                        Set<Long> draftIds = newPayBill.getDynamicObjectCollection("draftbill").stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                        logger.info("draftIds is that:" + SerializationUtils.toJsonString(draftIds));
                        logger.info(" paybillMap.getKey() is that:"+ paybillMap.getKey());
                        // Removes from the reversal's draft list the drafts not refunded against this pay
                        // bill; when other drafts exist, those sharing a refunded draft's number are kept.
                        List<DynamicObject> collect = newPayBill.getDynamicObjectCollection("draftbill").stream().filter(d -> d.getDynamicObject("fbasedataid") != null && d.getDynamicObject("fbasedataid").getLong("id") != paybillMap.getKey()).collect(Collectors.toList());
                        if(EmptyUtil.isEmpty(collect)){
                            logger.info("collect is null");
                            newPayBill.getDynamicObjectCollection("draftbill").removeIf(d -> d.getDynamicObject("fbasedataid") != null && d.getDynamicObject("fbasedataid").getLong("id") != paybillMap.getKey());
                        }else{
                            logger.info("collect is not null");
                            newPayBill.getDynamicObjectCollection("draftbill").removeIf(d -> d.getDynamicObject("fbasedataid") != null && !paybillIdMap.getOrDefault(d.getDynamicObject("fbasedataid").getLong("id"), Collections.emptyMap()).containsKey(item) && !idAndBillnoMap.containsValue(d.getDynamicObject("fbasedataid").getString("draftbillno")));
                        }
                        // Header amounts are scaled and take the tail; the fee is scaled without
                        // it.
                        newPayBill.set("actpayamt",newPayBill.getBigDecimal("actpayamt").multiply(payBillAmountProportion).add(draftBillTail));
                        newPayBill.set("fee",newPayBill.getBigDecimal("fee").multiply(payBillAmountProportion));
                        newPayBill.set("localamt",newPayBill.getBigDecimal("localamt").multiply(payBillAmountProportion).add(draftBillTail));
                        newPayBill.set("dpamt",newPayBill.getBigDecimal("dpamt").multiply(payBillAmountProportion).add(draftBillTail));
                        newPayBill.set("dplocalamt",newPayBill.getBigDecimal("dplocalamt").multiply(payBillAmountProportion).add(draftBillTail));

                        DynamicObjectCollection newPayBillEntrys = newPayBill.getDynamicObjectCollection("entry");
                        BigDecimal e_payableamt = BigDecimal.ZERO;
                        BigDecimal e_payablelocamt = BigDecimal.ZERO;
                        BigDecimal e_unsettledlocalamt = BigDecimal.ZERO;
                        BigDecimal e_discountamt = BigDecimal.ZERO;
                        BigDecimal e_discountlocamt = BigDecimal.ZERO;
                        BigDecimal e_actamt = BigDecimal.ZERO;
                        BigDecimal e_localamt = BigDecimal.ZERO;
                        BigDecimal e_lockamt = BigDecimal.ZERO;
                        BigDecimal e_unlockamt = BigDecimal.ZERO;
                        BigDecimal actpayamt = newPayBill.getBigDecimal("actpayamt");
                        newPayBill.set("unmatchamountpay",actpayamt);

                        // Entries other than the last are scaled and rounded HALF_UP at currency
                        // precision and summed; the last entry gets the remainder so entries add
                        // up. Example: two entries of -150 with actpayamt -100 give -50.00, then
                        // -100-(-50)=-50.
                        for (int i = 0; i < newPayBillEntrys.size(); i++) {
                            DynamicObject entry = newPayBillEntrys.get(i);
                            if (i == (newPayBillEntrys.size() - 1)) {
                                entry.set("e_payableamt", actpayamt.subtract(e_payableamt));
                                entry.set("e_payablelocamt", e_payablelocamt_all
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP)
                                        .subtract(e_payablelocamt));
                                entry.set("e_discountamt", e_discountamt_all
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP)
                                        .subtract(e_discountamt));
                                entry.set("e_discountlocamt", e_discountlocamt_all
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP)
                                        .subtract(e_discountlocamt));
                                entry.set("e_unsettledlocalamt", e_unsettledlocalamt_all
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP)
                                        .subtract(e_unsettledlocalamt));
                                entry.set("e_actamt", actpayamt.subtract(e_actamt));
                                entry.set("e_localamt", e_localamt_all
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP)
                                        .subtract(e_localamt));
                                entry.set("e_lockamt", 0);
                                entry.set("e_unlockamt", e_unlockamt_all
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP)
                                        .subtract(e_unlockamt));
                                entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt"));
                            } else {
                                entry.set("e_payableamt", entry.getBigDecimal("e_payableamt")
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP));
                                entry.set("e_payablelocamt", entry.getBigDecimal("e_payablelocamt")
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP));
                                entry.set("e_unsettledlocalamt", entry.getBigDecimal("e_unsettledlocalamt")
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP));
                                entry.set("e_discountamt", entry.getBigDecimal("e_discountamt")
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP));
                                entry.set("e_discountlocamt", entry.getBigDecimal("e_discountlocamt")
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP));
                                entry.set("e_actamt", entry.getBigDecimal("e_actamt")
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP));
                                entry.set("e_localamt", entry.getBigDecimal("e_localamt")
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP));
                                entry.set("e_lockamt", 0);
                                entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt")
                                        .multiply(payBillAmountProportion).setScale(finalCurrPrecision, BigDecimal.ROUND_HALF_UP));
                                entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt"));

                                e_payableamt = e_payableamt.add(entry.getBigDecimal("e_payableamt"));
                                e_payablelocamt = e_payablelocamt.add(entry.getBigDecimal("e_payablelocamt"));
                                e_unsettledlocalamt = e_unsettledlocalamt.add(entry.getBigDecimal("e_unsettledlocalamt"));
                                e_discountamt = e_discountamt.add(entry.getBigDecimal("e_discountamt"));
                                e_discountlocamt = e_discountlocamt.add(entry.getBigDecimal("e_discountlocamt"));
                                e_actamt = e_actamt.add(entry.getBigDecimal("e_actamt"));
                                e_localamt = e_localamt.add(entry.getBigDecimal("e_localamt"));
                                e_lockamt = e_lockamt.add(entry.getBigDecimal("e_lockamt"));
                                e_unlockamt = e_unlockamt.add(entry.getBigDecimal("e_unlockamt"));
                            }
                        }
                        Set<Long> draftIdsForSave = newPayBill.getDynamicObjectCollection("draftbill").stream().map(x-> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                        logger.info("draftIdsForSave is that:" + SerializationUtils.toJsonString(draftIdsForSave));
                    }
                });

            }
            // New reversals are saved and linked to the trade in their own transaction; any
            // failure rolls back and aborts before the refusal mark is set.
            if(newPayBillMap.size()>0){
                TXHandle handle = TX.requiresNew();
                try {
                    SaveServiceHelper.save(newPayBillMap.values().toArray(new DynamicObject[0]));
                    List<Long> newPayBillIds = new ArrayList<>(0) ;
                    for(Map.Entry<Long,Map<Long,BigDecimal>> paybillMap : paybillIdMap.entrySet()) {
                        paybillMap.getValue().keySet().stream().filter(item -> newPayBillMap.containsKey(item)).forEach(item-> newPayBillIds.add(newPayBillMap.get(item).getLong("id"))) ;
                    }
                    if(newPayBillIds.size()>0){
                        BotpHelper.saveRelation(DBRouteConst.cas, "cdm_drafttradebill", draftTradeBillId, "cas_paybill", newPayBillIds);
                    }
                } catch (Exception ex) {
                    logger.error("Exception:",ex);
                    handle.markRollback();
                    throw new KDBizException( ex.getMessage());
                } finally {
                    handle.close();
                }
                DynamicObject needUpdateBill = DraftHelper.updateCasEntryIsRefuse(draftIdSet, casCorrectId,  "1");
                if(EmptyUtil.isNoEmpty(needUpdateBill)){
                    SaveServiceHelper.save(new DynamicObject[]{needUpdateBill});
                }
            }
        }
    }

    /**
     * Loads the given pay bills and returns a one-element list holding the one with the latest
     * createtime; at least one bill must load.
     */
    private List<Long> getLatestPayBillId(List<Long> paybillIds) {
        List<Long> retPayBillIds = new ArrayList<>() ;
        DynamicObject[] paybills = TmcDataServiceHelper.load(paybillIds.toArray(),EntityMetadataCache.getDataEntityType("cas_paybill"));
        List<DynamicObject> paybillList = Arrays.stream(paybills).collect(Collectors.toList());
        Collections.sort(paybillList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject arg0, DynamicObject arg1) {
                Date createtime1 = arg0.getDate("createtime");
                Date createtime2 = arg1.getDate("createtime");
                 return createtime2.compareTo(createtime1);
            }
        });
        retPayBillIds.add(paybillList.get(0).getLong("id")) ;
        return retPayBillIds;
    }

    /**
     * Moves successfully transferred, pooled, successful drafts out of the pool: pushout creates
     * out-of-pool requests, those still in status A are submitted, and only the submitted ones are
     * audited. A failed push throws with its decoded errors.
     */
    private void poolOut(DynamicObject data) {
        DynamicObjectCollection entry = data.getDynamicObjectCollection("entrys");
        Object[] draftBillIds = entry.stream().filter(e1 -> DraftTranStatusEnum.SUCCESS.getValue().equals(e1.getString("transtatus")))
                .map(row -> row.getDynamicObject("draftbill")).filter(Objects::nonNull)
                .filter(draft -> Objects.nonNull(draft.getDynamicObject("billpool")))
                .filter(draft -> DraftTranStatusEnum.SUCCESS.getValue().equals(draft.getString("draftbilltranstatus")))
                .map(DataEntityBase::getPkValue).toArray();
        if (draftBillIds.length == 0) {
            return;
        }
        String operationKey = "pushout" ;
        OperationResult pushResult = OperateServiceHelper.execOperate(operationKey, "cdm_receivablebill", draftBillIds, OperateOption.create());
        DynamicObject[] outBills = null;
        if (pushResult.isSuccess()) {
            QFilter sourceBillFilter = new QFilter("sourcebillid", QCP.in, draftBillIds);
            QFilter typeFilter = new QFilter("businesstype", QCP.equals, BizBusinessTypeEnum.OUT.getValue());
            outBills = BusinessDataServiceHelper.load("cdm_billpoolbiz", "id,bizdate,businesstype,billstatus",
                    new QFilter[]{sourceBillFilter, typeFilter});
            if (outBills == null) {
                throw new KDBizException(
                ResManager.loadKDString("票据下推的出池申请单为空。", "TradeBillDrawBillService_2", "tmc-cdm-business",
                                                    new Object[0]));
            }
        }else{
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(pushResult));
        }
        OperationResult result=null;
        try {
            Object[] outBillIds = Arrays.stream(outBills).filter(e1 -> "A".equalsIgnoreCase(e1.getString("billstatus"))).map(DataEntityBase::getPkValue).toArray();
            if(EmptyUtil.isNoEmpty(outBillIds)) {
                OperateOption operateOption = OperateOption.create();
                result = OperateServiceHelper.execOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                if (result.isSuccess()) {
                    result = OperateServiceHelper.execOperate("audit", "cdm_billpoolbiz", result.getSuccessPkIds().toArray(), operateOption);
                    logger.info("is will audit,result:{}", result.isSuccess());
                }else{
                    logger.info("出池申请保存提交失败。");
                }
            }else{
                logger.info("outBillIds is null");
            }
        } catch (Exception e) {
            logger.error("出池申请保存提交审核异常。", e);
            throw e;
        }
    }

    /**
     * Pushes a cas pay bill from the trade bill and a cas receipt from the first entry's
     * receivable draft, each by its fixed conversion rule. When both produce bills they are saved
     * in one new transaction, and the draft then records links to both.
     */
    private void generateCasBill(DynamicObject data){
        DynamicObject[] paymentBills = BotpHelper.pushByRule(data, "cas_paybill", "1292067123941645312");
        DynamicObjectCollection entry = data.getDynamicObjectCollection("entrys");
        DynamicObject draftBill = entry.get(0).getDynamicObject("draftbill");
        DynamicObject recDraftBill = BusinessDataServiceHelper.loadSingle(draftBill.getPkValue(), "cdm_receivablebill");
        DynamicObject[] recBills =BotpHelper.pushByRule(recDraftBill, "cas_recbill", "1292117912768779264");
        if (paymentBills.length > 0 && recBills.length > 0) {
            TXHandle tx = TX.requiresNew();
            try {
                OperateServiceHelper.execOperate("drafttradesave", "cas_paybill", paymentBills,
                        OperateOption.create());
                OperateServiceHelper.execOperate("save", "cas_recbill", recBills,
                        OperateOption.create());
            } catch (Exception e) {
                tx.markRollback();
                logger.error("下推保存付款单和收款单失败。", e);
                throw e;
            } finally {
                tx.close();
            }
            DynamicObject recBill =(DynamicObject) recBills[0];
            Set<DynamicObject> draftDySet = new HashSet<>(1);
            draftDySet.add(recDraftBill);
            Set<DynamicObject> needUpdateDySet = new HashSet<>() ;
            Set<DynamicObject> needUpdateDraftDySetByRec =DraftHelper.updateDratBillCasEntry(draftDySet, "cas_recbill", "add",recBill.getLong("id")) ;
            if(EmptyUtil.isNoEmpty(needUpdateDraftDySetByRec)){
                needUpdateDySet.addAll(needUpdateDraftDySetByRec);
            }
            DynamicObject paymentBill = (DynamicObject)paymentBills[0];
            Set<DynamicObject> needUpdateDraftDySetByPay = DraftHelper.updateDratBillCasEntry(draftDySet, "cas_paybill", "add",paymentBill.getLong("id"));
            if(EmptyUtil.isNoEmpty(needUpdateDraftDySetByPay)){
                needUpdateDySet.addAll(needUpdateDraftDySetByPay);
            }

            if(EmptyUtil.isNoEmpty(needUpdateDySet)){
                SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * On failure, credit limits returned during process are handed back, except in a draw-fail
     * run, which never returned any.
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        if (!isDrawDail) {
            cancelReturnCreditLimit();
        }

    }

    /**
     * Follow-up work after the trade bills are saved, skipped for draw-fail runs. It syncs
     * allocations and may generate cas bills for allocation endorsements, then appends endorse,
     * discount or pledge history rows and collects trades to push cas bills for. Afterwards it
     * moves drafts out of the pool, pushes or deletes pledge bills, and fills finish dates.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        if(isDrawDail){
            logger.info("is from drawFail");
            return ;
        }
        ArrayList<DynamicObject> pushdataEmtities = new ArrayList<>();
        boolean formEleUpdate = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        boolean isrepayrecall = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("isrepayrecall", "false"));
        boolean autoAllocation = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("autoallocation", "false"));
        boolean rejectRefund = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("rejectRefund", "false"));
        Map<Long, DynamicObject> endorseIdAndDyMap = new HashMap<>(16);
        // Endorse drafts are loaded once for all trades with their endorsement history, so each
        // entry needs no separate load.
        Set<Long> endorseDraftIdSet = Arrays.stream(dataEntities).filter(e1 -> DraftTradeTypeEnum.ENDORSE.getValue().equals(
                e1.getString("tradetype"))).map(e1 -> e1.getDynamicObjectCollection("entrys")).flatMap(Collection::stream)
                .map(o1 -> o1.getDynamicObject("draftbill")).filter(Objects::nonNull).map(x -> x.getLong("id")).collect(Collectors.toSet());

        if (EmptyUtil.isNoEmpty(endorseDraftIdSet)) {
            DynamicObject[] endorseDraftColl = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billno,draftbillstatus,"
                            + "endorseentry,endorseentry.seq,"
                            + "endorseentry.endorsetype,"
                            + "endorseentry.endorseistransfer,"
                            + "endorseentry.signdate,"
                            + "endorseentry.initiatorname,"
                            + "endorseentry.opponentname,"
                            + "istransfer"
                    , new QFilter[]{new QFilter("id", QCP.in, endorseDraftIdSet)});
            endorseIdAndDyMap = Arrays.stream(endorseDraftColl).collect(Collectors.toMap(e1 -> e1.getLong("id"), e1 -> e1));
        }
        logger.info("isrepayrecall is"+isrepayrecall+",endorseIdAndDyMap is that:" + EmptyUtil.isNoEmpty(endorseIdAndDyMap));

        // Sub-bills keyed "<parent draft id>_<trade bill id>", e.g. "101_202"; a hit means the
        // history row belongs on the sub-bill.
        Map<String, DynamicObject> subBillIdAndDyMap = getSubBIllData(dataEntities);

        Map<Long, Boolean> isGenCasCompanyIdMap = new HashMap<>(16);
        List<DynamicObject> needSaveDraftBillSet=new ArrayList<>(16);
        List<DynamicObject> needSaveSubDraftBillSet=new ArrayList<>(16);
         for (DynamicObject data : dataEntities){
             boolean isSubmitEle = data.getBoolean("electag");
             String tradeStatus = data.getString("draftbilltranstatus");
             String draftType = data.getString("tradetype");
            // Electronic or electronic-update trades that failed get no follow-up at all.
            if(isSubmitEle || formEleUpdate){
                if(DraftTranStatusEnum.FAILING.getValue().equals(tradeStatus)){
                    continue;
                }
            }

            if(!autoAllocation){
                syncAllocBill(data);
            }
            String payeeType = data.getString("payeetypetext") ;
            DynamicObject beenDorSorObj = data.getDynamicObject("beendorsor");

            long companyId = 0l;
            if(EmptyUtil.isNoEmpty(beenDorSorObj)) {
                String keyStr = payeeType + "-" + beenDorSorObj.getLong("id");
                if (EmptyUtil.isNoEmpty(findCompanyIdMap.get(keyStr))) {
                    companyId = findCompanyIdMap.get(keyStr);
                } else {
                    Object companyIdByFind = PayableBillHelp.getCompanyIdByBeen(data);
                    if (EmptyUtil.isNoEmpty(companyIdByFind)) {
                        companyId = (Long) companyIdByFind;
                        findCompanyIdMap.put(keyStr, companyId);
                    }
                }
            }
            logger.info("companid is that:" + companyId);
            String billSourceStr = data.getString("source") ;
            boolean isFromAoll =false ;
			if("cdm-draftallocate".equals(billSourceStr)){
				isFromAoll = true ;
			}
            logger.info("isFromAoll is that:" + isFromAoll);
            if(EmptyUtil.isNoEmpty(companyId) && (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType) || isFromAoll) &&  !isSubmitEle && !formEleUpdate){
                boolean isGenerateCasBill = false;
                if(EmptyUtil.isNoEmpty(isGenCasCompanyIdMap.get(companyId))){
                    isGenerateCasBill = isGenCasCompanyIdMap.get(companyId);
                }else{
                    isGenerateCasBill = DraftHelper.getCdmParameterBoolean(companyId, "isgeneratecasbill");
                    isGenCasCompanyIdMap.put(companyId,isGenerateCasBill);
                }
                String sourceStr = data.getString("source");
                // Cas bills are generated only for successful allocation-sourced trades that have
                // a sourcebillid and whose counterpart company enables isgeneratecasbill.
                boolean isFromBillSch = EmptyUtil.isEmpty(data.getString("sourcebillid")) ? false:true ;
                isFromBillSch = isFromBillSch && "cdm-draftallocate".equals(sourceStr);
                logger.info("isGenerateCasBill"+isGenerateCasBill + "and isFromBillSch :"+ isFromBillSch);
                if(isGenerateCasBill && isFromBillSch && DraftTranStatusEnum.SUCCESS.getValue().equals(tradeStatus)){
                    generateCasBill(data);
                }
            }

            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");

            for (DynamicObject entry : entrys) {
                // For recall, reject, electronic or electronic-update runs, entries that did not
                // succeed get no history row.
                boolean notNeedGenEndorse = isrepayrecall || rejectRefund || isSubmitEle || formEleUpdate;
                String transStatus = entry.getString("transtatus");
                if(notNeedGenEndorse && !DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)){
                    continue;
                }

                entry.set("oldstatus", entry.getDynamicObject("draftbill").getString("draftbillstatus"));
                if (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType)) {
                    long draftId = entry.getDynamicObject("draftbill").getLong("id");
                    // Endorse history rows are saved in bulk after the loop, while discount and
                    // pledge rows are saved per entry inside their helpers.
                    DynamicObject draft = endorseIdAndDyMap.get(draftId);
                    String billno = data.getString("billno");
                    String draftBillStatus = draft.getString("draftbillstatus");
                    String draftBillno = draft.getString("billno") ;
                    logger.info("endorse trade bill billno is:" + billno + "and draft billno:" +draftBillno + " draftBillStatus is:" + draftBillStatus);
                    DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
                    String keyStr = draftId + "_" + data.getLong("id");
                    DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
                    if(EmptyUtil.isNoEmpty(subBill)){
                        DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
                        setEndorseDy(data,draft,subBilllEndorseentrys);
                        needSaveSubDraftBillSet.add(subBill);
                    }else{
                        setEndorseDy(data,draft,dynamicObjectCollection);
                        needSaveDraftBillSet.add(draft);
                    }
                }else if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(draftType)){
                    genNoteDiscountInfo(data, entry,subBillIdAndDyMap);
                }else if(DraftTradeTypeEnum.PLEDGE.getValue().equals(draftType)){
                    genPledgeInfo(data,entry,subBillIdAndDyMap);
                }

            }
             // Each settlement type is checked against its own company parameter to decide whether
             // the trade joins the cas push list.
             if(!autoAllocation){
                 Long orgId =(Long) data.getDynamicObject("company").getPkValue();
                 String settlementtype = data.getDynamicObject("drafttype").getString("settlementtype");
                 if((StringUtils.equals(SettleMentTypeEnum.BANK.getValue(), settlementtype)
                         || StringUtils.equals(SettleMentTypeEnum.BUSINESS.getValue(), settlementtype))) {
                     if (DraftHelper.getCdmParameterBoolean(orgId, "isdraft")) {
                         pushdataEmtities.add(data);
                     }
                 }else if(StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(), settlementtype)){
                     if (DraftHelper.getCdmParameterBoolean(orgId, "ischeck")) {
                         pushdataEmtities.add(data);
                     }
                 }else if(StringUtils.equals(SettleMentTypeEnum.CHECK.getValue(), settlementtype)){
                     if (DraftHelper.getCdmParameterBoolean(orgId, "ispromissorynote")) {
                         pushdataEmtities.add(data);
                     }
                 }
             }

            // Refund trades put their drafts back to registered and into the pool.
            if(DraftTradeTypeEnum.REFUND.getValue().equals(draftType)){
                Object[] recBillIds =entrys.stream().map(o1 -> o1.getDynamicObject("draftbill").getPkValue()).toArray();
                setRecDraftBillStatusIntoPool(data,recBillIds);
            }
            dealChangeDraftByPayBIll(data);
        }
        if(!autoAllocation){
            logger.info("pushdataEmtities size is:" +pushdataEmtities.size());
            pushCasBill(pushdataEmtities.toArray(new DynamicObject[0]));
        }
        if(EmptyUtil.isNoEmpty(needSaveDraftBillSet)){
            DynamicObject[] updateArr = needSaveDraftBillSet.toArray(new DynamicObject[0]);
            TmcDataServiceHelper.save(updateArr);
        }
        if(EmptyUtil.isNoEmpty(needSaveSubDraftBillSet)){
            DynamicObject[] updateSubDraftArr = needSaveSubDraftBillSet.toArray(new DynamicObject[0]);
            TmcDataServiceHelper.save(updateSubDraftArr);
        }
        // Pledge trades whose company enables isautogenpledge are pushed asynchronously; a failure
        // to submit the task is only logged.
        List<Object> pushPledgeList =new ArrayList<>();
        for (DynamicObject data : dataEntities) {
             String sourceBillType = data.getString("sourcebilltype");
             String tradeType = data.getString("tradetype");
            if (Objects.equals(DraftTradeTypeEnum.ENDORSE.getValue(), tradeType)
                    && Objects.equals(sourceBillType, "cas_paybill")) {
                poolOut(data);
            }

            boolean isRleDge = DraftTradeTypeEnum.PLEDGE.getValue().equals(data.getString("tradetype"));
            boolean isRlspleDge = DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(data.getString("tradetype"));
            if(isRleDge){
                long  companyId = data.getDynamicObject("company").getLong("id");
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
                if(isReceiveOppNote){
                    pushPledgeList.add(data.getPkValue());
                }
            }
        }
        try {
            if(pushPledgeList.size() > 0){
                ThreadPools.executeOnce("synpushPledge" , new AsyncPushPledgeBill(pushPledgeList.toArray(new Object[0])) );
            }
        }catch (Exception e){
            logger.error("pushPledge error:"+e);
        }
        deleteGmPledgeData(dataEntities);
        fillDraftBillFinshDate(dataEntities,subBillIdAndDyMap);
        SaveServiceHelper.update(dataEntities);
        logger.info("end that");
    }

    /**
     * Reads split bill logs for all entries' log ids and loads the receivable sub-bills they
     * created, keyed "<supperbillid>_<equaltradebillid>"; a duplicate key makes toMap throw.
     */
    private Map<String, DynamicObject> getSubBIllData(DynamicObject[] dataArr) {
        Map<String, DynamicObject> subBillIdAndDyMap = new HashMap<>(8);
        Set<Long> allBillIdSet = new HashSet<>(8);
        for(DynamicObject data : dataArr){
            Set<Long> billLogIdSet = (Set<Long>)data.getDynamicObjectCollection("entrys").stream().map(x -> x.getLong("billlogid")).collect(Collectors.toSet());
            allBillIdSet.addAll(billLogIdSet);
        }
        QFilter qFilterBIllLogId = new QFilter("id",QCP.in,allBillIdSet);
        QFilter qFilterSplit = new QFilter("issplit",QCP.equals,"1");
        QFilter qFilterSplitBIllId = new QFilter("splitedsubbillid",QCP.not_equals,0);
        DynamicObject[] logDyArr = TmcDataServiceHelper.load("cdm_draftbill_log","id,draftid,splitedsubbillid,issplit,deleteflag", new QFilter[]{qFilterBIllLogId,qFilterSplit,qFilterSplitBIllId});
        if(EmptyUtil.isNoEmpty(logDyArr)){
            Set<Long> subBillIdSet = Arrays.stream(logDyArr).map(e-> e.getLong("splitedsubbillid")).collect(Collectors.toSet());
            QFilter qFilterSubBIllLogId = new QFilter("id",QCP.in,subBillIdSet);
            DynamicObject[] subBillArr = TmcDataServiceHelper.load("cdm_receivablebill","supperbillid,id,bizfinishdate,endorseentry,endorseentry.seq,endorseentry.endorsetype,endorseentry.endorseistransfer,endorseentry.signdate,endorseentry.initiatorname,endorseentry.opponentname,equaltradebillid,endorseentry.pledgereleasedate",
                        new QFilter[] { qFilterSubBIllLogId });
            subBillIdAndDyMap = Arrays.stream(subBillArr).collect(Collectors.toMap(x -> (x.getLong("supperbillid") + "_" + x.getLong("equaltradebillid")), x -> x));
        }
        return subBillIdAndDyMap;
    }

    /**
     * Copies each trade's finish date, or its bizdate when missing, onto its receivable or payable
     * drafts and any sub-bills; release-pledge trades clear the date instead.
     */
    private void fillDraftBillFinshDate(DynamicObject[] dataEntities ,Map<String, DynamicObject> subBillIdAndDyMap) {
	    if(EmptyUtil.isEmpty(dataEntities)){
	        return ;
        }
	    Map<Long,Date> finishDate = new HashMap<>();
        Set<Long> payids = new HashSet<>();
        Set<Long> recids = new HashSet<>();
        Set<DynamicObject> subRecSet=new HashSet<>();
        for(DynamicObject drafttradbill : dataEntities){
	        String tradeType = drafttradbill.getString("tradetype");
            Date bizfinishdate = drafttradbill.getDate("bizfinishdate") ;
            if(bizfinishdate== null){
                bizfinishdate = drafttradbill.getDate("bizdate");
            }
            if(Objects.equals(DraftTradeTypeEnum.RLSPLEDGE.getValue(),tradeType)){
                bizfinishdate=null;
            }
            DynamicObjectCollection entrys = drafttradbill.getDynamicObjectCollection("entrys");
            if(TRADTYPES.contains(tradeType)){
                for(DynamicObject entry : entrys) {
                    long recid = entry.getDynamicObject("draftbill").getLong("id");
                    recids.add(recid);
                    finishDate.put(recid,bizfinishdate);
                    String keyStr = recid + "_" + drafttradbill.getLong("id");
                    DynamicObject subDraftBill = subBillIdAndDyMap.get(keyStr);
                    if(EmptyUtil.isNoEmpty(subDraftBill)){
                        subDraftBill.set("bizfinishdate",bizfinishdate);
                        subRecSet.add(subDraftBill);
                    }
                }
            }else if(Objects.equals(DraftTradeTypeEnum.PAYOFF.getValue(),tradeType)){
                for(DynamicObject entry : entrys) {
                    long payid = entry.getDynamicObject("draftbill").getLong("id");
                    payids.add(payid);
                    finishDate.put(payid,bizfinishdate);
                    String keyStr = payid + "_" + drafttradbill.getLong("id");
                    DynamicObject subDraftBill = subBillIdAndDyMap.get(keyStr);
                    if(EmptyUtil.isNoEmpty(subDraftBill)){
                        subDraftBill.set("bizfinishdate",bizfinishdate);
                        subRecSet.add(subDraftBill);
                    }
                }
            }
        }
        DynamicObject[] paydynamicObjects = new DynamicObject[payids.size()];
        DynamicObject[] recdynamicObjects = new DynamicObject[recids.size()];
        if(recids!= null && recids.size()>0){
            QFilter recqFilter=new QFilter("id",QCP.in,recids.toArray(new Long[0]));
            recdynamicObjects = BusinessDataServiceHelper.load("cdm_receivablebill", "id,bizfinishdate", new QFilter[]{recqFilter});
        }
        if(payids!= null && payids.size() > 0){
            QFilter qFilter=new QFilter("id",QCP.in,payids.toArray(new Long[0]));
          paydynamicObjects = BusinessDataServiceHelper.load("cdm_payablebill", "id,bizfinishdate", new QFilter[]{qFilter});
        }
        if(paydynamicObjects != null && paydynamicObjects.length>0){
            for(DynamicObject paybill:paydynamicObjects){
               Date date  = finishDate.get(paybill.getLong("id"));
               paybill.set("bizfinishdate",date) ;
            }
        }
        if(recdynamicObjects != null && recdynamicObjects.length>0){
            for(DynamicObject recbill:recdynamicObjects){
                Date date  = finishDate.get(recbill.getLong("id"));
                recbill.set("bizfinishdate",date) ;
            }
        }
        if(paydynamicObjects != null && paydynamicObjects.length>0){
            SaveServiceHelper.update(paydynamicObjects);
        }
        if(recdynamicObjects != null && recdynamicObjects.length>0){
            SaveServiceHelper.update(recdynamicObjects);
        }
        if(EmptyUtil.isNoEmpty(subRecSet)){
            SaveServiceHelper.update(subRecSet.toArray(new DynamicObject[0]));
        }
        logger.info("确认完成回填票据业务处理完成日期成功!");

    }

    /**
     * For release-pledge trades whose company enables isautogenpledge, deletes pledge bills still
     * in status A that were sourced from trade bills and named by the draft numbers; any exception
     * is only logged.
     */
    private void deleteGmPledgeData(DynamicObject[] dataEntities) {
        try{
            List<String> pledgeList =new ArrayList<>();
            for (DynamicObject data : dataEntities) {
                boolean isRlspleDge = DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(data.getString("tradetype"));
                if(isRlspleDge){
                    long  companyId = data.getDynamicObject("company").getLong("id");
                    boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
                    if(isReceiveOppNote){
                        List<String> draftBillNos = data.getDynamicObjectCollection("entrys").stream().map(row -> row.getDynamicObject("draftbill").getString("draftbillno")).collect(Collectors.toList());
                        pledgeList.addAll(draftBillNos);
                    }
                }
            }
            logger.info("pledgeList size is:" + pledgeList.size());
            if(!CollectionUtils.isEmpty(pledgeList)){
                TXHandle tx = TX.requiresNew();
                try {
                    QFilter qFilter1 = new QFilter("billsource",QCP.equals,"cdm_drafttradebill");
                    QFilter qFilter2= new QFilter("pledgename",QCP.in,pledgeList);
                    QFilter qFilter3= new QFilter("billstatus",QCP.equals,"A");
                    DynamicObject[] pledgebillArr = BusinessDataServiceHelper.load("gm_pledgebill", "id", new QFilter[] { qFilter1,qFilter2,qFilter3 });
                    Set<Object> pledgeIds = Arrays.stream(pledgebillArr).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("cdm_drafttradebill_ignore","1");
                    OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", "gm_pledgebill",
                            pledgeIds.toArray(), option, true);
                    if(operationResult.isSuccess()){
                        logger.info("is success" + operationResult.getSuccessPkIds());
                    }else{
                        logger.info("delete is error" + operationResult.getSuccessPkIds());
                    }
                } finally {
                    tx.close();
                }
            }
        }catch (Exception e){
            logger.info("delete is e" + e);
        }
    }

    /**
     * Pays the given cas pay bill in a new transaction unless it is already paid, passing the
     * trade reference and finish date as variables. Exceptions never propagate: one specific
     * localized message gets its own log text, and everything else is logged as a stack trace.
     */
    public void genPurPay(String sourceBillId,String draftbillno,Date bizFinishDate) {
        try {
            TXHandle tx = TX.requiresNew();
            try {
                DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus",
                        new QFilter[] { new QFilter("id", QCP.equals, Long.valueOf(sourceBillId)) });
                if (payBills.length > 0) {
                    List<Long> ids = new ArrayList<>(payBills.length);
                    for (DynamicObject payBill : payBills) {
                        if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                            ids.add(payBill.getLong("id"));
                        }
                    }
                    if (!ids.isEmpty()) {
                        OperateOption create = OperateOption.create();
                        create.setVariableValue("draftbillno", draftbillno);
                        create.setVariableValue("endorse", draftbillno);
                        create.setVariableValue("fromdraw", draftbillno);
                        create.setVariableValue("bizFinishDate", DateUtils.formatString(bizFinishDate, "yyyy-MM-dd"));
                        TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), create);
                    }
                }
            } finally {
                tx.close();
            }
        } catch (KDBizException kdBizException) {
            String message = kdBizException.getMessage();
            if (message.equals(
                    ResManager.loadKDString("未能自动复核凭证，可到凭证查询列表手工复核。", "TradeBillDrawBillValidator_10",
                            "tmc-cdm-business", new Object[0]))) {
                logger.error("确认付款出现凭证业务异常。", kdBizException);
            } else {
                logger.error("确认付款出现非凭证业务异常。",
                        ExceptionUtils.getExceptionStackTraceMessage(kdBizException));
            }
        } catch (Exception e) {
            logger.error("确认付款出现异常。", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }



    /**
     * Only payoff trades are acted on. Those from companies with ispushpay, sourced from cas and
     * of promissory settlement, run manualbook on their cas source pay bills that are in status D.
     * A failure there is rethrown.
     */
    private void pushCasBill(DynamicObject[] dataEntities) {
        List<String> legalType = Arrays.asList(DraftTradeTypeEnum.DISCOUNT.getValue(),DraftTradeTypeEnum.COLLECT.getValue(),DraftTradeTypeEnum.PAYOFF.getValue(),
                DraftTradeTypeEnum.PAYINTEREST.getValue());
        Map<String, List<DynamicObject>> typeMap = Arrays.stream(dataEntities).filter(o -> legalType.contains(o.getString("tradetype"))).collect(Collectors.groupingBy(o -> o.getString("tradetype")));
        List<DynamicObject> pushPayingBillList = typeMap.get(DraftTradeTypeEnum.PAYOFF.getValue());
        if(!CollectionUtils.isEmpty(pushPayingBillList)){
            Iterator<DynamicObject> iterators = pushPayingBillList.iterator();
            List<DynamicObject> pushBanks=new ArrayList<>() ;
            while(iterators.hasNext()){
                DynamicObject  ite= iterators.next();
                DynamicObject company = ite.getDynamicObject("company");
                if(company==null || !(DraftHelper.getCdmParameterBoolean(company.getLong("id"),"ispushpay"))){
                    continue ;
                }
                if(!checkFromCas(ite)){
                    continue ;
                }
                String settlementtype = ite.getDynamicObject("drafttype").getString("settlementtype");
                if(StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(), settlementtype)){
                    pushBanks.add(ite);
                    iterators.remove();
                }
            }
            if (!CollectionUtils.isEmpty(pushBanks)) {
                Set<Long> payBillSet=new HashSet<>(16);
                for (DynamicObject bill : pushBanks) {
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
                    if(entrys == null || entrys.size()==0){
                        continue;
                    }
                    for (DynamicObject entry : entrys) {
                        DynamicObject draftBill = entry.getDynamicObject("draftbill");
                        String source = draftBill.getString("source");
                        if ("cas".equalsIgnoreCase(source)) {
                            long sourceBillid = draftBill.getLong("sourcebillid");
                            payBillSet.add(sourceBillid);
                        }
                    }
                }
                if(EmptyUtil.isNoEmpty(payBillSet)){
                    try {
                        TXHandle tx = TX.requiresNew();
                        try {
                            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus",
                                    new QFilter[] { new QFilter("id", QCP.in, payBillSet),new QFilter("billstatus",QCP.equals,"D") });
                            if (payBills.length > 0) {
                                Set<Long> payIdSet = Arrays.stream(payBills).map(e -> e.getLong("id")).collect(Collectors.toSet());
                                OperateOption create = OperateOption.create();
                                TmcOperateServiceHelper.execOperate("manualbook", "cas_paybill", payIdSet.toArray(new Object[0]),create);
                            }
                        } finally {
                            tx.close();
                        }
                    } catch (Exception e) {
                        logger.error("支票解付登账出现异常。", e);
                        throw e;
                    }
                }
            }

            pushPayingBillList.removeIf(bill -> Objects.equals(bill.getString("tradetype"),DraftTradeTypeEnum.PAYOFF.getValue())
                    && (bill.getBigDecimal("depositamount").add(bill.getBigDecimal("deductamount"))).compareTo(bill.getBigDecimal("amount"))==0);
        }

    }
    /**
     * True only for a single-entry trade whose draft came from cas or is quoted by cas.
     */
    private boolean checkFromCas(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
        if(entrys!=null && entrys.size()==1){
            DynamicObject entry = entrys.get(0);
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if(draftBill!=null){
                Long draftId = draftBill.getLong("id");
                if("cas".equals(draftBill.getString("source")) || LockDraftHelper.draftIsQuoteCas(draftId)){
                    return true ;
                }
            }
        }
        return false;
    }


    /**
     * Payable bills whose credit limit was returned during process; handlerException walks this
     * list to undo the returns.
     */
    private List<DynamicObject> successReturnCreditLimitMapList = new ArrayList<DynamicObject>();

    /**
     * Returns the payable bill's amount to its credit limit and records the bill; a failed return
     * throws, which aborts the operation.
     */
    private void returnCreditLimit(DynamicObject payableBill,Date bizdate) {
        logger.info("is start returnCreditLimit");
        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(payableBill, payableBill, false, payableBill.getBigDecimal("amount"),
                payableBill.getLong("id"), false, bizdate);
        boolean isRpcSuccess = creditLimitInfo.isSuccess();
        logger.info("returnCreditLimit isRpcSuccess" + isRpcSuccess);
        if (isRpcSuccess) {
            successReturnCreditLimitMapList.add(payableBill);
        } else {
            throw new KDBizException(creditLimitInfo.getMessage());
        }
    }

    /**
     * Undoes each recorded return using the bill's creditamount; failures are only logged so every
     * bill is tried.
     */
    private void cancelReturnCreditLimit() {
        for (DynamicObject payableBill : successReturnCreditLimitMapList) {
            CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelReturnCreditLimit(payableBill, payableBill, false,
                    payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"));
            boolean isRpcSuccess = creditLimitInfo.isSuccess();
            if (!isRpcSuccess) {
                logger.error("撤销返还授信额度失败:" + creditLimitInfo.getMessage());
            }
        }
    }

    /**
     * Appends a pledge history row to the sub-bill when one exists for this draft and trade,
     * otherwise to the freshly loaded draft, and saves it at once.
     */
    private void genPledgeInfo(DynamicObject tradeBill, DynamicObject entry,Map<String, DynamicObject>subBillIdAndDyMap){
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno") ;
        logger.info("pledge trade bill billno is:" + billno + "and draft billno:" +draftBillno + " draftBillStatus is:" + draftBillStatus);
        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        String keyStr = draftId + "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        if(EmptyUtil.isNoEmpty(subBill)){
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            setPledgeDy(tradeBill,draft,subBilllEndorseentrys);
            TmcDataServiceHelper.save(new DynamicObject[]{subBill});
        }else {
            setPledgeDy(tradeBill,draft,dynamicObjectCollection);
            TmcDataServiceHelper.save(new DynamicObject[]{draft});
        }

    }

    /**
     * Renumbers existing rows 1..n and adds the new pledge row with seq 0 ahead of them; the
     * opponent is the free text when pledgeetype is "other", otherwise the pledgee's name.
     */
    private void setPledgeDy(DynamicObject tradeBill, DynamicObject draft, DynamicObjectCollection endorseInfoEntry) {
        for(int i=0;i<endorseInfoEntry .size();i++){
            DynamicObject  endorseDy =(DynamicObject) endorseInfoEntry.get(i);
            endorseDy.set("seq" , i+1);
        }
        DynamicObject  dynamicObject=endorseInfoEntry.addNew();
        dynamicObject.set("seq",0);
        dynamicObject.set("endorsetype","pledge");
        dynamicObject.set("endorseistransfer",draft.getBoolean("istransfer"));
        dynamicObject.set("signdate",tradeBill.getDate("bizfinishdate"));
        dynamicObject.set("initiatorname",tradeBill.getDynamicObject("company").getString("name"));
        String pledgeetype = tradeBill.getString("pledgeetype");
        if("other".equals(pledgeetype)){
            dynamicObject.set("opponentname",tradeBill.getString("pledgeetext"));
        }else {
            dynamicObject.set("opponentname",tradeBill.getDynamicObject("pledgeebase").getString("name"));
        }
        Date pledgeenddate = tradeBill.getDate("pledgeenddate");
        dynamicObject.set("pledgereleasedate",pledgeenddate);
    }

    /**
     * Same numbering as the pledge row, for a transfer endorsement; the opponent comes from
     * beendorsortext when payeetypetext is "other".
     */
    private void setEndorseDy(DynamicObject tradeBill, DynamicObject draft, DynamicObjectCollection endorseInfoEntry) {
        for(int i=0;i<endorseInfoEntry .size();i++){
            DynamicObject  endorseDy =(DynamicObject) endorseInfoEntry.get(i);
            endorseDy.set("seq" , i+1);
        }
        DynamicObject  dynamicObject=endorseInfoEntry.addNew();
        dynamicObject.set("endorsetype","transfer");
        dynamicObject.set("seq",0);
        dynamicObject.set("endorseistransfer",draft.getBoolean("istransfer"));
        dynamicObject.set("signdate",tradeBill.getDate("bizfinishdate"));
        dynamicObject.set("initiatorname",tradeBill.getDynamicObject("company").getString("name"));
        String payeeTypeText = tradeBill.getString("payeetypetext");
        if("other".equals(payeeTypeText)){
            dynamicObject.set("opponentname",tradeBill.getString("beendorsortext"));
        }else {
            dynamicObject.set("opponentname",tradeBill.getDynamicObject("beendorsor").getString("name"));
        }
    }

    /**
     * Discount counterpart of genPledgeInfo: picks the sub-bill or draft, appends the row and
     * saves immediately.
     */
    private void genNoteDiscountInfo(DynamicObject tradeBill, DynamicObject entry, Map<String, DynamicObject> subBillIdAndDyMap){
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno") ;
        logger.info("discount trade bill billno is:" + billno + "and draft billno:" +draftBillno + " draftBillStatus is:" + draftBillStatus);
        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        String keyStr = draftId + "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        if(EmptyUtil.isNoEmpty(subBill)){
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            setDiscountEndorseDy(tradeBill,draft,subBilllEndorseentrys);
            TmcDataServiceHelper.save(new DynamicObject[]{subBill});
        }else {
            setDiscountEndorseDy(tradeBill,draft,dynamicObjectCollection);
            TmcDataServiceHelper.save(new DynamicObject[]{draft});
        }

    }

    /**
     * The discount row uses the trade's bizdate as sign date and the receiving body as opponent.
     */
    private void setDiscountEndorseDy(DynamicObject tradeBill, DynamicObject draft, DynamicObjectCollection endorseInfoEntry) {
        for(int i=0;i<endorseInfoEntry .size();i++){
            DynamicObject  endorseDy =(DynamicObject) endorseInfoEntry.get(i);
            endorseDy.set("seq" , i+1);
        }
        DynamicObject  dynamicObject=endorseInfoEntry.addNew();
        dynamicObject.set("seq",0);
        dynamicObject.set("endorsetype","notediscount");
        dynamicObject.set("endorseistransfer",draft.getBoolean("istransfer"));
        dynamicObject.set("signdate",tradeBill.getDate("bizdate"));
        dynamicObject.set("initiatorname",tradeBill.getDynamicObject("company").getString("name"));
        dynamicObject.set("opponentname",tradeBill.getDynamicObject("recbody").getString("name"));
    }
    /**
     * Sets the refunded receivable drafts back to registered, saves them and runs intopool on
     * them.
     */
    private void setRecDraftBillStatusIntoPool(DynamicObject tradeBill,Object[] recBillIds) {
        String draftType = tradeBill.getString("tradetype");
        if(DraftTradeTypeEnum.REFUND.getValue().equals(draftType)){
            DynamicObject[] recBills = TmcDataServiceHelper.load(recBillIds,EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            if(recBillIds.length <= 0 ){
                return;
            }
            for(DynamicObject recBill:recBills){
                recBill.set("draftbillstatus",DraftBillStatusEnum.REGISTERED.getValue());
            }
            SaveServiceHelper.save(recBills);
            TmcOperateServiceHelper.execOperate("intopool", "cdm_receivablebill", recBills, OperateOption.create());
        }
    }

    /**
     * Pushes split bills from the trade; if the push fails, the ids it reports as successful are
     * deleted from the draft entity with the trade-bill check bypassed, and any ids left undeleted
     * are logged.
     */
    private void pushSplitBill(DynamicObject dataEntities, boolean isRec) {
        String opKey = "splitpushrecbill";
        String entityName = "cdm_receivablebill";
        if(!isRec){
            opKey = "splitpushpaycbill";
            entityName = "cdm_payablebill";
        }
        OperateOption operateOption = OperateOption.create();
        OperationResult result = TmcOperateServiceHelper.execOperate(opKey, "cdm_drafttradebill", new DynamicObject[]{dataEntities}, operateOption);
        if(!result.isSuccess()){
            List<Object> successPkIds = result.getSuccessPkIds();
            if(successPkIds.size()>0){
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore", "1");
                OperationResult deleteResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete", entityName, successPkIds.toArray(), option);
                if(!deleteResult.isSuccess()){
                    successPkIds.removeAll(deleteResult.getSuccessPkIds());
                    logger.error(String.format("拆分下游单据删除失败: [%s], ID: %s", entityName,successPkIds.toString()));
                }
            }
        }
    }


    /**
     * Repays each deposit entry's surety bill through suretyrepay with the repay date and amount
     * serialised as JSON, then clears suretyinput on the payable drafts that entry names; any
     * exception becomes a business exception and aborts the payoff.
     */
    private void pushGmDepositBill(DynamicObject data) {
        try {
            DynamicObjectCollection suretyEntries = data.getDynamicObjectCollection("depositentry");
            Map<String, DynamicObject> payableBillMap = getDraftBillsMap(data);
            for (DynamicObject suretyEntry : suretyEntries) {
                OperateOption operateOption = OperateOption.create();
                Map<String, Object> returnDataMap = new HashMap<>(16);
                returnDataMap.put("srcEntity", data.getDataEntityType().getName());
                returnDataMap.put("bizno", data.get("billno"));
                Map<String, Object> suretyEntryMap = DynamicObjectCompareHelper.dynamicObj2Map(suretyEntry);
                Map<String, Map<String, Object>> suretyIdEntryMap = new HashMap<>(2);
                long suretyId = suretyEntry.getDynamicObject("dpbillno").getLong("id");
                suretyIdEntryMap.put(String.valueOf(suretyId), suretyEntryMap);
                suretyEntryMap.put("repaydate", data.getDate("bizdate"));
                suretyEntryMap.put("repayamount", suretyEntry.getBigDecimal("dpdeductamount"));
                returnDataMap.put("valueMap", suretyIdEntryMap);
                String returnData = SerializationUtils.toJsonString(returnDataMap);
                operateOption.setVariableValue("returnDataMap", returnData);
                operateOption.setVariableValue("debitId", String.valueOf(data.getPkValue()));
                operateOption.setVariableValue("debitType", data.getDataEntityType().getName());
                String revenuewayStr = suretyEntry.getDynamicObject("dpbillno").getString("revenueway");
                String deducttype = data.getString("deducttype");
                operateOption.setVariableValue("repayType", deducttype);
                // With deducttype "1", interest is repaid only when the surety earns revenue and
                // an interest amount exists; otherwise the repay type is switched to "2".
                if ("1".equalsIgnoreCase(deducttype)) {
                    BigDecimal bigDecimal = suretyEntry.getBigDecimal("dinterestamount");
                    if (!"norevenue".equalsIgnoreCase(revenuewayStr) && EmptyUtil.isNoEmpty(bigDecimal)) {
                        operateOption.setVariableValue("repayIntAmt", String.valueOf(bigDecimal));
                    } else {
                        operateOption.setVariableValue("repayType", "2");
                    }
                }
                Map<String, String> variables = operateOption.getVariables();
                logger.info("param is:" + SerializationUtils.toJsonString(variables));
                OperationResult result = TmcOperateServiceHelper.execOperate("suretyrepay", "fbd_suretybill", new Object[]{ suretyId },
                        operateOption);
                if (result.isSuccess()) {
                    writeBackSuretyInput(payableBillMap, suretyEntry);
                }
            }
        } catch (Exception e) {
            logger.error("push deposit bill has Exception:", e);
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * Payable drafts of the trade keyed by draft number; a repeated number keeps the first bill.
     */
    private Map<String, DynamicObject> getDraftBillsMap(DynamicObject data) {
        List<Long> draftBillIds = data.getDynamicObjectCollection("entrys").stream().map(row -> row.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());

        QFilter idFilter = new QFilter("id", QCP.in, draftBillIds);
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,draftbillno,suretymoney,suretyinput", new QFilter[]{idFilter});
        HashMap<String, DynamicObject> payableBillMap = Arrays.stream(payableBills).collect(Collectors.toMap(v -> v.getString("draftbillno"), o -> o, (o1, o2) -> o1, HashMap::new));
        return payableBillMap;
    }

    /**
     * dpbillnos_tag lists draft numbers separated by ";", e.g. "A;B"; numbers with no payable bill
     * are ignored.
     */
    private void writeBackSuretyInput(Map<String, DynamicObject> payableBillMap, DynamicObject suretyEntry) {
        String dpBillNos = suretyEntry.getString("dpbillnos_tag");
        List<String> draftBillNos = Arrays.asList(dpBillNos.split(";"));
        List<DynamicObject> needUpdatePayableBills = new ArrayList<>(8);
        for (String draftBillNo : draftBillNos) {
            DynamicObject payableBill = payableBillMap.get(draftBillNo);
            if (!EmptyUtil.isEmpty(payableBill)) {
                payableBill.set("suretyinput", false);
                needUpdatePayableBills.add(payableBill);
            }
        }
        if (!EmptyUtil.isEmpty(needUpdatePayableBills)) {
            SaveServiceHelper.save(needUpdatePayableBills.toArray(new DynamicObject[0]));
        }
    }



    /**
     * Returns the signed electronic status for a trade type, or an empty string for other types,
     * which callers treat as no change.
     */
    public String setBillEleStatus(String tradeType) {
        String eleStatus = "";
        switch (tradeType){
            case "endorse":
                eleStatus = "recitesigned";
                break;
            case "pledge":
                eleStatus = "pledgesigned";
                break;
            case "rlspledge":
                eleStatus = "releaseofedgsigned";
                break;
            case "discount":
                eleStatus = "notediscountsigned";
                break;
            case "collect":
                eleStatus = "paymentsigned";
                break;
            default:break;
        }
        return eleStatus;
    }

    private void dealPledgedToRegistered(Object[] tradeBillIds) {
        if (tradeBillIds.length > 0) {
            DynamicObject[] tradeBillArr = TmcDataServiceHelper.load(tradeBillIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            for (DynamicObject data : tradeBillArr) {
                DynamicObjectCollection newEntrys = data.getDynamicObjectCollection("entrys");
                boolean hasFailedRec = false;
                boolean hasSuccessRec = false;
                String headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                for (DynamicObject newEntry : newEntrys) {
                    newEntry.set("transtatus", DraftTranStatusEnum.SUCCESS.getValue());
                    if (DraftTranStatusEnum.SUCCESS.getValue().equals(newEntry.getString("transtatus"))) {
                        hasSuccessRec = true;
                    } else if (DraftTranStatusEnum.FAILING.getValue().equals(newEntry.getString("transtatus"))){
                        hasFailedRec = true;
                    }
                }
                if (hasFailedRec && hasSuccessRec) {
                    headTransStatus = DraftTranStatusEnum.PORSUCCESS.getValue();
                } else if (hasFailedRec) {
                    headTransStatus = DraftTranStatusEnum.FAILING.getValue();
                    data.set("electag", "0");
                } else if (hasSuccessRec) {
                    headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                }
                data.set("draftbilltranstatus",headTransStatus) ;
                Date bizfinishdate = data.getDate("bizfinishdate");
                if (bizfinishdate == null) {
                    data.set("bizfinishdate", new Date());
                }
            }
            TmcDataServiceHelper.save(tradeBillArr);
            deleteGmPledgeData(tradeBillArr);
        }
    }

    /**
     * On a successful or partly successful trade not yet written off, sets the unwritten-off
     * amounts and marks write-off as initial. Example: a full discount of 1000 with interest 20
     * sets 20 payable and 1000 receivable; a partial discount sets discamt as receivable.
     */
    private void setWriteOffAmountDefaultValue(DynamicObject taradeBill) {
        String tradetype = taradeBill.getString("tradetype");
        String draftbilltranstatusStr = taradeBill.getString("draftbilltranstatus");
        String writeOffStatusStr = taradeBill.getString("writeoffstatus");

        boolean isHasWriteOff = EmptyUtil.isEmpty(writeOffStatusStr) || ((EmptyUtil.isNoEmpty(writeOffStatusStr)) && WriteOffStatusEnum.INIT.getValue().equals(writeOffStatusStr));
        if (isHasWriteOff && EmptyUtil.isNoEmpty(tradetype)
                && (DraftTranStatusEnum.SUCCESS.getValue().equals(draftbilltranstatusStr)
                || DraftTranStatusEnum.PORSUCCESS.getValue().equals(draftbilltranstatusStr))) {
            BigDecimal collectAmount = taradeBill.getBigDecimal("amount");
            switch (tradetype) {
                case "discount":
                    boolean isAllDiscount = taradeBill.getBoolean("isalldiscount");
                    if (isAllDiscount) {
                        BigDecimal discount_interest = taradeBill.getBigDecimal("discount_interest");
                        taradeBill.set("unwriteoffpayamountsum", discount_interest);
                        taradeBill.set("unwriteoffedrecamountsum", collectAmount);

                    } else {
                        BigDecimal discamt = taradeBill.getBigDecimal("discamt");
                        taradeBill.set("unwriteoffedrecamountsum", discamt);
                    }
                    break;
                case "collect":
                    taradeBill.set("unwriteoffedrecamountsum", collectAmount);
                    break;
                case "payoff":
                case "redeem":
                    taradeBill.set("unwriteoffpayamountsum", collectAmount);
                    break;
                default:
            }
            taradeBill.set("writeoffstatus", WriteOffStatusEnum.INIT.getValue());
        }
    }

    /**
     * After a successful or reject-refunded endorse sourced from a cas pay bill, rebuilds that pay
     * bill's draft records from the successful endorse trades. This runs only when a manual draft
     * change happened and the amounts match. Every error is only logged.
     */
    private void dealChangeDraftByPayBIll(DynamicObject tradeBill) {

        boolean rejectRefund = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("rejectRefund", "false"));
        boolean isHasRejectrefund = tradeBill.getBoolean("isrejectrefund") ;
        String sourceStr = tradeBill.getString("source");
        String draftbilltranstatus = tradeBill.getString("draftbilltranstatus");
        String tradetype = tradeBill.getString("tradetype");
        try {
            if((DraftTranStatusEnum.SUCCESS.getValue().equals(draftbilltranstatus) || rejectRefund || isHasRejectrefund)  && (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradetype))
                    && ("cas".equals(sourceStr))){
                long sourceBillid = tradeBill.getLong("sourcebillid");
                // A trade without a source pay bill id has nothing to reconcile.
                if(!EmptyUtil.isNoEmpty(sourceBillid)){
                    return ;
                }
                Set<String> draftStatusSet = new HashSet<> (4) ;
                draftStatusSet.add(DraftTranStatusEnum.SUCCESS.getValue()) ;
                draftStatusSet.add(DraftTranStatusEnum.PORSUCCESS.getValue()) ;
                draftStatusSet.add(DraftTranStatusEnum.FAILING.getValue()) ;
                DynamicObjectCollection draftTradeBillColl = QueryServiceHelper.query("cdm_drafttradebill",
                        "id,billno,sourcebillid,isrejectrefund,entrys,entrys.draftbill,entrys.billamt,entrys.transtatus,entrys.changeflag,entrys.billlogid",
                        new QFilter[]{new QFilter("sourcebillid", QCP.equals, sourceBillid),
                                new QFilter("draftbilltranstatus", QCP.in, draftStatusSet),
                                new QFilter("tradetype", QCP.equals, DraftTradeTypeEnum.ENDORSE.getValue()),
                                new QFilter("billstatus", QCP.equals, "C")});
                Map<Long, BigDecimal> draftAndTransAmountMap = new HashMap<>(16);
                Map<Long, Long> draftAndLogIdMap = new HashMap<>(16);

                Set<String> draftTradeIdSet = new HashSet<>(16);
                for (DynamicObject draftTradeBill : draftTradeBillColl) {
                    boolean isHasChange = draftTradeBill.getBoolean("entrys.changeflag");
                    if (isHasChange) {
                        draftTradeIdSet.add(draftTradeBill.getString("billno"));
                    }
                }
                boolean isManualChgange = false;
                DynamicObjectCollection tradeChangeBillnoColl = QueryServiceHelper.query("cdm_draftbillchange","tradebillno,reason", new QFilter[]{new QFilter("tradebillno", QCP.in, draftTradeIdSet)});
                if(EmptyUtil.isNoEmpty(tradeChangeBillnoColl)) {
                    // Any change record whose reason differs from the automatic-change text counts
                    // as manual; without one the pay bill is left alone.
                    isManualChgange = tradeChangeBillnoColl.stream().anyMatch(e3->!ResManager.loadKDString("自动换票生成换票记录单。", "TradeChangeBillHelper_0", "tmc-cdm-business", new Object[0]).equals(e3.getString("reason")));
                }
                if(!isManualChgange){
                    return ;
                }
                DynamicObject[] casPayBillColl = BusinessDataServiceHelper.load("cas_paybill", "id,actpayamt,settletnumber,draftbill,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.paybillcurrency,cas_draftinfo.draftbilllogid,cas_draftinfo.srcbillindex,cas_draftinfo.subbillrange", new QFilter[]{new QFilter("id", QCP.equals, sourceBillid)});
                if (EmptyUtil.isEmpty(casPayBillColl)  ) {
                    return ;
                }
                DynamicObject payBillDy = casPayBillColl[0];
                BigDecimal payBillRecDraftAmount = BigDecimal.ZERO;

                DynamicObjectCollection cas_draftinfos = payBillDy.getDynamicObjectCollection("cas_draftinfo");
                for (DynamicObject cas_draftinfo : cas_draftinfos) {
                    DynamicObject draftbillinfo = cas_draftinfo.getDynamicObject("draftbillinfo");
                    if ("receivebill".equals(draftbillinfo.getString("rptype"))){
                        BigDecimal transamount = cas_draftinfo.getBigDecimal("transamount") ;
                        payBillRecDraftAmount = payBillRecDraftAmount.add(transamount);
                    }
                }
                Map<Long, List<DynamicObject>> idAndDraftTradeDyMap = draftTradeBillColl.stream().collect(Collectors.groupingBy(e3 -> e3.getLong("id")));
                BigDecimal draftSuccessAmount = BigDecimal.ZERO;
                for (Map.Entry<Long, List<DynamicObject>> entry : idAndDraftTradeDyMap.entrySet()) {
                    List<DynamicObject> drafttradeEntrys = entry.getValue();
                    for (DynamicObject drafttradeEntry : drafttradeEntrys) {
                        String transTatus = drafttradeEntry.getString("entrys.transtatus");
                        boolean isRejectrefund = drafttradeEntry.getBoolean("isrejectrefund");
                        // Counts an entry when it succeeded, when its trade is a reject refund, or
                        // when it belongs to this trade during a reject-refund run.
                        if (DraftTranStatusEnum.SUCCESS.getValue().equals(transTatus) || isRejectrefund || (rejectRefund  && drafttradeEntry.getLong("id") == tradeBill.getLong("id"))) {
                            long draftId = drafttradeEntry.getLong("entrys.draftbill");
                            BigDecimal billamt = drafttradeEntry.getBigDecimal("entrys.billamt");
                            long billlogid = drafttradeEntry.getLong("entrys.billlogid");
                            draftAndTransAmountMap.put(draftId, billamt);
                            draftAndLogIdMap.put(draftId, billlogid);
                            draftSuccessAmount = draftSuccessAmount.add(billamt);
                        }
                    }
                }

                // Example: the pay bill's receivable drafts total 500 and the counted entries are
                // 300 and 200, so they match and the rebuild may go ahead; any difference stops
                // it.
                if (payBillRecDraftAmount.compareTo(draftSuccessAmount) != 0 ) {
                    return ;
                } else {
                    Set<Long> draftIdSet = draftAndTransAmountMap.keySet();
                    DynamicObjectCollection draftbillColl = payBillDy.getDynamicObjectCollection("draftbill");
                    Set<Long> casPayBillDraftIDSet = draftbillColl.stream().filter(e -> "receivebill".equals(e.getDynamicObject("fbasedataid").getString("rptype"))).map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    // Nothing changes when the pay bill already lists every counted draft.
                    if (casPayBillDraftIDSet.containsAll(draftIdSet)) {
                        logger.info("cas paybill has all drafts after change:" + payBillDy.getString("biillno"));
                        return;
                    } else {
                        // Rebuild the pay bill's draft entries from the successful endorse trades.
                        DynamicObject[] draftArr = BusinessDataServiceHelper.load(draftIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                        // Both draft collections are cleared and refilled, one row per counted
                        // draft, with the transfer amount, log id and running index starting at 1.
                        Map<Long, DynamicObject> draftIdAndDyMap = Arrays.stream(draftArr).collect(Collectors.toMap(e3 -> e3.getLong("id"), e3 -> e3));
                        cas_draftinfos.clear();
                        draftbillColl.clear();
                        int i = 0;
                        StringJoiner payBillDraftNumberStr = new StringJoiner(";");
                        for (Map.Entry<Long, BigDecimal> entry : draftAndTransAmountMap.entrySet()) {
                            i++;
                            Long draftId = entry.getKey();
                            BigDecimal transAmount = entry.getValue();
                            Long logId = draftAndLogIdMap.get(draftId);
                            DynamicObject draftDy = draftIdAndDyMap.get(draftId);
                            DynamicObject casHeadDraftDy = draftbillColl.addNew();
                            casHeadDraftDy.set("fbasedataId", draftDy);
                            casHeadDraftDy.set("fbasedataId_id", draftId);

                            DynamicObject cas_draftinfo = cas_draftinfos.addNew();
                            cas_draftinfo.set("transamount", transAmount);
                            cas_draftinfo.set("paybillcurrency", draftDy.getDynamicObject("currency"));
                            cas_draftinfo.set("draftbillinfo", draftDy);
                            cas_draftinfo.set("srcbillindex", i);
                            cas_draftinfo.set("draftbilllogid", logId);
                            if (cas_draftinfo.getDynamicObjectType().getProperties().containsKey("subbillrange")) {
                                cas_draftinfo.set("subbillrange", draftDy.get("subbillrange"));
                            }
                            payBillDraftNumberStr.add(draftDy.getString("draftbillno"));
                        }
                        String numberStr = payBillDraftNumberStr.toString();
                        // The joined draft numbers are cut to 2000 characters, e.g. a
                        // 2100-character string keeps its first 2000.
                        payBillDy.set("settletnumber", numberStr.length() > 2000 ? numberStr.substring(0, 2000) : numberStr);
                        TXHandle tx = TX.requiresNew();
                        try {
                            SaveServiceHelper.save(casPayBillColl);
                        } finally {
                            tx.close();
                        }
                    }
                }

            }
        } catch (Exception e) {
            logger.error( "update cas paybill has error:",e.getMessage());
        }
    }
}
