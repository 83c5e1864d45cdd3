/*
 * Occupies credit limit when a payable bill application is submitted. For each bill that
 * references a credit limit, process builds a use request through getCreditLimitUseInfo from the
 * bill's company, currency, bill type, amounts and entry expiry dates, asks the credit limit
 * helper to pre-occupy it, and then confirms the occupation. A failed confirmation marks the
 * operation result unsuccessful and throws, ending the batch. getSelector lists the fields both
 * methods read, including each entry row's invalid flag and expiry date.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 应付票据开票申请(授信占用提交)
 */
public class PayableBillApBatchCreaditSubmitService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayableBillApBatchCreaditSubmitService.class);

    @Override
    public List<String> getSelector() {
        // Builds a fresh list instead of extending the parent's, so only these fields are loaded
        // for the bills.
        List<String> selector = new ArrayList<>(20);
        selector.add("draweraccount");
        selector.add("drawerbankname");
        selector.add("drawerbankno");
        selector.add("creditlimit");
        selector.add("company");
        selector.add("currency");
        selector.add("draftbilltype");
        selector.add("accepterfinorg");
        selector.add("acceptercompany");
        selector.add("creditamount");
        selector.add("creditlimitorg");
        selector.add("creditlimitcompany");
        selector.add("bizdate");
        selector.add("entryentity");
        selector.add("entryentity.invalid");
        selector.add("entryentity.draftbillexpiredate");
        selector.add("amounttotal");
        selector.add("billno");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("afterProcess is start");
        for (DynamicObject data : dataEntities) {
            // Bills without a credit limit skip both the pre-occupation and the confirmation step.
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))) {
                try {
                    logger.info("start to do cfm");
                    data.getLong("id");
                    DynamicObject creditLimit = data.getDynamicObject("creditlimit");
                    if (EmptyUtil.isEmpty(creditLimit)) {
                        continue;
                    }
                    CreditLimitUseBean useBean = getCreditLimitUseInfo(data);
                    // The request is flagged as a pre-occupation, and the credit limit's number
                    // and id name the limit to draw on.
                    useBean.setPreOccupy(true);
                    useBean.setCreditLimitNo(creditLimit.getString("number"));
                    useBean.setCreditLimitId(creditLimit.getLong("id"));
                    CreditLimitServiceHelper.autoUseCreditLimit(useBean);
                    logger.info("do cfm end");
                } catch (Exception e) {
                    logger.error("afterProcess e:", e);
                    operationResult.setSuccess(false);
                    if (e instanceof KDException) {
                        throw (KDException) e;
                    }
                    throw new TmcBizException(TmcErrorCode.COMMON, new String[]{e.getMessage()});
                }
                // Confirmation runs for every bill that has a credit limit once the pre-occupation
                // succeeded, with the bill's bizdate passed as the date.
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.confirmCreditLimit(data, null, true, data.getDate("bizdate"));
                boolean isRpcSuccess = creditLimitInfo.isSuccess();
                if (!isRpcSuccess) {
                    // Marking the result failed and throwing ends the loop, so bills after this
                    // one are neither pre-occupied nor confirmed while earlier bills already were.
                    operationResult.setSuccess(false);
                    throw new TmcBizException(TmcErrorCode.COMMON, new String[]{creditLimitInfo.getMessage()});
                }
            }
            logger.info("afterProcess is end");
        }
    }

    /**
     * Maps one bill to a CreditLimitUseBean: the credit provider and credit type come from the
     * bill type, the amounts from amounttotal and creditamount, and the period runs from bizdate
     * to the latest expiry date among rows that are not void.
     */
    private CreditLimitUseBean getCreditLimitUseInfo(DynamicObject bill) {
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        useBean.setOrgId((Long)bill.getDynamicObject("company").getPkValue());
        useBean.setCurrencyId((Long)bill.getDynamicObject("currency").getPkValue());
        DynamicObject draftbilltype =  bill.getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            String settlementType = draftbilltype.getString("settlementtype");
            // A bank settlement draws credit from the financial org in creditlimitorg, a business
            // settlement from the company in creditlimitcompany; any other settlement type leaves
            // the provider unset.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                useBean.setFinOrgId(bill.getDynamicObject("creditlimitorg").getLong("id"));
                useBean.setCreditFinType("bd_finorginfo");
            } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                useBean.setFinOrgId(bill.getDynamicObject("creditlimitcompany").getLong("id"));
                useBean.setCreditFinType("bos_org");
            }
            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
            if (EmptyUtil.isNoEmpty(credittypeDO)) {
                useBean.setCreditTypeId((Long)credittypeDO.getPkValue());
            } else {
                // When the bill type has no credit type, the credit type record with
                // iscomprehensive equal to 1 is loaded and used instead.
                DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive", new QFilter[]{new QFilter("iscomprehensive", "=", "1")});
                useBean.setCreditTypeId((Long)creditType.getPkValue());
            }
            useBean.setCreditVariety(draftbilltype.getString("name"));
        }
        // maxAmt takes the bill total amounttotal, while bizAmt, set below, takes creditamount.
        useBean.setMaxAmt(bill.getBigDecimal("amounttotal"));
        useBean.setStartDate(bill.getDate("bizdate"));
        //取票据明细中未作废行的最大到期日
        DynamicObjectCollection entitys = bill.getDynamicObjectCollection("entryentity");
        Date draftbillexpiredate = null;
        // A single row is read directly; with several rows, void rows are dropped and the latest
        // expiry date wins. Example: rows expiring on day 10 (void), day 20 and day 15 give day
        // 20.
        if (entitys.size() == 1) {
            boolean invalid = entitys.get(0).getBoolean("invalid");
            if (!invalid) {
                draftbillexpiredate = entitys.get(0).getDate("draftbillexpiredate");
            }
        } else {
            // Comparator.comparing compares the dates directly, so every non-void row needs an
            // expiry date here or a NullPointerException is thrown.
            Optional<DynamicObject> entryMaxDate =  entitys.stream().filter(x -> !x.getBoolean("invalid")).max(Comparator.comparing(e -> e.getDate("draftbillexpiredate")));
            if (entryMaxDate.isPresent()) {
                draftbillexpiredate = entryMaxDate.get().getDate("draftbillexpiredate");
            }
        }
        // Reached when there are no rows, every row is void, or the only row has no expiry date;
        // no end date means no credit can be occupied.
        if (EmptyUtil.isEmpty(draftbillexpiredate)) {
            throw new KDBizException(ResManager.loadKDString("开票申请明细已全部作废,无法占用授信。", "PayableBillApBatchCreaditSubmitService_1", "tmc-cdm-business", new Object[0]));
        }
        useBean.setEndDate(draftbillexpiredate);
        useBean.setBizAmt(bill.getBigDecimal("creditamount"));
        useBean.setSourceBillId(bill.getLong("id"));
        return useBean;
    }
}
