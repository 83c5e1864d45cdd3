/*
 * Checks payable bills before interest calculation is started on them, and adds an error message
 * to each failing bill instead of throwing. Each bill is re-read from cdm_payablebill for its
 * electronic flag and transaction status. Its loaded fields are then tested for audit status,
 * settlement type, and a successful, registered draft state. The first bill in the batch sets the
 * company, currency and settlement type that every later bill must share, so the outcome depends
 * on the order of dataEntities.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 应付票据计息校验器
 *
 */
public class PayablePayInterestValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Fields loaded onto each entity before validate runs. The checks below read company,
        // currency, draftbilltype, billstatus, draftbilltranstatus and draftbillstatus from the
        // entity, so dropping one here leaves that read without data.
        List<String> selector = new ArrayList<>();
        selector.add("company");
        selector.add("currency");
        selector.add("isendorsepay");
        selector.add("draftbilltype");
        selector.add("draftbillstatus");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("billstatus");
        selector.add("ispayinterest");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // Each set only ever holds the value taken from the first bill, and later bills are
        // compared against it. Example: companies 1, 1, 2 give an error only on the third bill.
        HashSet<Long> companySet = new HashSet<>(); //组织
        HashSet<Long> currencySet = new HashSet<>(); //币种
        HashSet<String> draftbilltypeSet = new HashSet<>();// 票据结算类型
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            // Reloads the stored bill, so the electronic-flag check uses the persisted transaction
            // status rather than the entity's loaded copy.
            DynamicObject recBill = TmcDataServiceHelper.loadSingle(receivableBillDO.getPkValue(), "cdm_payablebill", "id,draftbilltranstatus,electag,ispayinterest");
            boolean electag = recBill.getBoolean("electag");
            String draftBillTranStatus = recBill.getString("draftbilltranstatus");
            if (electag && draftBillTranStatus.equals("handleing")) {
                addErrorMessage(dataEntity, cdmBizResource.getEleFlagValidatorMsg());
            }
            String billStatus = receivableBillDO.getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(dataEntity, cdmBizResource.getRbTradeStausCheck());
            }
            DynamicObject company = receivableBillDO.getDynamicObject("company");
            DynamicObject currency = receivableBillDO.getDynamicObject("currency");
            // The settlement type comes from the referenced draft bill type. It feeds both the
            // promissory/check test and the batch consistency test below.
            String draftbilltype = receivableBillDO.getDynamicObject("draftbilltype").getString("settlementtype");
            // 票据类型不能是本票、支票
            if (StringUtils.equals(draftbilltype, SettleMentTypeEnum.PROMISSORY.getValue()) || StringUtils.equals(draftbilltype, SettleMentTypeEnum.CHECK.getValue())) {
                addErrorMessage(dataEntity, cdmBizResource.getBillTypeCheck());
            }

            // 组织不等时，提示
            if (companySet.isEmpty()) {
                companySet.add(company.getLong("id"));
            } else if (!companySet.contains(company.getLong("id"))) {
                addErrorMessage(dataEntity, cdmBizResource.getRbTradeCompanyCheck());
            }

            // 币种不等时，提示
            if (currencySet.isEmpty()) {
                currencySet.add(currency.getLong("id"));
            } else if (!currencySet.contains(currency.getLong("id"))) {
                addErrorMessage(dataEntity, cdmBizResource.getRbTradeCurrencyCheck());
            }

            //票据结算类型不等时，提示
            if (draftbilltypeSet.isEmpty()) {
                draftbilltypeSet.add(draftbilltype);
            } else if (!draftbilltypeSet.contains(draftbilltype)) {
                addErrorMessage(dataEntity, cdmBizResource.getRbTradeDraftbillTypeCheck());
            }

            // 交易状态为成功且已登记才可以发起计息
            final boolean success = StringUtils.equals(receivableBillDO.getString("draftbilltranstatus"), "success");
            final boolean isRegisted = StringUtils.equals(DraftBillStatusEnum.REGISTERED.getValue(), receivableBillDO.getString("draftbillstatus"));
            if (!success || !isRegisted) {
                addErrorMessage(dataEntity, cdmBizResource.getPITradeDraftBillStatusRemitCheck());
            }
        }
    }
}
