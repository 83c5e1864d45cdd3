/*
 * Releases the guarantee on receivable drafts that reach expiry. The drafts must be audited,
 * endorsed, successfully transacted, successfully guaranteed and not yet released. execute loads
 * matching cdm_receivablebill records and runs autoguarantee on them with biztype set to
 * un-guarantee to generate guarantee registration bills. It then finds the un-guarantee
 * cdm_guarantee_discount bills linked to those drafts and advances them through submit and audit.
 * Failures at any step are logged at info level and never thrown, so the duration line at the end
 * always runs.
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
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 应收票据到期后解除保贴
 */
public class ReceiveDraftUnGuaranteeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(ReceiveDraftUnGuaranteeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("[应收票据到期后解除保贴登记]开始执行！");
        long start = System.currentTimeMillis();

        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        qFilters.add(new QFilter("draftbilltranstatus", "=", "success"));
        qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        // Receivable drafts must be in the endorsed status, where the payable task requires
        // registered.
        qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.ENDORSED.getValue()));
        Date today = new Date();
        // getDataFormat(today, false) gives the upper bound and getDataFormat(today, true) the
        // lower bound. Each run therefore picks up only drafts whose expiry falls in the window
        // built from that run's date.
        qFilters.add(new QFilter("draftbillexpiredate", "<=", DateUtils.getDataFormat(today, false)));
        qFilters.add(new QFilter("draftbillexpiredate", ">=", DateUtils.getDataFormat(today, true)));
        // The guarantinfo flags select guarantees that succeeded ("1") and have not been released
        // ("0").
        qFilters.add(new QFilter("guarantinfo.g_guarantsuccess", "=", "1"));
        qFilters.add(new QFilter("guarantinfo.g_isunguarantee", "=", "0"));

        DynamicObject[] receiveBills = TmcDataServiceHelper.load("cdm_receivablebill", "id,guarantinfo,guarantinfo.g_guarantsuccess,guarantinfo.g_isunguarantee,guarantinfo.g_unguaranteeid", qFilters.toArray(new QFilter[0]));
        if (EmptyUtil.isNoEmpty(receiveBills)){
            // These draft primary keys feed the autoguarantee call and later locate the generated
            // guarantee bills through their entry links.
            Set<Object> billIdSet = Arrays.stream(receiveBills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

            LOGGER.info("[应收票据到期后解除保贴登记]票据id集合：{}", billIdSet);

            OperateOption option = OperateOption.create();
            // The un-guarantee biztype passed to autoguarantee is the same value the follow-up
            // query filters on. Changing one without the other would stop the generated bills from
            // being found.
            option.setVariableValue("biztype", GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue());
            OperationResult operationResult = OperationServiceHelper.executeOperate("autoguarantee", "cdm_receivablebill", billIdSet.toArray(), option);

            // When autoguarantee reports failure, no guarantee bill is loaded, submitted or
            // audited in this run.
            if (!operationResult.isSuccess()) {
                LOGGER.info("[应收票据到期后解除保贴登记]应收票据下推解除保贴登记单据失败，错误信息：{}", operationResult.getMessage());
            } else {
                QFilter qFilter =new QFilter("billentries.draftbill.id","in",billIdSet);
                qFilter.and(new QFilter("biztype", "=", GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue()));
                // Only status "C" bills are excluded, so matching bills still in earlier statuses,
                // including ones from previous runs, are processed as well.
                qFilter.and(new QFilter("billstatus", "!=", "C"));
                //获取保贴登记单
                DynamicObject[] guaranteeBills = TmcDataServiceHelper.load("cdm_guarantee_discount","id,billstatus", qFilter.toArray());
                // 提交+审核
                if (EmptyUtil.isNoEmpty(guaranteeBills)){
                    // Bills are grouped by billstatus. For example, G1 and G2 in SAVE and G3 in
                    // SUBMIT lead to G1 and G2 being submitted. If that succeeds, all three are
                    // audited; otherwise only G3 is. Other statuses are skipped.
                    Map<String, List<DynamicObject>> groupingBy = Arrays.stream(guaranteeBills).collect(Collectors.groupingBy(s -> s.getString("billstatus")));
                    List<DynamicObject> auditList =new ArrayList<>(16);
                    for (Map.Entry<String, List<DynamicObject>> e : groupingBy.entrySet()) {
                        String key =e.getKey();
                        List<DynamicObject> value =e.getValue();
                        if (BillStatusEnum.SAVE.getValue().equals(key)) {
                            // The SAVE group is submitted together. An unsuccessful result leaves
                            // the whole group out of the audit.
                            operationResult = OperateServiceHelper.execOperate("submit","cdm_guarantee_discount", value.stream().map(DataEntityBase::getPkValue).distinct().toArray(), OperateOption.create());
                            if (!operationResult.isSuccess()) {
                                LOGGER.info("[应收票据到期后解除保贴登记]应收票据下推的解除保贴登记单据提交失败，错误信息：{}", operationResult.getMessage());
                            }else {
                                auditList.addAll(value);
                            }
                        }else if (BillStatusEnum.SUBMIT.getValue().equals(key)){
                            auditList.addAll(value);
                        }
                    }
                    if (!auditList.isEmpty()){
                        // A single audit call covers both newly submitted and previously submitted
                        // bills, with duplicate ids removed by distinct.
                        operationResult = OperateServiceHelper.execOperate("audit","cdm_guarantee_discount", auditList.stream().map(DataEntityBase::getPkValue).distinct().toArray(), OperateOption.create());
                        if (!operationResult.isSuccess()) {
                            LOGGER.info("[应收票据到期后解除保贴登记]应收票据下推的解除保贴登记单据审核失败，错误信息：{}", operationResult.getMessage());
                        }
                    }

                }


            }

        }

        // Elapsed milliseconds since start are logged whether or not the steps above succeeded.
        LOGGER.info("[应收票据到期后解除保贴登记]执行完成，耗时：{}", System.currentTimeMillis() - start);

    }
}
