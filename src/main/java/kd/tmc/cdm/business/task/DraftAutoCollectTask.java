/*
 * Scheduled job that finds audited receivable drafts that are registered or pledged, traded
 * successfully, with a positive available amount and an expiry date between a fixed lower bound
 * and today, and runs the autocollect operation on them. Bills returned by
 * DraftHelper.getDealyDraft are left out of this run. Bills held in a pool are first pushed out
 * one at a time, and their cdm_billpoolbiz records are submitted and audited; only then do they
 * join the collect set. Bills outside any pool go straight into that set.
 */
package kd.tmc.cdm.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 定时任务自动托收：到期日小于等于系统时间、已经登记或者质押的应收单
 * 处理条件：登记或者质押的，且交易状态成功的，可用余额为大于0的
 */
public class DraftAutoCollectTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DraftAutoCollectTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        logger.info("自动票据托收扫描开始...");

        // Every filter is passed to the same query, so a row must meet all of the conditions.
        List<QFilter> tQFilterList = new ArrayList<>(16);
        tQFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        tQFilterList.add(new QFilter("draftbillstatus", "in", Arrays.asList("registered", "pledged")));
        tQFilterList.add(new QFilter("draftbilltranstatus", "=", "success"));
        tQFilterList.add(new QFilter("rptype", "=", "receivebill"));
        tQFilterList.add(new QFilter("availableamount", ">", 0));

        Date today = new Date();
        // The upper bound is today as formatted by DateUtils.getDataFormat with false. The fixed
        // lower bound means drafts that expired before it are never picked up.
        tQFilterList.add(new QFilter("draftbillexpiredate", "<=",DateUtils.getDataFormat(today,false)));
        tQFilterList.add(new QFilter("draftbillexpiredate", ">=",DateUtils.stringToDate("2025-04-20 00:00:00","yyyy-MM-dd HH:mm:ss")));

        // QueryServiceHelper returns flat rows, so the reference fields billpool, poollockorg and
        // company are read below as long ids with getLong.
        DynamicObjectCollection receivablebillColl = QueryServiceHelper.query("cdm_receivablebill","id,billpool,poollockstatus,poollockorg,company,accepterbank,accepterbank.union_number", tQFilterList.toArray(new QFilter[0]));

        // A null or empty result skips all processing, and the run writes only its start and end
        // log lines.
        if (receivablebillColl != null && receivablebillColl.size() > 0) {

            // 由 DraftHelper 筛出的票据，本次不处理
            Set<Long> dealyDraftIdSet = DraftHelper.getDealyDraft(today, receivablebillColl, ReceivePayTypeEnum.RECEIVEBILL.getValue());

            // 本次需要处理的单据
            Set<DynamicObject> needCallPayDraftSet = receivablebillColl.stream().filter(e->!dealyDraftIdSet.contains(e.getLong("id"))).collect(Collectors.toSet());

            // Holds every id sent to autocollect: bills outside any pool are added directly, and
            // pool bills are added once their out-pool application is audited.
            Set<Long> acollectbillIDs = new HashSet<>();

            /**
             *  先出池
             */
            Set<Long> billId = new HashSet<>();

            if (EmptyUtil.isNoEmpty(needCallPayDraftSet)){
                for (DynamicObject recbill : needCallPayDraftSet) {
                    long billpool = recbill.getLong("billpool");
                    // A non-empty billpool id marks the bill as held in a pool, which must be left
                    // before it can be collected.
                    if (EmptyUtil.isNoEmpty(billpool)) {
                        // 在池，锁定的还要判断锁定执行组织是否为本单据的公司
                        if (recbill.getBoolean("poollockstatus")) {
                            // 在池锁定了
                            long poollockorgId = recbill.getLong("poollockorg");
                            long companyId = recbill.getLong("company");
                            // A locked pool bill whose lock org differs from its company is
                            // dropped for this run: it is neither pushed out nor collected. For
                            // example, poollockorg 100 and company 200 means the bill is dropped.
                            if (poollockorgId == companyId) {
                                // 同一组织
                                billId.add(recbill.getLong("id"));
                            }
                        } else {
                            billId.add(recbill.getLong("id"));
                        }
                    } else {
                        // 没有在池
                        acollectbillIDs.add(recbill.getLong("id"));
                    }
                }

                if (billId.size() > 0) {
                    // Each bill is pushed out in its own call, so each bill gets its own
                    // OperationResult and its own sourcebillid lookup.
                    for (Long bId : billId){
                        Set<Long> bIllIdSet = new HashSet<>();
                        bIllIdSet.add(bId);
                        OperateOption opt = OperateOption.create();
                        OperationResult opResult = OperationServiceHelper.executeOperate("pushout", "cdm_receivablebill", bIllIdSet.toArray(), opt);

                        DynamicObject[] outbills = null;
                        if (opResult.isSuccess()) {
                            QFilter qFilter = new QFilter("sourcebillid", "in", bIllIdSet);
                            // Loads the cdm_billpoolbiz records whose sourcebillid is this bill,
                            // to get the ids to submit and audit.
                            outbills = BusinessDataServiceHelper.load ("cdm_billpoolbiz", "id", qFilter.toArray());
                            if (outbills == null) {
                                continue;
                            }
                            OperationResult result = null;
                            /**
                             * 提交并审核出池申请
                             */
                            Object[] outBillIds = Arrays.stream(outbills).map(DataEntityBase::getPkValue).toArray();
                            OperateOption operateOption = OperateOption.create();
                            // The audit runs only after the submit succeeds. The bill joins the
                            // collect set only when both succeed; otherwise it is left out of this
                            // run without any log line.
                            result = OperateServiceHelper.execOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                            if (result.isSuccess()) {
                                result = OperateServiceHelper.execOperate("audit", "cdm_billpoolbiz", outBillIds, operateOption);
                                if (result.isSuccess()) {
                                    acollectbillIDs.add(bId);
                                }
                            }
                        }
                    }
                }


                OperateOption option = OperateOption.create();
                // The option carries the COLLECT value of DraftTradeTypeEnum as tradeType for the
                // autocollect operation.
                option.setVariableValue("tradeType", DraftTradeTypeEnum.COLLECT.getValue());
                // A single autocollect call covers the whole set. A failure is only logged, and
                // nothing is retried here.
                OperationResult operationResult = OperationServiceHelper.executeOperate("autocollect", "cdm_receivablebill",acollectbillIDs.toArray(), option);
                if (!operationResult.isSuccess()){
                    logger.info("autocollect error:" + operationResult.getMessage());
                }
            }
        }
        logger.info("自动票据托收处理结束...");
    }
}
