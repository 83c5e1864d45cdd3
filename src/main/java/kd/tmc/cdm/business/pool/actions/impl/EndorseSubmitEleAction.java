/*
 * Submits electronic endorsement for the trade bill ids the inherited helper returns, then reports
 * whether the current entry's trade bill is failing. If the submission throws, the trade bills are
 * re-queried and electag decides PROCESSING or FAIL for each allocation entry. Failed ids are
 * added to the context's shared set and the exception is rethrown. A returned failure fills entry
 * info and throws a business exception; otherwise the current entry's trade bill status decides
 * the boolean result.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EndorseSubmitEleAction extends AbstractTransferAction {

    private static final Log logger = LogFactory.getLog(EndorseSubmitEleAction.class);

    @Override
    protected boolean doExecute() {
        // Passes true to the helper, where the confirm-complete action passes false.
        Set<Long> draftTradeBill = getUnsuccessfulDraftTradeBillBatch(true);
        if (EmptyUtil.isEmpty(draftTradeBill)) {
            //全部成功
            return true;
        }
        OperationResult result = null;

        try {
            logger.info("submitele已触发。");
            result = OperationServiceHelper.executeOperate("submitele", "cdm_drafttradebill", draftTradeBill.toArray(new Long[0]), OperateOption.create());
            logger.info("submitele执行完成。");
        } catch (Exception e) {

            logger.error("提交电票异常。", e);
            DynamicObjectCollection draftTradeBillsColl = QueryServiceHelper.query("cdm_drafttradebill"
                    , "id,sourcebillentryid,electag"
                    ,new QFilter[]{new QFilter("id","in",draftTradeBill)} );
            // Here a trade bill with electag true counts as submitted, and its allocation entry is
            // set to PROCESSING rather than SUCCESS.
            Set<Long> successEntryIdSet = draftTradeBillsColl.stream().filter(draftRow -> draftRow.getBoolean("electag"))
                    .map(draftRow -> draftRow.getLong("sourcebillentryid")).collect(Collectors.toSet());

            DynamicObject transferEntry = context.getTransferEntry();
            DynamicObject transferBill = context.getTransferBill();

            Set<Long> batchDealIdList = new HashSet<>(16);

            String exceptionMsg = ExceptionUtils.getExceptionStackTraceMessage(e);

            DynamicObjectCollection allocEntrys = transferBill.getDynamicObjectCollection("entryentity");
            for(DynamicObject allocEntry : allocEntrys){
                long entryId = allocEntry.getLong("id");
                // Only the current entry receives the stack trace, truncated to 50 characters in
                // e_errmsg and kept whole in e_errmsg_TAG, whichever status it gets; other entries
                // only get a status.
                if(entryId == transferEntry.getLong("id")){
                    if(EmptyUtil.isNoEmpty(successEntryIdSet) && successEntryIdSet.contains(entryId)){
                        allocEntry.set("e_transoptionstatus",TransBillOpStatusEnum.PROCESSING.getValue());
                    }else{
                        //失败
                        batchDealIdList.add(entryId);
                        allocEntry.set("e_transoptionstatus", TransBillOpStatusEnum.FAIL.getValue());
                    }

                    if (!EmptyUtil.isEmpty(exceptionMsg)) {
                        allocEntry.set("e_errmsg", exceptionMsg.substring(0, Math.min(exceptionMsg.length(), 50)));
                        allocEntry.set("e_errmsg_TAG", exceptionMsg);
                    }
                }else {
                    if(EmptyUtil.isNoEmpty(successEntryIdSet) && successEntryIdSet.contains(entryId)){
                        allocEntry.set("e_transoptionstatus",TransBillOpStatusEnum.PROCESSING.getValue());
                    }else{
                        batchDealIdList.add(entryId);
                        allocEntry.set("e_transoptionstatus", TransBillOpStatusEnum.FAIL.getValue());
                    }
                }
            }
            // Merges into the context's existing set, so ids added by other steps are kept.
            context.getBatchDealIdList().addAll(batchDealIdList);
            throw e;
        }

        // A null result skips this check and goes on to the status lookup below.
        if (result != null) {
            if (!result.isSuccess()) {
                this.fillEntrysInfo(result, draftTradeBill, true);
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
            }
        }

        DynamicObject transferEntry = context.getTransferEntry();
        DynamicObject transBill = context.getTransferBill();

        // Narrows the query to trade bills generated from this bill type, bill and entry that are
        // also in the submitted id set, so the first row belongs to the current entry.
        QFilter sourceBillFilter = new QFilter("sourcebilltype", "=", transBill.getDynamicObjectType().getName())
                .and(new QFilter("sourcebillid", "=", transBill.getPkValue())
                        .and(new QFilter("sourcebillentryid", "=", transferEntry.getPkValue()))
                        .and(new QFilter("id", "in", draftTradeBill)));
        DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill"
                , "id,draftbilltranstatus,sourcebillentryid,electag", sourceBillFilter.toArray());

        // Returns false, not an exception, when the first matching trade bill is in the FAILING
        // transfer status; any other status returns true.
        if(Objects.equals(draftTradeBills.get(0).getString("draftbilltranstatus"), DraftTranStatusEnum.FAILING.getValue())){
             return false;
        }

        return true;
    }

}
