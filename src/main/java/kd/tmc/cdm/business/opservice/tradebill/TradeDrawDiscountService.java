/*
 * Takes signed discount trade bills and pushes receipt bills for those of discount type during
 * process. In afterProcess it also pushes payment notices for the discount bills whose
 * isalldiscount flag is set. The pushdataEmtities field carries the collected bills from process
 * to afterProcess, so process must run first on the same instance. The list is never cleared here,
 * so a reused instance keeps earlier bills as well. Both push steps send bill primary keys, not
 * the objects themselves.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 贴现签收成功：推送收款单
 */
public class TradeDrawDiscountService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);

    /**
     * Operation key given to TradeBillHelper.pushCasBill for the receipt push made in pushCasBill.
     */
    public static final String PUSHRECBILL = "pushrecbill";

    //成员变量，推下游单据用
    public ArrayList<DynamicObject> pushdataEmtities = new ArrayList<>();

    @Override
    public List<String> getSelector() {
        // Adds to the base fields the ones read later: tradetype and isalldiscount drive both
        // filters, and billno feeds the start log.
        List<String> seletorList = super.getSelector();
        seletorList.add("tradetype");
        seletorList.add("draftbill");
        seletorList.add("company");
        seletorList.add("drafttype");
        seletorList.add("billno");
        seletorList.add("isalldiscount");
        return seletorList;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Expects a non-empty array, because the first bill's number is read for this log.
        logger.info("TradeDrawDiscountService is start :" + dataEntities[0].getString("billno"));
        for (DynamicObject data : dataEntities) {
            // TradeBillHelper decides which bills join pushdataEmtities; a bill it leaves out gets
            // neither the receipt push nor the payment-notice push in afterProcess.
            TradeBillHelper.fillPushData(pushdataEmtities, data);
        }
        logger.info("pushdataEmtities size is:" + pushdataEmtities.size());
        //处理贴现推收款单
        pushCasBill(pushdataEmtities.toArray(new DynamicObject[] {}));
        logger.info("TradeDrawDiscountService is end!");
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        //是否已全部贴现为是时，确认后推付款通知单，同时签收时推收款单
        if (!this.pushdataEmtities.isEmpty()) {
            // Keeps only discount bills with isalldiscount true. A discount bill with the flag
            // false got its receipt in process but gets no payment notice here.
            List<Object> pushDiscountPayBillIdList = this.pushdataEmtities.stream().filter(dy -> DraftTradeTypeEnum.DISCOUNT.getValue()
                    .equals(dy.getString("tradetype")) && dy.getBoolean("isalldiscount")).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Runs discountpushpaybill on cdm_drafttradebill without propagating its failure, so
            // the signing result stands even if this push fails.
            if (!CollectionUtils.isEmpty(pushDiscountPayBillIdList)) {
                // 操作服务是在当前服务同事务的情况下处理。这里不抛异常防止主流程失败
                TmcOperateServiceHelper.execOperateWithoutThrow("discountpushpaybill", "cdm_drafttradebill"
                        , pushDiscountPayBillIdList.toArray(), OperateOption.create());
            }
        }
    }

    /**
     * 处理贴现推收款单
     *
     * @param dataEntities 收款业务单据
     */
    private void pushCasBill(DynamicObject[] dataEntities) {
        // Only discount-type bills from the collected list are pushed; any other trade types
        // collected are ignored here.
        List<Object> pushDiscountRecBillIdList = Arrays.stream(dataEntities)
                .filter(dy -> DraftTradeTypeEnum.DISCOUNT.getValue().equals(dy.getString("tradetype")))
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(pushDiscountRecBillIdList)) {
            //收款单推收款的弹出模式
            OperateOption operateOption = OperateOption.create();
            // The fromRecClaim variable travels with this push to cas_recbill; nothing in this
            // class reads it.
            operateOption.setVariableValue("fromRecClaim", "true");
            TradeBillHelper.pushCasBill(PUSHRECBILL, pushDiscountRecBillIdList.toArray(), operateOption, "cas_recbill");
        }
    }
}
