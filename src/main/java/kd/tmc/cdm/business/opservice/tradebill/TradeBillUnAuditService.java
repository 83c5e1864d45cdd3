/*
 * Reverses the audit of trade bills. Every bill and entry has its trade status cleared, and the
 * entries' log ids are gathered. Discount bills with a credit limit release their credit
 * occupation, including that of a source discount apply when the bill comes from a business apply;
 * a failed release aborts the whole operation. Redeem bills collect their downstream pay bills,
 * which are deleted in one batch. Their drafts are then set to the success status, failed unsplit
 * logs go back to "process", and drafts are saved before the trade bills.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description:处理单-反审核
 */
public class TradeBillUnAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillAuditService.class);

    /**
     * Holds the result of the last credit release call; it is set only for discount bills that
     * have a credit limit.
     */
    private boolean isRpcSuccess;

    /**
     * Lists the fields loaded before process, including the source and sourcebillid needed to find
     * the discount apply.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("entrys.transtatus");
        selector.add("entrys.draftbill");
        selector.add("entrys.billlogid");
        selector.add("creditlimited");
        selector.add("drafttype");
        selector.add("billstatus");
        selector.add("bizdate");
        selector.add("billno");
        selector.add("tradetype");
        selector.add("sourcebillid");
        selector.add("source");
        selector.add("id");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Set<Long> draftBillLogSet = new HashSet<>(8);
        Set<Long> deletePayBillId = new HashSet<>(16);
        for (DynamicObject draftTradeBill : dataEntities) {
            // Status fields are set to null here, not to an empty string.
            draftTradeBill.set("draftbilltranstatus", null);
            DynamicObjectCollection dynamicObjects = draftTradeBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : dynamicObjects) {
                entry.set("transtatus", null);
                long billlogid = entry.getLong("billlogid");
                draftBillLogSet.add(billlogid);
            }
            String tradeTypeStr = draftTradeBill.getString("tradetype");
            // Credit is released only when the bill has a credit limit and its trade type is
            // exactly "discount".
            if (EmptyUtil.isNoEmpty(draftTradeBill.getDynamicObject("creditlimited")) && tradeTypeStr.equals("discount")){
                logger.info("TradeBillUnSubmitService start cancelCreditLimit");
                String sourceStr = draftTradeBill.getString("source");
                DynamicObject sourceDy = null;
                if ("bizapply".equals(sourceStr)){
                    // 如果为业务申请驱动，则取业务申请单一并释放占用
                    long sourceId = draftTradeBill.getLong("sourcebillid");
                    // The apply is used only if it still has a non-zero creditlimited; otherwise
                    // sourceDy stays null and only the trade bill's occupation is released.
                    DynamicObject[] applyDyColl = BusinessDataServiceHelper.load("cdm_discount_apply", "id", new QFilter[]{
                            new QFilter("id","=",sourceId),new QFilter("creditlimited","!=",0L)});
                    if (EmptyUtil.isNoEmpty(applyDyColl)){
                        sourceDy = applyDyColl[0];
                    }
                }
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(draftTradeBill,sourceDy, false);
                isRpcSuccess = creditLimitInfo.isSuccess();
                logger.info("TradeBillUnSubmitService cancelCreditLimit isRpcSuccess:"+isRpcSuccess);
                // Throwing inside the loop means no pay bill is deleted and nothing is saved for
                // any bill, although credit already released for earlier bills stays released.
                if (!isRpcSuccess){
                    operationResult.setSuccess(false);
                    throw new TmcBizException(TmcErrorCode.COMMON,new String[]{creditLimitInfo.getMessage()});
                }
            }
            if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeTypeStr)){
                //赎回删下游生成的付款单
                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{draftTradeBill.getLong("id")});
                if (!botpMap.isEmpty()) {
                    HashSet<Long> payBillIds = botpMap.get("cas_paybill");
                    if (payBillIds != null) {
                        deletePayBillId.addAll(payBillIds);
                    }
                }
            }
        }
        if (!deletePayBillId.isEmpty()) {
            // All collected pay bills are deleted in one call, before the drafts and trade bills
            // are saved.
            TmcOperateServiceHelper.execOperate("delete", "cas_paybill", deletePayBillId.toArray(), OperateOption.create(), true);
        }
        final DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
        for (DynamicObject draft : draftArr) {
            draft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
        }
        if (EmptyUtil.isNoEmpty(draftBillLogSet)) {
            // Only logs still in bizstatus "fail" whose issplit is '0' are reset; other logs keep
            // their status.
            final DynamicObject[] draftLogArr = TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus", new QFilter[]{
                    new QFilter("id", "in", draftBillLogSet),
                    new QFilter("bizstatus", "=", "fail"),
                    new QFilter("issplit","=",'0')
            });
            if (EmptyUtil.isNoEmpty(draftLogArr)) {
                for (DynamicObject draftLog : draftLogArr) {
                    draftLog.set("bizstatus", "process");
                }
                TmcDataServiceHelper.save(draftLogArr);
            }
        }
        TmcDataServiceHelper.save(draftArr);
        TmcDataServiceHelper.save(dataEntities);
    }
}
