/*
 * Checks, bill by bill, that margin can be released. The bill's type field must mark it as
 * guaranteed, and a margin deposit bill must be found for it. That deposit bill must be audited
 * and must be in the surety_done or surety_part business status. Payable bills and
 * billing-acceptance bills differ only in which field holds the type and in a second lookup path
 * that only payable bills get.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 批量收回保证金校验
 */
public class PayableBillBatchSuretyReleaseValidator extends AbstractTmcBizOppValidator {

  @Override
  public List<String> getSelector() {
    // Starts from a new list rather than the parent's selector, so only these fields are requested
    // for the entities.
    List<String> selector = new ArrayList<>();
    selector.add("billstatus");//单据状态
    selector.add("entry_surety");//保证金明细
    selector.add("sourcebillid");//来源单据id
    selector.add("paybilltype");//付款类型
    selector.add("billingtype");//开票受理类型
    return selector;
  }

  @Override
  public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
    for (ExtendedDataEntity dataEntity : dataEntitys) {
      DynamicObject payDy = dataEntity.getDataEntity();
      // Any entity type other than cdm_payablebill is treated as a billing acceptance, and its
      // type is read from billingtype.
      boolean isPayablebill = "cdm_payablebill".equals(payDy.getDataEntityType().getName());
      String paybillTypeStr = "";
      if(isPayablebill){//应付
         paybillTypeStr = payDy.getString("paybilltype");
      } else{//开票受理
         paybillTypeStr = payDy.getString("billingtype");
      }
      // This is a substring match, so any type value containing guarantee passes. An empty value
      // fails at once, and the loop moves on to the next bill.
      if (EmptyUtil.isEmpty(paybillTypeStr) || !paybillTypeStr.contains("guarantee")){
        addMessage(dataEntity, ResManager.loadKDString("所选数据无保证金信息，不能操作收回保证金。",
            "PayableBillBatchSuretyReleaseValidator_0", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
        continue;
      }
      // The first lookup looks for a margin bill whose entry debt bill id equals this bill's own
      // primary key.
      QFilter idFilter = new QFilter("entry.debtbillid","=",dataEntity.getBillPkId());
      DynamicObject suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill",
          "billstatus,bizstatus"
          , new QFilter[]{idFilter});
      if(EmptyUtil.isEmpty(suretyBill)){
        //应付单关联应收应付单(cdm_payablebill_ap_manual)，如果有，再关联保证金单
        boolean suretyBillExists = false;
        // Fallback for payable bills only: take sourcebillid, find the manual receivable/payable
        // bill whose entry id matches it, then look for a margin bill tied to that bill's primary
        // key.
        if(isPayablebill){
        Long sourceBillId = dataEntity.getDataEntity().getLong("sourcebillid");
        if (EmptyUtil.isNoEmpty(sourceBillId)) {
          DynamicObject payablebillApManual = TmcDataServiceHelper.loadSingle("cdm_payablebill_ap_manual","id",
              new QFilter[]{new QFilter("entryentity.id", "=", sourceBillId)});
          if (EmptyUtil.isNoEmpty(payablebillApManual)) {
            suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill",
                "billstatus,bizstatus", new QFilter[]{new QFilter("entry.debtbillid","=",payablebillApManual.getPkValue())});
            if(EmptyUtil.isNoEmpty(suretyBill)){
              suretyBillExists = true;
            }
          }
        }
        }
        // Past this point, suretyBill has always been found by one of the two lookups. Every path
        // that leaves it empty adds an error and continues.
        if(!suretyBillExists){
          addMessage(dataEntity, ResManager.loadKDString("所选数据无保证金信息，不能操作收回保证金。",
                  "PayableBillBatchSuretyReleaseValidator_0", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
          continue;
        }
      }
      // The audit check and the business-status check run independently, so one bill can collect
      // both messages.
      if(!BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus"))){
        addMessage(dataEntity, ResManager.loadKDString("收回保证金失败，仅支持收回已审核的保证金单据。",
            "PayableBillBatchSuretyReleaseValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
      }
      // Only surety_done and surety_part are accepted. Any other value, including an empty one,
      // adds an error.
      if(!Arrays.asList("surety_done", "surety_part").contains(suretyBill.getString("bizstatus"))){
        addMessage(dataEntity, ResManager.loadKDString("保证金存入单非已存入、部分存出状态，不可存出保证金。",
            "PayableBillBatchSuretyReleaseValidator_2", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
      }
    }
  }
}
