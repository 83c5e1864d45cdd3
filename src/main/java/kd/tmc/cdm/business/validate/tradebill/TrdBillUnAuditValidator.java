/*
 * Checks draft trade bills before they are unaudited. For each bill, validate checks the draft
 * transaction status and the allocbillentryid link. It then looks up downstream bills through
 * BFTrackerServiceHelper and loads those not in SAVE status. It also queries other
 * cdm_drafttradebill records outside statuses C and S, and blocks rejection-refund or repay bills
 * whose transaction status is FAILING. Each failed check adds its own message, so one bill can
 * collect several errors.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 汇票管理单 反审核 校验器
 *
 */
public class TrdBillUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Pay bills whose billstatus is H or G do not block unaudit; the match is exact and
     * case-sensitive.
     */
    private static final List<String> PAYBILLSTATAUS = Arrays.asList("H", "G");

    @Override
    public List<String> getSelector() {
        // Extends the parent's selector list instead of replacing it, so fields the parent loads
        // stay loaded.
        List<String> selector = super.getSelector();
        selector.add("allocbillentryid");
        selector.add("draftbilltranstatus");
        selector.add("entrys");
        selector.add("entrys.transtatus");
        selector.add("entrys.draftbill");
        selector.add("company");
        selector.add("electag");
        selector.add("isrejectrefund");
        selector.add("isrepay");
        selector.add("isdrawfail");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException{
        CdmBizResource cdmBizResource = new CdmBizResource();
        Set<Object> draftIds = new HashSet<>();
        for (ExtendedDataEntity data : dataEntity) {
            //是否为失败态
            DynamicObject tradeBill = data.getDataEntity();
            String draftBillTranStatus = tradeBill.getString("draftbilltranstatus");
            // An empty status, or failing (ignoring case), passes; any other draft transaction
            // status blocks unaudit.
            if(StringUtils.isNotEmpty(draftBillTranStatus) && !"failing".equalsIgnoreCase(draftBillTranStatus)){
                addErrorMessage(data,cdmBizResource.getTradeBillUnAuditMsg());
            }
            //是否生成了汇票分配单
            Long draftEntryId = tradeBill.getLong("allocbillentryid");
            // A non-empty allocbillentryid means the bill is linked to a draft allocation bill,
            // and unaudit is refused.
            if (EmptyUtil.isNoEmpty(draftEntryId)) {
                addErrorMessage(data,cdmBizResource.getTraDraftAllocationCheck());
            }
            boolean isdrawfail = tradeBill.getBoolean("isdrawfail");//出票失败
            //是否生成了下游单据，只检查第一个非日记账的有效下游单据类型
                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[] { tradeBill.getLong("id")});
                if (!EmptyUtil.isEmpty(botpMap) && botpMap.size() > 0) {
                    for (Map.Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
                        String entityNumber = entry.getKey();
                        HashSet<Long> targetBillIds = entry.getValue();
                        // Only targets not in SAVE status count, so downstream bills that are only
                        // saved never block.
                        DynamicObject[] targetBills = TmcDataServiceHelper.load(entityNumber, "billno,billstatus",
                                new QFilter[] { new QFilter("id", "in", targetBillIds),
                                        new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()) });
                        String tradeTypeStr = tradeBill.getString("tradetype");
                        // Bank journal targets and entity types with no qualifying bill are
                        // skipped, and the loop moves on to the next entity.
                        if (!EmptyUtil.isEmpty(targetBills) && !"cas_bankjournal".equals(entityNumber)) {
                            // For a non-REDEEM bill, pay bills block only when at least one of
                            // them has a status outside H and G. For a REDEEM bill, and for any
                            // other target type, any qualifying bill blocks.
                            if ("cas_paybill".equals(entityNumber) && !DraftTradeTypeEnum.REDEEM.getValue().equals(tradeTypeStr)) {
                                List<DynamicObject> billstatusList = Arrays.stream(targetBills).filter(e -> !PAYBILLSTATAUS.contains(e.getString("billstatus"))).collect(Collectors.toList());
                                if (EmptyUtil.isNoEmpty(billstatusList)) {
                                    addErrorMessage(data, cdmBizResource.getTipExistTargetbill());
                                }
                            } else {
                                addErrorMessage(data, cdmBizResource.getTipExistTargetbill());
                            }
                            // Only the first entity type that has qualifying bills is judged, even
                            // when it yields no error. Because map order decides which type that
                            // is, later types are never checked.
                            break;
                        }
                    }
                }
            //未被其他未完成的业务处理单占用
            draftIds.clear();
            tradeBill.getDynamicObjectCollection("entrys").forEach(e -> draftIds.add(e.getDynamicObject("draftbill").getPkValue()));
            DynamicObject[] occDraftsBills = TmcDataServiceHelper.load("cdm_drafttradebill", "billno,entrys.draftbill",
                    new QFilter[] { new QFilter("entrys.draftbill", "in", draftIds.toArray()),
                            new QFilter("id","not in",tradeBill.getPkValue()),
                            new QFilter("billstatus", "not in", new String[]{"C","S"}) });
            if(!EmptyUtil.isEmpty(occDraftsBills)){
                addErrorMessage(data,cdmBizResource.getTipNewBizHappen());
            }

            //为拒绝退票或重付的单据，如果汇票状态为失败则禁止反审核
            boolean isRejectRefund = tradeBill.getBoolean("isrejectrefund");
            boolean isRepay = tradeBill.getBoolean("isrepay");
            // A bill with status failing passes the first check, so this is where failed
            // rejection-refund or repay bills are stopped. StringUtils.equals is null-safe and
            // case-sensitive here, unlike the earlier comparison.
            if ((isRejectRefund || isRepay) && org.apache.commons.lang3.StringUtils.equals(draftBillTranStatus, DraftTranStatusEnum.FAILING.getValue())) {
                addErrorMessage(data, ResManager.loadKDString("已失败重付或拒收退票的业务处理不能反审核", "TradeBillRejectRefundValidator_5", "tmc-cdm-business", new Object[0]));
            }
        }
    }
}
