/*
 * Checks payable bills before a settlement (解付) is submitted. For each entity it tests the locked
 * amount, the electronic-bill and trade status, and the audit status. It then compares company and
 * currency with the first entity of the batch, looks for unpaid cas_paybill records, and reloads
 * the bill to check its endorsement lock source and draft status before the buyer-interest check.
 * Every failure only adds a message and the loop continues, so one entity can collect several
 * messages.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 解付提交校验器
 */
public class PayableBillTradeValidator extends AbstractTmcBizOppValidator {

    /**
     * isendorsepay and draftbillstatus are listed here, but validate reads both from a separate
     * load of cdm_payablebill rather than from the entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("company"); // 公司
        sic.add("currency"); //币种
        sic.add("isendorsepay"); // 是否可背书支付
        sic.add("draftbilltype"); // 票据类型
        sic.add("draftbillstatus"); // 票据状态
        sic.add("electag"); // 电票标识
        sic.add("draftbilltranstatus"); // 票据交易状态
        sic.add("billstatus"); // 单据状态
        sic.add("availableamount"); // 可用金额
        sic.add("lockedamount"); // 锁定金额
        sic.add("id");
        sic.add("amount");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // Each set takes only the first entity's value (company id, currency id, settlement type)
        // and never grows past one entry, so every later entity is compared with the first one.
        HashSet<Long> companySet = new HashSet<>();
        HashSet<Long> currencySet = new HashSet<>();
        HashSet<String> draftbilltypeSet = new HashSet<>();

        CdmBizResource cdmBizResource = new CdmBizResource();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            // 锁定金额
            BigDecimal lockedAmount = receivableBillDO.getBigDecimal("lockedamount");
            // compareTo treats 0.00 as zero; any other locked amount, even a negative one, is an
            // error.
            if (BigDecimal.ZERO.compareTo(lockedAmount) != 0) {
                // 锁定金额不为0限制
                this.addErrorMessage(dataEntity, cdmBizResource.getLockAmountTradeCheck());
            }
            // 是否提交了电票
            boolean electag = receivableBillDO.getBoolean("electag");
            // 票据交易状态
            String draftBillTranStatus = receivableBillDO.getString("draftbilltranstatus");
            // An electronic bill whose trade status is the literal "handleing" gets the settlement
            // message.
            if (electag && draftBillTranStatus.equals("handleing")) {
                this.addErrorMessage(dataEntity, cdmBizResource.getBillSettlementValidatorMsg());
            }
            // 单据状态判断
            String billStatus = receivableBillDO.getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.addErrorMessage(dataEntity, cdmBizResource.getRbTradeStausCheck());
            }
            // 票据交易状态
            boolean isSuccess =  StringUtils.equals(receivableBillDO.getString("draftbilltranstatus"), "success");
            if(!isSuccess){
                this.addErrorMessage(dataEntity, cdmBizResource.getDraftBillTranStatusWrong());
            }

            DynamicObject company = receivableBillDO.getDynamicObject("company");
            DynamicObject currency = receivableBillDO.getDynamicObject("currency");
            String draftbilltype = receivableBillDO.getDynamicObject("draftbilltype").getString("settlementtype");
            // Example: for a batch with company ids 5, 5, 7, the first entity adds 5, the second
            // matches, and the third gets the company error; currency works the same way.
            if (companySet.isEmpty()){
                companySet.add(company.getLong("id"));
            } else {
                if (!companySet.contains(company.getLong("id"))){
                    this.addErrorMessage(dataEntity, cdmBizResource.getRbTradeCompanyCheck());
                }
            }
            if (currencySet.isEmpty()){
                currencySet.add(currency.getLong("id"));
            } else {
                if (!currencySet.contains(currency.getLong("id"))){
                    this.addErrorMessage(dataEntity, cdmBizResource.getRbTradeCurrencyCheck());
                }
            }

            if (draftbilltypeSet.isEmpty()) {
                draftbilltypeSet.add(draftbilltype);
            }else {
                if (!draftbilltypeSet.contains(draftbilltype)){
                }
            }
            // 校验：当前单据是否存在未付款的付款单
            Long pkValue = (Long) receivableBillDO.getPkValue();
            QFilter qFilter = new QFilter("draftbill.fbasedataid", "in", pkValue);
            QFilter qFilter1 = new QFilter("billstatus", "!=", BillStatusEnum.PAYED.getValue());
            DynamicObject[] Objs = BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[]{qFilter, qFilter1});
            if (EmptyUtil.isNoEmpty(Objs) && Objs.length > 0) {
                this.addErrorMessage(dataEntity, cdmBizResource.getPayableBillTradeCheck());
            }
            // 应付票据
            DynamicObject payBill = TmcDataServiceHelper.loadSingle(receivableBillDO.getPkValue(), "cdm_payablebill", "id,isendorsepay,locksourcebilltype,draftbillstatus");
            if (payBill.getBoolean("isendorsepay")) {
                // 锁定源单类型 locksourcebilltype
                String lockSourceType = payBill.getString("locksourcebilltype");
                // When endorsable payment is on, only a lock held by cas_paybill passes. Any other
                // lock source, including a null one, produces a message chosen by source type and
                // formatted with the bill number.
                if (!"cas_paybill".equals(lockSourceType)) {
                    // 按占用来源类型生成占用消息提示
                    String message = String.format(cdmBizResource.getOccupyMessageTipBySourceType(lockSourceType),
                            receivableBillDO.getString("billno"));
                    this.addErrorMessage(dataEntity, message);
                }
            }
            // 已解付票据校验
            if (StringUtils.equals(DraftBillStatusEnum.PAYOFFED.getValue(), payBill.getString("draftbillstatus"))) {
                this.addErrorMessage(dataEntity, cdmBizResource.getPBTradeRemitCheck());
            }
            // 票据状态
            if (!StringUtils.equals(DraftBillStatusEnum.REGISTERED.getValue(), payBill.getString("draftbillstatus"))) {
                this.addErrorMessage(dataEntity, cdmBizResource.getPBTradeDraftBillStatusRemitCheck());
            }
            BigDecimal amount = receivableBillDO.getBigDecimal("amount");
            //判断是否存在在途或者部分转让金额的买方付息单，则不允许解付或退票
            boolean isHavePayInterest = DraftHelper.isHavePayInterestTradeBill(receivableBillDO.getLong("id"), amount);
            if(isHavePayInterest){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在在途或部分转让金额的买方付息单，不允许解付或退票。",
                        "CDM-E-844881", "tmc-cdm-business"));
            }
        }
    }
}
