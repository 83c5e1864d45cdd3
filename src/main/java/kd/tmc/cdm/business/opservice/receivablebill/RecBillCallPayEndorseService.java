package kd.tmc.cdm.business.opservice.receivablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收款票据：自动生成的收款票据登记后，若关联付款单的票据均已生成，
 * 则由付款单下推票据业务处理单
 */
public class RecBillCallPayEndorseService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(RecBillCallPayEndorseService.class);

    /**
     * Adds the receivable bill fields process reads, including the allocation flag and the linked
     * payment bill id.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("sourcebillid");
        sic.add("company");
        // 票据状态
        sic.add("draftbillstatus");
        // 票据号码
        sic.add("draftbillno");
        sic.add("billstatus");
        // 票据类型
        sic.add("draftbilltype");
        //收付款信息来源
        sic.add("source");
        // 金额
        sic.add("amount");
        // 可背书金额
        sic.add("availableamount");

        // 添加收款是否自动生成的字段
        sic.add("isfromalloc");
        // 内部背书付款单id
        sic.add("innerendorsecaspayid");
        // 内部背书业务处理单id
        sic.add("innerendorsetradeid");
        return sic;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("RecBillCallPayEndorseService is start");
        try {
            for (DynamicObject dataEntity : dynamicObjects) {
                String draftbillno = dataEntity.getString("draftbillno");
                Boolean isfromalloc = dataEntity.getBoolean("isfromalloc");
                long innerEndorseCaspayid = dataEntity.getLong("innerendorsecaspayid");
                // Only bills created by allocation with a non-empty payment bill id take part; all
                // others are skipped without logging.
                if (isfromalloc && !EmptyUtil.isEmpty(innerEndorseCaspayid)) {
                    String draftbillstatus = dataEntity.getString("draftbillstatus");
                    String billstatus = dataEntity.getString("billstatus");
                    BigDecimal availableamount = dataEntity.getBigDecimal("availableamount");
                    logger.info("RecBillCallPayEndorseService  draftbillno is:" + draftbillno + ",and id is:" + dataEntity.getLong("id") + ",availableamount is:" + availableamount);
                    // company must be set on a qualifying bill; its id is the organization the
                    // payment bill must belong to.
                    Long companyId = dataEntity.getDynamicObject("company").getLong("id");
                    if ("registered".equals(draftbillstatus) && "C".equalsIgnoreCase(billstatus)) {
                        QFilter qFilterOrg = new QFilter("org", "=", companyId);
                        QFilter qFilterBillStatus = new QFilter("billstatus", "=", "J");
                        QFilter idQFilter = new QFilter("id", "=", innerEndorseCaspayid);
                        // The payment bill is matched by id, status J and organization together,
                        // so one in another status or organization counts as not found; only the
                        // first match is used.
                        DynamicObject[] casPaybills = BusinessDataServiceHelper.load("cas_paybill", "cas_draftinfo,billstatus,transamount,draftbillinfo,billno,draftbill,id,org", new QFilter[]{idQFilter, qFilterBillStatus, qFilterOrg});
                        if (EmptyUtil.isNoEmpty(casPaybills)) {
                            DynamicObject casPaybill = casPaybills[0];
                            long payBillId = casPaybill.getLong("id");
                            logger.info("casPaybills is:" + casPaybill.getString("billno"));
                            boolean correctPayBIllNew = getCorrectPayBIllNew(casPaybill);
                            if (correctPayBIllNew) {
                                // A draft trade bill from this payment bill with source cas and
                                // any status other than S counts as already pushed.
                                DynamicObjectCollection draftTradeBillByPayBill = QueryServiceHelper.query("cdm_drafttradebill", "id", new QFilter[]{new QFilter("sourcebillid", "=", payBillId),
                                        new QFilter("source", "=", "cas"), new QFilter("billstatus", "!=", "S")});
                                if (EmptyUtil.isNoEmpty(draftTradeBillByPayBill)) {
                                    logger.info("cas pay has pushed tradebill:" + draftTradeBillByPayBill.get(0).getLong("id"));
                                    // This bill is skipped and the remaining bills in the same
                                    // array are still examined in this call.
                                    continue;
                                }
                                // 下推票据业务处理单
                                logger.info("start to pushdrafttrade");
                                OperateOption operateOption = OperateOption.create();
                                // 开启自动匹配票据属性
                                operateOption.setVariableValue("autoallocation", "true");
                                OperationResult result = null;
                                // Push failures, thrown or reported in the result, are only
                                // logged.
                                try {
                                    result = OperateServiceHelper.execOperate("pushdrafttrade", "cas_paybill", new Object[]{payBillId}, operateOption);
                                } catch (Exception e) {
                                    logger.error("付款单下推业务处理单失败。", e);
                                }
                                if (result != null && !result.isSuccess()) {
                                    logger.error("付款单下推业务处理单失败。");
                                }
                            } else {
                                logger.info("PayBIll org drafts not enough");
                            }

                        } else {
                            logger.info("can not find casPaybills");
                        }

                    } else {
                        logger.info("draftbill is not correct");
                    }

                }
            }

        } catch (Exception e) {
            // Any exception in the loop is logged and swallowed, which also ends processing of the
            // remaining bills.
            logger.error("has exception:", e);
        }

    }

    /**
     * Returns true when the receivable bills generated from this payment bill cover all of its
     * drafts held by other organizations. Numbers, amounts and ids come from cas_draftinfo, or
     * from draftbill when cas_draftinfo is empty, skipping drafts whose company is the paying
     * organization. Example: drafts of 100 (company X), 50 (company Y) and 30 (the payer) give a
     * required count of 2, and two matching receivable bills return true.
     */
    private boolean getCorrectPayBIllNew(DynamicObject casPaybill) {
        // 付款单的票据明细
        DynamicObjectCollection cas_draftinfos = casPaybill.getDynamicObjectCollection("cas_draftinfo");
        DynamicObjectCollection draftbills = casPaybill.getDynamicObjectCollection("draftbill");
        // 票号
        Set<String> billNosSet = new HashSet<>(8);
        // 票据id
        List<Long> draftIdList = new ArrayList<>(8);
        // 金额
        Set<BigDecimal> billAmountSet = new HashSet<>(8);
        // 需要比对的票据数量
        int payEntryBillSize = 0;
        //付款方
        long payOrgId = casPaybill.getDynamicObject("org").getLong("id");
        long payId = casPaybill.getLong("id");
        if (EmptyUtil.isNoEmpty(cas_draftinfos)) {

            // 排除票据所属组织与付款组织相同的明细
            cas_draftinfos.stream().filter(x -> payOrgId != x.getDynamicObject("draftbillinfo").getDynamicObject("company").getLong("id")).forEach(d -> {
                DynamicObject draftBillDy = d.getDynamicObject("draftbillinfo");
                String draftBillNo = draftBillDy.getString("draftbillno");
                BigDecimal transamount = d.getBigDecimal("transamount");
                billNosSet.add(draftBillNo);
                billAmountSet.add(transamount);
                draftIdList.add(draftBillDy.getLong("id"));
            });
            // Every draft belonging to the paying organization leaves nothing to wait for, so the
            // push is not started.
            if (EmptyUtil.isEmpty(draftIdList)) {
                logger.info("draftIdList is null:");
                return false;
            }
            payEntryBillSize = draftIdList.size();

        } else if (EmptyUtil.isNoEmpty(draftbills)) {
            draftbills.stream().filter(x -> payOrgId != x.getDynamicObject("fbasedataid").getDynamicObject("company").getLong("id")).forEach(d -> {
                DynamicObject draftBillDy = d.getDynamicObject("fbasedataid");
                String draftBillNo = draftBillDy.getString("draftbillno");
                BigDecimal transamount = draftBillDy.getBigDecimal("amount");
                billNosSet.add(draftBillNo);
                billAmountSet.add(transamount);
                draftIdList.add(draftBillDy.getLong("id"));
            });
            if (EmptyUtil.isEmpty(draftIdList)) {
                logger.info("draftIdList is null:");
                return false;
            }
            payEntryBillSize = draftIdList.size();
        }
        // When both collections are empty the required count stays 0, so any non-empty query
        // result returns true.
        logger.info("payEntryBillSize is:" + payEntryBillSize);
        // 判断付款组织下是否已生成全部对应的收款票据
        QFilter qFilterCompany = new QFilter("company", "=", payOrgId);
        QFilter qFilterBillno = new QFilter("draftbillno", "in", billNosSet);
        QFilter qFilterStatus = new QFilter("billstatus", "=", "C");
        QFilter qFilterRptype = new QFilter("rptype", "=", "receivebill");
        QFilter qFilterDraftBIllStatus = new QFilter("draftbillstatus", "=", "registered");
        // Numbers and amounts are matched as separate sets, not as pairs, so a bill with the first
        // draft's number and the second draft's amount also counts.
        QFilter qFilterAmount = new QFilter("amount", "in", billAmountSet);
        // 由当前付款单生成的收款票据
        QFilter qFilterInnerCasId = new QFilter("innerendorsecaspayid", "=", payId);
        QFilter qFilterFromAlloc = new QFilter("isfromalloc", "=", "1");
        DynamicObjectCollection recIds = QueryServiceHelper.query("cdm_receivablebill", "id,draftbillno,availableamount",
                new QFilter[]{qFilterCompany, qFilterBillno, qFilterStatus, qFilterRptype, qFilterDraftBIllStatus, qFilterAmount,
                        qFilterInnerCasId, qFilterFromAlloc});
        // The count only needs to reach the draft count, so extra matches still pass; a repeated
        // draft raises the required count while the number set holds it once.
        if (EmptyUtil.isNoEmpty(recIds) && recIds.size() >= payEntryBillSize) {
            logger.info("recIds.length is:" + recIds.size());
            return true;
        }

        return false;
    }

}
