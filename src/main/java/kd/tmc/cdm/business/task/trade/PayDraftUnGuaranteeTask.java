/*
 * Releases the guarantee on payable drafts that reach expiry. The drafts must be audited,
 * registered, successfully transacted, successfully guaranteed and not yet released. execute loads
 * matching cdm_payablebill records and runs autoguarantee on them with biztype set to
 * un-guarantee. It then loads the un-guarantee cdm_guarantee_discount bills linked to those drafts
 * and takes each one through submit and audit. Every failure is only logged at info level and
 * nothing is thrown, so the elapsed time is always logged at the end.
 */
package kd.tmc.cdm.business.task.trade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 应付票据到期后解除保贴
 */
public class PayDraftUnGuaranteeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(PayDraftUnGuaranteeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("[应付票据到期后解除保贴登记]开始执行！");
        long start = System.currentTimeMillis();

        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        qFilters.add(new QFilter("draftbillstatus", "=", "registered"));
        qFilters.add(new QFilter("draftbilltranstatus", "=", "success"));
        qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));
        Date today = new Date();
        // Expiry must fall between getDataFormat(today, true) as the lower bound and
        // getDataFormat(today, false) as the upper bound, so the window moves with each run.
        qFilters.add(new QFilter("draftbillexpiredate", "<=", DateUtils.getDataFormat(today, false)));
        qFilters.add(new QFilter("draftbillexpiredate", ">=", DateUtils.getDataFormat(today, true)));
        // These flags sit on the guarantinfo entry: "1" selects guarantees that succeeded, and "0"
        // selects those not yet released.
        qFilters.add(new QFilter("guarantinfo.g_guarantsuccess", "=", "1"));
        qFilters.add(new QFilter("guarantinfo.g_isunguarantee", "=", "0"));

        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,guarantinfo,guarantinfo.g_guarantsuccess,guarantinfo.g_isunguarantee,guarantinfo.g_unguaranteeid", qFilters.toArray(new QFilter[0]));
        if (EmptyUtil.isNoEmpty(payableBills)){
            // The same primary-key set drives both the autoguarantee call and the entry filter
            // used to find the generated bills.
            Set<Object> billIdSet = Arrays.stream(payableBills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

            LOGGER.info("[应收票据到期后解除保贴登记]票据id集合：{}", billIdSet);

            OperateOption option = OperateOption.create();
            // The biztype variable tells autoguarantee which trade type to generate. The same enum
            // value is used below to find the bills it created.
            option.setVariableValue("biztype", GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue());
            OperationResult operationResult = OperationServiceHelper.executeOperate("autoguarantee", "cdm_payablebill", billIdSet.toArray(), option);

            // If generation fails, the run stops here, and no guarantee bill is submitted or
            // audited.
            if (!operationResult.isSuccess()) {
                LOGGER.info("[应付票据到期后解除保贴登记]应付票据下推解除保贴登记单据失败，错误信息：{}", operationResult.getMessage());
            } else {
                QFilter qFilter =new QFilter("billentries.draftbill.id","in",billIdSet);
                qFilter.and(new QFilter("biztype", "=", GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue()));
                // Only bills in status "C" are excluded. Un-guarantee bills for these drafts that
                // earlier runs left unsubmitted or unaudited are therefore picked up too.
                qFilter.and(new QFilter("billstatus", "!=", "C"));
                //获取保贴登记单
                DynamicObject[] guaranteeBills = TmcDataServiceHelper.load("cdm_guarantee_discount","id,billstatus", qFilter.toArray());
                // 提交+审核
                if (EmptyUtil.isNoEmpty(guaranteeBills)){
                    // Worked example: G1 and G2 in SAVE and G3 in SUBMIT. G1 and G2 are submitted;
                    // on success G1, G2 and G3 are audited, and on failure only G3 is. Bills in
                    // any other status are neither submitted nor audited.
                    Map<String, List<DynamicObject>> groupingBy = Arrays.stream(guaranteeBills).collect(Collectors.groupingBy(s -> s.getString("billstatus")));
                    List<DynamicObject> auditList =new ArrayList<>(16);
                    for (Map.Entry<String, List<DynamicObject>> e : groupingBy.entrySet()) {
                        String key =e.getKey();
                        List<DynamicObject> value =e.getValue();
                        if (BillStatusEnum.SAVE.getValue().equals(key)) {
                            // The whole SAVE group is submitted in one call. A result that is not
                            // successful keeps every bill of the group out of the audit list.
                            operationResult = OperateServiceHelper.execOperate("submit","cdm_guarantee_discount", value.stream().map(DataEntityBase::getPkValue).distinct().toArray(), OperateOption.create());
                            if (!operationResult.isSuccess()) {
                                LOGGER.info("[应付票据到期后解除保贴登记]应收票据下推的解除保贴登记单据提交失败，错误信息：{}", operationResult.getMessage());
                            }else {
                                auditList.addAll(value);
                            }
                        }else if (BillStatusEnum.SUBMIT.getValue().equals(key)){
                            auditList.addAll(value);
                        }
                    }
                    if (!auditList.isEmpty()){
                        // One audit call covers bills submitted just now and bills that were
                        // already submitted. distinct drops any repeated ids.
                        operationResult = OperateServiceHelper.execOperate("audit","cdm_guarantee_discount", auditList.stream().map(DataEntityBase::getPkValue).distinct().toArray(), OperateOption.create());
                        if (!operationResult.isSuccess()) {
                            LOGGER.info("[应付票据到期后解除保贴登记]应付票据下推的解除保贴登记单据审核失败，错误信息：{}", operationResult.getMessage());
                        }
                    }

                }


            }

        }



        LOGGER.info("[应付票据到期后解除保贴登记]执行完成，耗时：{}", System.currentTimeMillis() - start);

    }
}
