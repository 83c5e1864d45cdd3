/*
 * Scheduled job that selects audited payable drafts in registered status with a successful trade
 * status, a positive available amount and an expiry date between a fixed lower bound and today. It
 * removes the ids returned by DraftHelper.getDealyDraft and sends the remaining ids to one
 * autoremit operation on cdm_payablebill. There is no pool handling here.
 */
package kd.tmc.cdm.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 定时任务自动解付：到期日小于等于系统时间、已经登记的应付单
 * 处理条件：登记的，且交易状态成功的，可用余额为大于0的
 */
public class DraftAutoRemitTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(DraftAutoRemitTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("自动票据解付扫描开始...");
        List<QFilter> tQFilterList = new ArrayList<>(16);
        tQFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        tQFilterList.add(new QFilter("draftbillstatus", "=", "registered"));
        tQFilterList.add(new QFilter("draftbilltranstatus", "=", "success"));
        tQFilterList.add(new QFilter("rptype", "=", "paybill"));
        tQFilterList.add(new QFilter("availableamount", ">", 0));

        Date today = new Date();
        // This is the same expiry window as in the collection task: the upper bound is today
        // formatted by getDataFormat with false, and the lower bound is fixed.
        tQFilterList.add(new QFilter("draftbillexpiredate", "<=",DateUtils.getDataFormat(today,false)));
        tQFilterList.add(new QFilter("draftbillexpiredate", ">=",DateUtils.stringToDate("2025-04-20 00:00:00","yyyy-MM-dd HH:mm:ss")));

        // The flat rows carry id, draftbillexpiredate, company and accepterbankno. They are handed
        // to DraftHelper.getDealyDraft together with today and the PAYBILL type.
        DynamicObjectCollection payablebillcoll = QueryServiceHelper.query("cdm_payablebill","id,draftbillexpiredate,company,accepterbankno", tQFilterList.toArray(new QFilter[0]));
        if (payablebillcoll != null && payablebillcoll.size() > 0) {

            // 由 DraftHelper 筛出的票据，本次不处理
            Set<Long> dealyDraftIdSet = DraftHelper.getDealyDraft(today, payablebillcoll, ReceivePayTypeEnum.PAYBILL.getValue());

            // 本次需要处理的单据
            Set<Long> needCallPayDraftIdSet = payablebillcoll.stream().filter(e->!dealyDraftIdSet.contains(e.getLong("id"))).map(e->e.getLong("id")).collect(Collectors.toSet());

            // If every row was excluded, no operation runs and only the end log line follows.
            if (EmptyUtil.isNoEmpty(needCallPayDraftIdSet)){
                logger.info("needCallPayDraftIdSet is :"+needCallPayDraftIdSet.size());
                OperateOption option= OperateOption.create();
                // The option passes tradeType PAYOFF and isfromauto "y" to the autoremit
                // operation.
                option.setVariableValue("tradeType", DraftTradeTypeEnum.PAYOFF.getValue());
                option.setVariableValue("isfromauto","y");
                OperationResult operationResult = OperationServiceHelper.executeOperate("autoremit", "cdm_payablebill" ,needCallPayDraftIdSet.toArray (new Object[0]), option);
                // A failure is only logged with its message, and nothing is retried.
                if (!operationResult.isSuccess()){
                    logger.info(operationResult.getMessage());
                }
            }
        }
        logger.info("自动票据解付处理结束...");
    }
}
