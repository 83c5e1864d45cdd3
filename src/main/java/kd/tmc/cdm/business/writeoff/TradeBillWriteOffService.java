/*
 * Checks, applies and reverses write-offs between bank transaction records (bei_transdetail) and
 * draft trade bills (cdm_drafttradebill). invokeVerify and invokeCancelVerify only validate and
 * report through a GenericServiceResult, while invokeCampOn, invokeWriteOff and
 * invokeCancelWriteOff change data and do not repeat those checks, so callers are expected to run
 * the matching verify step first. Every entry point keeps only the bills whose billType equals the
 * param's billType. A direction string, "cas_paybill" or "cas_recbill", is worked out from the
 * transactions or the trade type and decides which pair of written-off and unwritten-off sums is
 * moved and which cash-bill entity is queried, pushed, matched or deleted.
 */
package kd.tmc.cdm.business.writeoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.WriteOffStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.writeoff.bean.BillParam;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * 交易流水与业务处理单 核销业务接口实现
 */
public class TradeBillWriteOffService implements WriteOffService {

	private static final Log LOGGER = LogFactory.getLog(TradeBillWriteOffService.class);

	/**
	 * Validates a requested write-off and returns SUCCESS unless a check fails. Each amount or
	 * direction check sets the error code and message and returns at once, while failures of the
	 * final beforewriteoff operation are gathered in errorMessage and applied at the end. When no
	 * bill matches the param's bill type, no check runs and SUCCESS is returned.
	 */
	@Override
	public GenericServiceResult<Map<String, Object>> invokeVerify(WriteOffParam param) {
		LOGGER.info("invokeVerify is start:" + SerializationUtils.toJsonString(param));
		GenericServiceResult<Map<String, Object>> serviceResult = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
		// Bills of other types are ignored here and in every other method, so all sums below cover
		// only the bills of param.getBillType().
		List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
		DynamicObjectCollection transdetails = new DynamicObjectCollection();
		StringJoiner errorMessage = new StringJoiner("\r\n");
		if (EmptyUtil.isNoEmpty(billParamList) ) {
			// 不支持多条流水核销多条业务处理单据
			if (param.getTransIds().size() > 1 && billParamList.size() > 1  ){
				serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
				serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
				String message = ResManager.loadKDString("不支持多条交易流水核销多条业务处理单据。", "TradeBillWriteOffService_0", "tmc-cdm-business");
				serviceResult.setMessage(message);
			 	return serviceResult;
			}
			//业务处理单id
			Set<Long> tradeIdsSet = new HashSet<>(16);
			// 金额合计
			BigDecimal draftTradeAmountSum = BigDecimal.ZERO;
			// 业务ID对应的核销金额
			Map<Long, BigDecimal> tradeIdAndWriteOffAmountMap = new HashMap<>(16);
			// A bill id given twice is added to the total each time, but the set keeps it once and
			// the map keeps only the last amount: ids 7/100 and 7/50 give a sum of 150 and a map
			// entry of 7→50.
			for (BillParam billParam : billParamList) {
				tradeIdsSet.add(billParam.getBillId());
				draftTradeAmountSum = draftTradeAmountSum.add(billParam.getBillAmount());
				tradeIdAndWriteOffAmountMap.put(billParam.getBillId(), billParam.getBillAmount());
			}
			// 查询业务处理单
			DynamicObjectCollection tradeBillColl = QueryServiceHelper.query("cdm_drafttradebill",
					"id,tradetype,unwriteoffpayamountsum,unwriteoffedrecamountsum,entrys,entrys.draftbill,entrys.draftbill.draweraccount",
					new QFilter[] {
							new QFilter("id", "in", tradeIdsSet)});

			// The trade type of the first row is taken to apply to every selected bill. At least
			// one bill must exist, because get(0) on an empty result throws.
			String tradetypeStr = tradeBillColl.get(0).getString("tradetype");
			// Payoff bills may be written off only one at a time, and each selected transaction's
			// bank account must be one of the drawer accounts of that bill's drafts. For example,
			// drawer accounts {A, B} accept transactions on {A} but reject {A, C}.
			if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradetypeStr)) {
				if (billParamList.size() > 1) {
					String message = ResManager.loadKDString("不支持勾选多条解付业务单据进行核销。","TradeBillWriteOffService_1", "tmc-cdm-business");
					serviceResult.setMessage(message);
					serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
					serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
					return serviceResult;
				}
				// 获取流水
				transdetails = QueryServiceHelper.query("bei_transdetail", "id,accountbank,creditamount,debitamount",
						new QFilter[] {new QFilter("id", "in", param.getTransIds())});
				// 所有勾选的交易流水银行账户
				Set<Long> accountbankSet = transdetails.stream().map(e -> e.getLong("accountbank")).collect(Collectors.toSet());
				// 业务处理单对应的出票方账户
				Set<Long> draftAccountBankSet = tradeBillColl.stream().map(e -> e.getLong("entrys.draftbill.draweraccount")).collect(Collectors.toSet());
				if (!draftAccountBankSet.containsAll(accountbankSet)) {
					String message = ResManager.loadKDString("所勾选的交易流水银行账号不在业务处理单范围之内，请重新选择。","TradeBillWriteOffService_2", "tmc-cdm-business");
					serviceResult.setMessage(message);
					serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
					serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
					return serviceResult;
				}

			}
			// 当勾选的流水是一条是，校验交易流水的金额与勾选的业务单单据金额之和是否相等
			if (param.getTransIds().size() == 1) {
				transdetails = QueryServiceHelper.query("bei_transdetail", "id,creditamount,debitamount", new QFilter[] {
						new QFilter("id", "=", param.getTransIds().get(0)) });
				DynamicObject transDetailDy = transdetails.get(0);
				BigDecimal creditamount = transDetailDy.getBigDecimal("creditamount");
				BigDecimal debitamount = transDetailDy.getBigDecimal("debitamount");
				BigDecimal transAmount = EmptyUtil.isNoEmpty(creditamount) ? creditamount : debitamount;
				if (transAmount.compareTo(draftTradeAmountSum) != 0) {
					serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
					serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
					String message = ResManager.loadKDString("一条交易流水时需要在一次核销内完成。","TradeBillWriteOffService_4", "tmc-cdm-business");

					serviceResult.setMessage(message);
					return serviceResult;
				}
			}
			//获取流水
			if (EmptyUtil.isEmpty(transdetails)){
				transdetails = QueryServiceHelper.query("bei_transdetail",
						"id,creditamount,debitamount", new QFilter[] { new QFilter("id", "in", param.getTransIds())});
			}

			String cas_direction = "";
			//判断交易流水是收款流水还是付款流水
			DynamicObject transDetailDy = transdetails.get(0);
			boolean isCasRec = EmptyUtil.isNoEmpty(transDetailDy.getBigDecimal("creditamount")) && EmptyUtil.isEmpty(transDetailDy.getBigDecimal("debitamount"));
			boolean isCasPay = EmptyUtil.isEmpty(transDetailDy.getBigDecimal("creditamount")) && EmptyUtil.isNoEmpty(transDetailDy.getBigDecimal("debitamount"));
			//交易流水金额合计
			BigDecimal transAmountSum = BigDecimal.ZERO;
			if (isCasRec && !isCasPay) {
				cas_direction = "cas_recbill";
				// The total is taken from the column chosen by the first transaction, added over
				// every selected transaction.
				transAmountSum = transdetails.stream().map(e -> e.getBigDecimal("creditamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
			} else if (!isCasRec && isCasPay) {
				cas_direction = "cas_paybill";
				transAmountSum = transdetails.stream().map(e -> e.getBigDecimal("debitamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
			} else {
				String message = ResManager.loadKDString("流水收付款金额有误，请检查。","TradeBillWriteOffService_5", "tmc-cdm-business");
				serviceResult.setMessage(message);
				serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
				serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
				return serviceResult;
			}
			//根据业务处理单子分录分组，以此核对数据正确性，例如：核对交易流水的金额与业务处理单据的金额之和是否一致
			//当前核销的金额合计，来自于用户填写输入
			BigDecimal writeOffAmountSum = param.getBillList().stream().map(BillParam::getBillAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
			if (writeOffAmountSum.compareTo(transAmountSum) != 0) {
				String message = ResManager.loadKDString("所选流水核销金额合计与业务单据的核销金额合计不一致，请检查。","TradeBillWriteOffService_6", "tmc-cdm-business");
				serviceResult.setMessage(message);
				serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
				serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
				return serviceResult;
			}
			//付款金额合计
			BigDecimal payAmountSum = BigDecimal.ZERO;
			//收款金额合计
			BigDecimal recAmountSum = BigDecimal.ZERO;

			// Rows are grouped by bill id to undo the one-row-per-entry expansion; the first row
			// of each group supplies the header amounts.
			Map<Long, List<DynamicObject>> tradeIdAndEntryMap = tradeBillColl.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));

			boolean isNotMatch = false;

			// Each bill's requested amount must not exceed its remaining amount on the chosen
			// side: remaining pay 500 with a request of 600 fails. The loop stops at the first
			// failing bill, which makes the running totals partial, but the method then returns at
			// once.
			for (Map.Entry<Long, List<DynamicObject>> tradeDy : tradeIdAndEntryMap.entrySet()) {
				DynamicObject dataDy = tradeDy.getValue().get(0);
				BigDecimal recReMainAmount = dataDy.getBigDecimal("unwriteoffedrecamountsum");
				BigDecimal payReMainAmount = dataDy.getBigDecimal("unwriteoffpayamountsum");
				payAmountSum = payAmountSum.add(payReMainAmount);
				recAmountSum = recAmountSum.add(recReMainAmount);
				long tradeId = dataDy.getLong("id");
				// 获取核销金额
				BigDecimal writeOffAmount = tradeIdAndWriteOffAmountMap.get(tradeId);
				// 校验每一条单据的核销金额不能大于对应的未核销金额
				if ("cas_paybill".equals(cas_direction)) {
					// A bill id missing from the map would make writeOffAmount null here; the map
					// is filled from the same ids that were queried.
					if (writeOffAmount.compareTo(payReMainAmount) > 0) {
						isNotMatch = true;
						break;
					}
				} else {
					if (writeOffAmount.compareTo(recReMainAmount) > 0) {
						isNotMatch = true;
						break;
					}
				}

			}
			if (isNotMatch) {
				String message = ResManager.loadKDString("本次核销金额大于业务单据的剩余可核销金额，请检查。","TradeBillWriteOffService_8", "tmc-cdm-business");
				serviceResult.setMessage(message);
				serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
				serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
				return serviceResult;
			}
			// 核销金额合计大于 业务处理单据的剩余可核销合计
			boolean isMatchByPayOrRec = false;
			// Compares the total remaining amount with the total request. For example, remaining
			// 300 and 200 against a request of 600 fails because 500 < 600.
			if ("cas_paybill".equals(cas_direction)) {
				isMatchByPayOrRec = payAmountSum.compareTo(draftTradeAmountSum) < 0;
			} else {
				isMatchByPayOrRec =  recAmountSum.compareTo(draftTradeAmountSum) < 0;
			}
			if (isMatchByPayOrRec) {
				String message = ResManager.loadKDString("所选业务单据的本次核销金额合计大于业务单据的剩余可核销金额合计，请检查。","TradeBillWriteOffService_7", "tmc-cdm-business");
				serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
				serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
				serviceResult.setMessage(message);
				return serviceResult;
			}
			// Runs the beforewriteoff operation on the bills. A failed result or a KDBizException
			// is collected as a message, and any other exception propagates to the caller.
			try {
				OperationResult operationResult = OperationServiceHelper
						.executeOperate("beforewriteoff", "cdm_drafttradebill", tradeIdsSet.toArray(), OperateOption.create());
				if (!operationResult.isSuccess()) {
					errorMessage.add(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
				}
			} catch (KDBizException e) {
				errorMessage.add(e.getMessage());
			}

		}
		// Collected messages are joined with CRLF into one error message; if there are none, the
		// result stays SUCCESS.
		if (errorMessage.length() != 0) {
			serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
			serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
			serviceResult.setMessage(errorMessage.toString());
		}
		return serviceResult;
	}

	/**
	 * Updates each filtered bill's write-off status with direct SQL, but only where its draft
	 * transaction status is 'success' or 'porsuccess'. The first bill that updates zero rows sets
	 * the error result and stops the loop. Bills already updated earlier in the loop are not reset
	 * by this method.
	 */
	@Override
	public GenericServiceResult<Map<String, Object>> invokeCampOn(WriteOffParam param) {

		GenericServiceResult<Map<String, Object>> serviceResult = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
		List<BillParam> billParamList = param.getBillList().stream()
				.filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
		// The bill id is bound as a parameter, and the status value written is the fixed one in
		// the statement.
		String sql = "UPDATE t_cdm_drafttradebill SET fwriteoffstatus = 'J' WHERE fid = ? and fdraftbilltranstatus in ('success','porsuccess')";
		for (BillParam billParam : billParamList) {
			int row = DB.update(DBRouteConst.TMC, sql, new Object[] {billParam.getBillId()});
			if (row > 0) {
				continue;
			}
			serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
			serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
			String message = ResManager.loadKDString("业务处理单预占失败，请检查数据。","TradeBillWriteOffService_3", "tmc-cdm-business");
			serviceResult.setMessage(message);
			break;
		}
		return serviceResult;
	}

	@Override
	public void invokeCancelCompOn(WriteOffParam param) {

	}

	/**
	 * Applies a write-off without re-validating anything and returns nothing. Collectors.toMap
	 * throws IllegalStateException if a bill id appears twice. Nothing is done unless both the
	 * bill ids and the transaction ids are non-empty.
	 */
	@Override
	public void invokeWriteOff(WriteOffParam param) {
		String batchId = param.getBatchId();
		List<Long> transIds = param.getTransIds();
		List<BillParam> billParamList = param.getBillList().stream()
				.filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
		Map<Long, BillParam> tradeAndAMountMap = billParamList.stream()
				.collect(Collectors.toMap(BillParam::getBillId, e -> e));
		Set<Long> tradeBillIdList = tradeAndAMountMap.keySet();
		if (EmptyUtil.isNoEmpty(tradeBillIdList) && EmptyUtil.isNoEmpty(transIds)) {
			// 加载业务处理单信息，用于数据回写
			DynamicObject[] tradeBillArr = BusinessDataServiceHelper.load("cdm_drafttradebill",
					"id,tradetype,writeoffstatus,writeoffedpayamountsum,unwriteoffpayamountsum,writeoffedrecamountsum,unwriteoffedrecamountsum,"
							+ "tradetype,draftbilltranstatus,isalldiscount,writeoffentry,writeoffentry.e_batchid,writeoffentry.e_bankcheckflag,"
							+ "writeoffentry.e_writeofftime,writeoffentry.e_writeoffbatchno,writeoffentry.e_batchno,writeoffentry.e_writeoffamount,"
							+ "writeoffentry.e_direction",
					new QFilter[] {new QFilter("id", "in", tradeBillIdList)});

			// 加载交易流水信息，用于数据回写
			DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail",
					"id,detailid,bankcheckflag,bizdate,debitamount,creditamount,billno,currency",
					new QFilter[] { new QFilter("id", "in", transIds)});

			// 需要推单的业务处理单建ID
			Set<Long> needPushCasBillTradeBillSet = new HashSet<>(16);
			// 无需推单的业务处理单ID
			Set<Long> needNotPushCasBillTradeBillSet = new HashSet<>(16);

			// The trade type of the first loaded bill decides both the direction and the push
			// operation for every bill in this batch.
			String tradeTypeStr = tradeBillArr[0].getString("tradetype");
			// 根据业务处理单，所有交易流水，判断回写到现金流水的付款单还是收款单
			// cas_recbill 收款
			// cas_paybill 付款
			String direction = juadgeDirection(transDetails, tradeTypeStr);
			//全部折价 的所有业务处理单信息
			Map<Long, DynamicObject> allDiscountTradeIdAndDyMap = new HashMap<>(16);

			Map<Long, DynamicObject> allTradeIdAndDyMap = new HashMap<>(16);

			// Moves each bill's entered amount from unwritten-off to written-off on the chosen
			// side and then sets its status. For example, unwritten pay 1000 with amount 400 gives
			// 600/400 and PART, so no push. A later 600 gives 0/1000 and DONE, so the bill is
			// queued for a cash-bill push.
			for (DynamicObject tradeBill : tradeBillArr) {
				long tradeBillId = tradeBill.getLong("id");
				BillParam billParam = tradeAndAMountMap.get(tradeBillId);
				BigDecimal billAmount = billParam.getBillAmount();
				// 已付款金额
				BigDecimal writeoffedPayamountSum = tradeBill.getBigDecimal("writeoffedpayamountsum");
				// 已收款金额
				BigDecimal writeoffedRecamountSum = tradeBill.getBigDecimal("writeoffedrecamountsum");
				// 未付款金额
				BigDecimal unWriteoffedPayamountSum = tradeBill.getBigDecimal("unwriteoffpayamountsum");
				// 未收款金额
				BigDecimal unWriteoffedRecamountSum = tradeBill.getBigDecimal("unwriteoffedrecamountsum");

				if ("cas_paybill".equalsIgnoreCase(direction)) {
					unWriteoffedPayamountSum = unWriteoffedPayamountSum.subtract(billAmount);
					writeoffedPayamountSum = writeoffedPayamountSum.add(billAmount);
					tradeBill.set("unwriteoffpayamountsum", unWriteoffedPayamountSum);
					tradeBill.set("writeoffedpayamountsum", writeoffedPayamountSum);
				} else {
					unWriteoffedRecamountSum = unWriteoffedRecamountSum.subtract(billAmount);
					writeoffedRecamountSum = writeoffedRecamountSum.add(billAmount);
					tradeBill.set("unwriteoffedrecamountsum", unWriteoffedRecamountSum);
					tradeBill.set("writeoffedrecamountsum", writeoffedRecamountSum);
				}

				boolean hasWriteOffPayAmount = writeoffedPayamountSum.compareTo(BigDecimal.ZERO) != 0;
				boolean hasWriteOffRecAmount = writeoffedRecamountSum.compareTo(BigDecimal.ZERO) != 0;
				boolean hasUnWriteOffPayAmount = unWriteoffedPayamountSum.compareTo(BigDecimal.ZERO) != 0;
				boolean hasUnWriteOffRecAmount = unWriteoffedRecamountSum.compareTo(BigDecimal.ZERO) != 0;
				//是否需要推单
				if (hasWriteOffPayAmount || hasWriteOffRecAmount) {
					if (hasUnWriteOffPayAmount || hasUnWriteOffRecAmount) {
						//部分核销
						tradeBill.set("writeoffstatus", WriteOffStatusEnum.PART.getValue());
						needNotPushCasBillTradeBillSet.add(tradeBillId);
					} else {
						//完全核销
						tradeBill.set("writeoffstatus", WriteOffStatusEnum.DONE.getValue());
						allTradeIdAndDyMap.put(tradeBillId, tradeBill);
						// Fully written-off discount bills flagged isalldiscount are also kept
						// apart so they can be matched in the opposite direction later.
						if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr) && tradeBill.getBoolean("isalldiscount")) {
							//全部折价的业务处理单单独记录
							allDiscountTradeIdAndDyMap.put(tradeBillId, tradeBill);
						}
						needPushCasBillTradeBillSet.add(tradeBillId);
					}
				}
				// 维护核销明细
				DynamicObjectCollection writeOffEntrys = tradeBill.getDynamicObjectCollection("writeoffentry");
				// Every selected transaction is added as an entry on every bill, with the full
				// transaction amount rather than this bill's share. e_batchid stores the
				// transaction id, which invokeCancelWriteOff later uses to remove these entries.
				for (DynamicObject transDetail : transDetails) {
					DynamicObject writeOffEntry = writeOffEntrys.addNew();
					writeOffEntry.set("e_writeofftime", new Date());
					writeOffEntry.set("e_bankcheckflag", transDetail.getString("bankcheckflag"));
					writeOffEntry.set("e_batchid", transDetail.getString("id"));
					writeOffEntry.set("e_batchno", transDetail.getString("billno"));
					writeOffEntry.set("e_writeoffbatchno", batchId);
					BigDecimal debitamount = transDetail.getBigDecimal("debitamount");
					BigDecimal creditamount = transDetail.getBigDecimal("creditamount");
					// The entry direction follows each transaction's own debit or credit, so it
					// can differ from the batch direction worked out above.
					if (EmptyUtil.isNoEmpty(debitamount)) {
						writeOffEntry.set("e_writeoffamount", debitamount);
						writeOffEntry.set("e_direction", "cas_paybill");
					} else {
						writeOffEntry.set("e_writeoffamount", creditamount);
						writeOffEntry.set("e_direction", "cas_recbill");
					}
				}

			}
			// All loaded bills are saved, including those whose status did not change, because
			// each one received new write-off entries.
			if (EmptyUtil.isNoEmpty(tradeBillArr)) {
				// 更新业务处理单
				SaveServiceHelper.save(tradeBillArr);
			}
			// Bills that already have a cash bill of the direction entity, linked by sourcebillid,
			// are dropped so a second push is not made for them.
			if (EmptyUtil.isNoEmpty(needPushCasBillTradeBillSet)) {
				// 判断需要推单的单据，是否已经推过了
				DynamicObjectCollection hasPushCasBillArr = QueryServiceHelper.query(direction,
						"id,sourcebillid",
						new QFilter[] {
								new QFilter("sourcebillid", "in", needPushCasBillTradeBillSet)});
				Set<Long> hasCasBillTradeIdSet = new HashSet<>(16);
				for (DynamicObject hasPushCasBill : hasPushCasBillArr) {
					long tradeBillId = hasPushCasBill.getLong("sourcebillid");
					hasCasBillTradeIdSet.add(tradeBillId);
				}
				// 从需要推单的数据中，排除掉已经推过的
				if (EmptyUtil.isNoEmpty(hasCasBillTradeIdSet)) {
					needPushCasBillTradeBillSet.removeAll(hasCasBillTradeIdSet);
				}
				// 执行推单
				if (EmptyUtil.isNoEmpty(needPushCasBillTradeBillSet)) {
					// If the helper returns no operation for this trade type, nothing is pushed or
					// matched. The push result is only logged, so the matching below runs even
					// when the push fails.
					String opStr = TradeBillHelper.getPushCasOp(tradeTypeStr);
					if (EmptyUtil.isNoEmpty(opStr)) {
						OperateOption operateOption = OperateOption.create();
						operateOption.setVariableValue("isfromwriteoff", "y");
						OperationResult operationResult = TmcOperateServiceHelper.execOperate(opStr, "cdm_drafttradebill", needPushCasBillTradeBillSet.toArray(), operateOption, true);
						boolean success = operationResult.isSuccess();
						LOGGER.info("push cas bill is success?" + success);
						//全部折价时，按相反方向再匹配现金单据
						dealAllDiscount(direction, allDiscountTradeIdAndDyMap);
						//按核销方向匹配现金单据
						DraftHelper.callMatchByCasBill(allTradeIdAndDyMap, direction);

					}

				}
			}
			// For partially written-off bills, the direction is stored on the param, and the whole
			// param, with all bills, is registered with a new global session for
			// TransDetailBillLinkService. Any exception here is logged and rethrown, so the caller
			// sees the failure.
			if (EmptyUtil.isNoEmpty(needNotPushCasBillTradeBillSet)) {
				param.setGenType(direction);
				LOGGER.info("WriteOffParam: {},", param.toString());
				try {
					ECGlobalSession.begin("bei_writeoff", DBRoute.of("tmc"), true);
					ECGlobalSession.register("tmc", "bei", "TransDetailBillLinkService", param);
				} catch (Exception e) {
					LOGGER.error("bei_writeoff has error", e);
					throw new KDBizException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Matches the all-discount bills against the cash bill opposite to the write-off direction:
	 * cas_paybill leads to cas_recbill, and anything else, including an empty string, leads to
	 * cas_paybill. An empty map does nothing.
	 */
	private void dealAllDiscount(String direction, Map<Long, DynamicObject> tradeIdAndDyMap) {
		if (EmptyUtil.isNoEmpty(tradeIdAndDyMap) && tradeIdAndDyMap.size() > 0) {
			String fillOtherCasBill = "";
			if ("cas_paybill".equals(direction)) {
				fillOtherCasBill = "cas_recbill";
			} else {
				fillOtherCasBill = "cas_paybill";
			}
			DraftHelper.callMatchByCasBill( tradeIdAndDyMap, fillOtherCasBill);

		}
	}

	/**
	 * 判断业务单是推付款单还是收款单
	 */
	private String juadgeDirection(DynamicObjectCollection transDetails, String tradeTypeStr) {
		String direction = "";
		switch (tradeTypeStr) {
			case "payoff":
			case "redeem":
				direction = "cas_paybill";
				break;
			case "collect":
				direction = "cas_recbill";
				break;
			case "discount":
				// 判断 交易流水收款还是付款
				BigDecimal debitamount = transDetails.get(0).getBigDecimal("debitamount");
				BigDecimal creditamount = transDetails.get(0).getBigDecimal("creditamount");
				if (EmptyUtil.isNoEmpty(debitamount)) {
					direction = "cas_paybill";
				} else {
					if (EmptyUtil.isNoEmpty(creditamount)) {
						direction = "cas_recbill";
					}
				}
				break;
			default:
				break;
		}
		return direction;
	}

	/**
	 * Cancel validation is fully delegated, and the shared result object is changed in place.
	 */
	@Override
	public GenericServiceResult<Map<String, Object>> invokeCancelVerify(WriteOffParam param) {
		LOGGER.info("invokeCancelVerify is start:" + SerializationUtils.toJsonString(param));
		GenericServiceResult<Map<String, Object>> serviceResult = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
		List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
		//交易流水台账id
		List<Long> transIds = param.getTransIds();
		validateCancelWriteOff(billParamList, serviceResult, transIds);
		return serviceResult;
	}

	/**
	 * Fills serviceResult with an error when the selected bills cannot be un-written-off; with no
	 * matching bills it does nothing. Amount checks return early, while per-bill problems are
	 * collected into errorMessage. Only KDBizException is caught; other exceptions propagate.
	 */
	private void validateCancelWriteOff(List<BillParam> billParamList, GenericServiceResult<Map<String, Object>> serviceResult, List<Long> transIds) {
		if (EmptyUtil.isNoEmpty(billParamList)) {
			List<String> canWriteOffTypeArr = Arrays.asList(DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(), DraftTradeTypeEnum.PAYOFF.getValue(), DraftTradeTypeEnum.REDEEM.getValue());
			Set<Long> tradeIdsSet = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toSet());
			StringJoiner errorMessage = new StringJoiner("\r\n");
			try {
				//获取交易流水
				DynamicObjectCollection transdetails = QueryServiceHelper.query("bei_transdetail",
						"id,creditamount,debitamount", new QFilter[]{new QFilter("id", "in", transIds)});

				// These sets only record whether any credit or debit is present. All transactions
				// must be on one side: a credit of 100 with a debit of 50 fills both sets and
				// fails, and all-empty amounts fill neither and fail too.
				Set<BigDecimal> creditamountSet = new HashSet<>(16);
				Set<BigDecimal> debitamounttSet = new HashSet<>(16);
				for (DynamicObject transdetail : transdetails) {
					BigDecimal creditamount = transdetail.getBigDecimal("creditamount");
					BigDecimal debitamount = transdetail.getBigDecimal("debitamount");
					if (EmptyUtil.isNoEmpty(creditamount)) {
						creditamountSet.add(creditamount);
					}
					if (EmptyUtil.isNoEmpty(debitamount)) {
						debitamounttSet.add(debitamount);
					}
				}
				if ((EmptyUtil.isNoEmpty(creditamountSet) && EmptyUtil.isNoEmpty(debitamounttSet))
						|| (EmptyUtil.isEmpty(creditamountSet) && EmptyUtil.isEmpty(debitamounttSet))) {
					String message = ResManager.loadKDString("流水收付款金额有误，请检查。","TradeBillWriteOffService_5", "tmc-cdm-business");
					serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
					serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
					serviceResult.setMessage(message);
					return;
				}

				DynamicObject[] tradeBillArr = BusinessDataServiceHelper.load("cdm_drafttradebill",
						"id,tradetype,writeoffstatus,company,currency,billno,billstatus,draftbilltranstatus,writeoffedpayamountsum,"
								+ "unwriteoffpayamountsum,writeoffedrecamountsum,unwriteoffedrecamountsum,tradetype,draftbilltranstatus,"
								+ "writeoffentry,writeoffentry.e_batchid,writeoffentry.e_bankcheckflag,writeoffentry.e_writeofftime",
						new QFilter[] { new QFilter("id", "in", tradeIdsSet) });
				Set<Long> companyIdSet = new HashSet<>(8);
				Set<Long> currencyIdSet = new HashSet<>(8);
				Set<String> tradeTypeSet = new HashSet<>(8);
				// 业务ID 对应的单号
				Map<Long, String> tradeIdAndBillnoMap = new HashMap<>(16);
				// Each bill must have an allowed trade type, billstatus "C" with transaction
				// status success or porsuccess, and write-off status DONE or PART. The first bill
				// that fails adds one message and ends the loop, but bills read before it stay in
				// the sets below.
				for (DynamicObject tradeBill : tradeBillArr) {
					long companyId = tradeBill.getDynamicObject("company").getLong("id");
					long currencyId = tradeBill.getDynamicObject("currency").getLong("id");
					String tradeTypeStr = tradeBill.getString("tradetype");
					String billnoStr = tradeBill.getString("billno");
					String billStatusStr = tradeBill.getString("billstatus");
					String draftbilltranstatusStr = tradeBill.getString("draftbilltranstatus");
					String writeoffstatusStr = tradeBill.getString("writeoffstatus");
					if (!canWriteOffTypeArr.contains(tradeTypeStr)) {
						errorMessage.add(new CdmBizResource().getTipWriteOffTrperow(billnoStr));
						break;
					}
					if (!("C".equalsIgnoreCase(billStatusStr) && ("success".equalsIgnoreCase(draftbilltranstatusStr) || "porsuccess".equalsIgnoreCase(draftbilltranstatusStr)))) {
						errorMessage.add(new CdmBizResource().getTipWriteOffStatusrow(billnoStr));
						break;
					}
					if (!(WriteOffStatusEnum.DONE.getValue().equalsIgnoreCase(writeoffstatusStr) || WriteOffStatusEnum.PART.getValue().equalsIgnoreCase(writeoffstatusStr))) {
						errorMessage.add(new CdmBizResource().getTipCancelWriteOffrow());
						break;
					}
					companyIdSet.add(companyId);
					currencyIdSet.add(currencyId);
					tradeTypeSet.add(tradeTypeStr);
					tradeIdAndBillnoMap.put(tradeBill.getLong("id"), tradeBill.getString("billno"));
				}
				// 判断币种，公司，业务类型必须唯一
				if (companyIdSet.size() > 1 || currencyIdSet.size() > 1 || tradeTypeSet.size() > 1) {
					errorMessage.add(new CdmBizResource().getTipCancelWriteOffrow());
				}

				Set<Long> tradeBillIdSet = tradeIdAndBillnoMap.keySet();
				// A payment or receipt cash bill sourced from an accepted bill with billstatus
				// other than "A" blocks cancellation and adds one message per bill. Bills skipped
				// by an earlier break are not checked here.
				if (EmptyUtil.isNoEmpty(tradeBillIdSet)) {
					DynamicObjectCollection casPayBillColl = QueryServiceHelper.query("cas_paybill",
							"id,sourcebillid,billstatus",
							new QFilter[] { new QFilter("sourcebillid", "in", tradeIdAndBillnoMap.keySet()),
									new QFilter("billstatus", "!=", "A")});
					DynamicObjectCollection casRecBillColl = QueryServiceHelper.query("cas_recbill",
							"id,sourcebillid,billstatus",
							new QFilter[] { new QFilter("sourcebillid", "in", tradeIdAndBillnoMap.keySet()),
									new QFilter("billstatus", "!=", "A")});
					// 判断付款单、收款单是否存在
					Set<Long> hasPushCasBillTradeId = new HashSet<>(16);
					if (EmptyUtil.isNoEmpty(casPayBillColl)) {
						Set<Long> hasPushPayBillTradeId = casPayBillColl.stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toSet());
						if (EmptyUtil.isNoEmpty(hasPushPayBillTradeId)) {
							hasPushCasBillTradeId.addAll(hasPushPayBillTradeId);
						}
					}
					if (EmptyUtil.isNoEmpty(casRecBillColl)) {
						Set<Long> hasPushRecBillTradeId = casRecBillColl.stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toSet());
						if (EmptyUtil.isNoEmpty(hasPushRecBillTradeId)) {
							hasPushCasBillTradeId.addAll(hasPushRecBillTradeId);
						}
					}
					if (EmptyUtil.isNoEmpty(hasPushCasBillTradeId)) {
						for (Long tradeBillId : hasPushCasBillTradeId) {
							String billnoStr = tradeIdAndBillnoMap.get(tradeBillId);
							errorMessage.add(new CdmBizResource().getTipCancelWriteOffCasBillrow(billnoStr));
						}
					}

				}

			} catch (KDBizException e) {
				errorMessage.add(e.getMessage());
			}
			if (errorMessage.length() != 0) {
				serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
				serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
				serviceResult.setMessage(errorMessage.toString());
			}
		}
	}

	/**
	 * Reverses a write-off without re-validating anything. The direction comes from the first
	 * transaction, and a record with both or neither amount throws KDBizException.
	 * Collectors.toMap throws on a duplicate bill id, and nothing runs unless both id lists are
	 * non-empty.
	 */
	@Override
	public void invokeCancelWriteOff(WriteOffParam param) {
		param.getBatchId();
		//交易流水台账id
		List<Long> transIds = param.getTransIds();
		// 获取对应的单据以及核销金额
		List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
		// 转换为map集合
		Map<Long, BillParam> tradeAndAMountMap = billParamList.stream().collect(Collectors.toMap(BillParam::getBillId, e -> e));

		Set<Long> tradeBillIdList = tradeAndAMountMap.keySet();
		if (EmptyUtil.isNoEmpty(tradeBillIdList) && EmptyUtil.isNoEmpty(transIds)) {
			// 加载业务处理单信息，用于数据回写
			DynamicObject[] tradeBillArr = BusinessDataServiceHelper.load("cdm_drafttradebill",
					"id,tradetype,writeoffstatus,writeoffedpayamountsum,unwriteoffpayamountsum,writeoffedrecamountsum,unwriteoffedrecamountsum," +
							"tradetype,draftbilltranstatus,writeoffentry,writeoffentry.e_batchid,writeoffentry.e_bankcheckflag,writeoffentry.e_writeofftime",
					new QFilter[] {new QFilter("id", "in", tradeBillIdList)});
			// 加载交易流水信息，用于数据回写
			DynamicObjectCollection transdetails = QueryServiceHelper.query("bei_transdetail",
					"id,creditamount,debitamount", new QFilter[] { new QFilter("id", "in", param.getTransIds())});

			//当前的交易流水到底是付款单据 还是收款单据
			String direction = "";

			DynamicObject transDetailDy = transdetails.get(0);

			boolean isCasRec = EmptyUtil.isNoEmpty(transDetailDy.getBigDecimal("creditamount")) && EmptyUtil.isEmpty(transDetailDy.getBigDecimal("debitamount"));
			boolean isCasPay = EmptyUtil.isEmpty(transDetailDy.getBigDecimal("creditamount")) && EmptyUtil.isNoEmpty(transDetailDy.getBigDecimal("debitamount"));

			//需要推单的业务处理单建ID
			Set<Long> needPushCasBillTradeBillSet = new HashSet<>(16);

			if (isCasPay && !isCasRec) {
				direction = "cas_paybill";
			} else if (!isCasPay && isCasRec) {
				direction = "cas_recbill";
			} else {
				throw new KDBizException(ResManager.loadKDString("流水收付款金额有误，请检查。","TradeBillWriteOffService_5", "tmc-cdm-business"));
			}
			for (DynamicObject tradeBill : tradeBillArr) {
				//清理历史核销明细
				DynamicObjectCollection writeOffEntrys = tradeBill.getDynamicObjectCollection("writeoffentry");
				// Removes the entries written for the selected transactions by matching e_batchid
				// with the transaction id. An e_batchid that is not a number makes Long.parseLong
				// throw NumberFormatException.
				writeOffEntrys.removeIf(e -> transIds.contains(Long.parseLong(e.getString("e_batchid"))));

				long tradeBillId = tradeBill.getLong("id");
				BillParam billParam = tradeAndAMountMap.get(tradeBillId);
				BigDecimal billAmount = billParam.getBillAmount();
				//已付款金额
				BigDecimal writeoffedPayamountSum = tradeBill.getBigDecimal("writeoffedpayamountsum");
				//已收款金额
				BigDecimal writeoffedRecamountSum = tradeBill.getBigDecimal("writeoffedrecamountsum");
				//未付款金额
				BigDecimal unWriteoffedPayamountSum = tradeBill.getBigDecimal("unwriteoffpayamountsum");
				//未收款金额
				BigDecimal unWriteoffedRecamountSum = tradeBill.getBigDecimal("unwriteoffedrecamountsum");
				// 判断返回那条金额数据
				if ("cas_paybill".equalsIgnoreCase(direction)) {
					unWriteoffedPayamountSum = unWriteoffedPayamountSum.add(billAmount);
					writeoffedPayamountSum = writeoffedPayamountSum.subtract(billAmount);
					tradeBill.set("unwriteoffpayamountsum", unWriteoffedPayamountSum);
					tradeBill.set("writeoffedpayamountsum", writeoffedPayamountSum);
				} else {
					unWriteoffedRecamountSum = unWriteoffedRecamountSum.add(billAmount);
					writeoffedRecamountSum = writeoffedRecamountSum.subtract(billAmount);
					tradeBill.set("unwriteoffedrecamountsum", unWriteoffedRecamountSum);
					tradeBill.set("writeoffedrecamountsum", writeoffedRecamountSum);
				}
				boolean hasWriteOffPayAmount = writeoffedPayamountSum.compareTo(BigDecimal.ZERO) != 0;
				boolean hasWriteOffRecAmount = writeoffedRecamountSum.compareTo(BigDecimal.ZERO) != 0;
				String tradeTypeStr = tradeBill.getString("tradetype");
				// This reads the status before it is overwritten below, so bills that were DONE,
				// and every discount bill, are queued for cash-bill deletion.
				if (WriteOffStatusEnum.DONE.getValue().equals(tradeBill.getString("writeoffstatus")) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)) {
					needPushCasBillTradeBillSet.add(tradeBill.getLong("id"));
				}
				// Any written-off amount left on either side means PART; zero on both sides resets
				// the bill to INIT, as when cancelling the full 1000 in the example above.
				if (hasWriteOffPayAmount || hasWriteOffRecAmount) {
					tradeBill.set("writeoffstatus", WriteOffStatusEnum.PART.getValue());
				} else {
					// 没有已核销，则表示是让待核销
					tradeBill.set("writeoffstatus", WriteOffStatusEnum.INIT.getValue());
				}

			}
			if (EmptyUtil.isNoEmpty(tradeBillArr)) {
				// 更新业务处理单
				SaveServiceHelper.save(tradeBillArr);
			}

			// Looks up the cash bills of the transaction's direction whose source is a queued bill
			// and deletes them. cdm_drafttradebill_ignore is always set, and isdelbydraft only for
			// payment bills. The delete result is only logged, so a failed delete leaves the bill
			// changes saved above in place.
			if (EmptyUtil.isNoEmpty(needPushCasBillTradeBillSet)) {
				DynamicObjectCollection hasPushCasBillArr = QueryServiceHelper.query(direction,
						"id,sourcebillid",
						new QFilter[] {
								new QFilter("sourcebillid", "in", needPushCasBillTradeBillSet)});
				List<Long> casBillIdList = new ArrayList<>(16);
				for (DynamicObject hasPushCasBill : hasPushCasBillArr) {
					long casBillId = hasPushCasBill.getLong("id");
					casBillIdList.add(casBillId);
				}
				if (EmptyUtil.isNoEmpty(casBillIdList)) {
					OperateOption option = OperateOption.create();
					option.setVariableValue("cdm_drafttradebill_ignore", "1");
					if ("cas_paybill".equalsIgnoreCase(direction)) {
						option.setVariableValue("isdelbydraft", "1");
					}
					OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", direction, casBillIdList.toArray(), option, true);
					boolean success = operationResult.isSuccess();
					LOGGER.info("delete cas bill is success?" + success);
				}
			}
		}
	}

}
