/*
 * Runs the confirm-complete step of an endorsement transfer by performing drawbillsave, flagged as
 * an automatic allocation, on the trade bill ids that the inherited helper returns. If a result
 * comes back, per-entry outcomes are written through fillEntrysInfo, and a failed result also
 * raises a business exception. If the operation throws, the trade bills are re-queried and each
 * allocation entry of the transfer bill is marked success or fail from its transfer status. Failed
 * entry ids go into the context's shared set, and the exception is rethrown.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.HashSet;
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
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EndorseCompleteAction extends AbstractTransferAction {

    private static Log logger = LogFactory.getLog(EndorseCompleteAction.class);

    @Override
    protected boolean doExecute() {
        Set<Long> draftTradeBill = getUnsuccessfulDraftTradeBillBatch(false);
        if (EmptyUtil.isEmpty(draftTradeBill)) {
            //全部成功
            return true;
        }
        OperateOption operateOption = OperateOption.create();
        // Passes autoallocation as the string true to the operation's handlers.
        operateOption.setVariableValue("autoallocation","true");
        OperationResult result = null;

        try {
            result = OperationServiceHelper.executeOperate("drawbillsave", "cdm_drafttradebill", draftTradeBill.toArray(new Long[0]), operateOption);
        } catch (Exception e) {
            logger.error("确认完成阶段业务处理处理单[drawbillsave]操作异常。", e);
            // After an exception there is no operation result, so the outcomes are read back from
            // the database. A trade bill counts only when draftbilltranstatus is exactly success,
            // and its sourcebillentryid maps it back to an allocation entry.
            DynamicObjectCollection draftTradeBillsColl = QueryServiceHelper.query("cdm_drafttradebill"
                    , "id,sourcebillentryid,electag,draftbilltranstatus"
                    ,new QFilter[]{new QFilter("id","in",draftTradeBill)} );
            Set<Long> successEntryIdSet = draftTradeBillsColl.stream().filter(draftRow -> "success".equals(draftRow.getString("draftbilltranstatus")))
                    .map(draftRow -> draftRow.getLong("sourcebillentryid")).collect(Collectors.toSet());

            DynamicObject transferEntry = context.getTransferEntry();
            DynamicObject transferBill = context.getTransferBill();

            Set<Long> batchDealIdList = new HashSet<>(16);

            String exceptionMsg = ExceptionUtils.getExceptionStackTraceMessage(e);

            DynamicObjectCollection allocEntrys = transferBill.getDynamicObjectCollection("entryentity");
            for(DynamicObject allocEntry : allocEntrys){
                long entryId = allocEntry.getLong("id");
                if(entryId == transferEntry.getLong("id")){
                    // For the entry this context is processing, a non-successful outcome sets
                    // FAIL, records the id and stores the stack trace: its first 50 characters go
                    // in e_errmsg and the whole text in e_errmsg_TAG. A successful current entry
                    // gets SUCCESS with no message.
                    if(EmptyUtil.isEmpty(successEntryIdSet) || !successEntryIdSet.contains(entryId)){

                        if(EmptyUtil.isNoEmpty(successEntryIdSet) && successEntryIdSet.contains(entryId)){
                            allocEntry.set("e_transoptionstatus", TransBillOpStatusEnum.SUCCESS.getValue());
                        }else{
                            //失败
                            batchDealIdList.add(entryId);
                            allocEntry.set("e_transoptionstatus", TransBillOpStatusEnum.FAIL.getValue());
                        }

                        if (!EmptyUtil.isEmpty(exceptionMsg)) {
                            allocEntry.set("e_errmsg", exceptionMsg.substring(0, Math.min(exceptionMsg.length(), 50)));
                            allocEntry.set("e_errmsg_TAG", exceptionMsg);
                        }
                    }else if(EmptyUtil.isNoEmpty(successEntryIdSet) && successEntryIdSet.contains(entryId)){
                        allocEntry.set("e_transoptionstatus", TransBillOpStatusEnum.SUCCESS.getValue());
                    }
                }else{
                    // Every other entry of the bill is settled here as well: SUCCESS if its trade
                    // bill succeeded, otherwise FAIL with its id collected, but without the error
                    // text. For example, with entries 1, 2 and 3, where 2 is current and only 3
                    // succeeded, ids 1 and 2 are collected.
                    if(EmptyUtil.isNoEmpty(successEntryIdSet) && successEntryIdSet.contains(entryId)){
                        allocEntry.set("e_transoptionstatus", TransBillOpStatusEnum.SUCCESS.getValue());
                    }else {
                        //其他分录全部设置为失败
                        batchDealIdList.add(entryId);
                        allocEntry.set("e_transoptionstatus", TransBillOpStatusEnum.FAIL.getValue());
                    }
                }
            }
            // Adds to the context's set rather than replacing it, so ids collected by earlier
            // steps remain, and the rethrow keeps the step failed.
            context.getBatchDealIdList().addAll(batchDealIdList);
            throw e;
        }

        // A returned but unsuccessful result still has its per-entry details filled in before the
        // decoded error message is thrown.
        if (result != null && !result.isSuccess()) {
            this.fillEntrysInfo(result, draftTradeBill, false);
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
        }
        this.fillEntrysInfo(result, draftTradeBill, false);
        return true;
    }

}
