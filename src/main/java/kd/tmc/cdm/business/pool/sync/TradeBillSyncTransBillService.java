/*
 * Brings a draft allocation bill into line with a trade bill that was generated from it, then
 * hands the matching allocation entries to the transfer executor. The constructor reloads the
 * trade bill and loads the cdm_draftallocation bill named by its sourcebillid. It keeps only the
 * entryentity rows whose key equals the trade bill's sourcebillentryid, and stores both in fields
 * that sync() and isSubmitEle() read. sync() marks each kept entry successful, moves its
 * e_opbilltsteps to the submit-electronic or complete step for the bill's business type, and then
 * runs the executor on those entry ids.
 */
package kd.tmc.cdm.business.pool.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.pool.ITransferExecutor;
import kd.tmc.cdm.business.pool.TransferExecutorFactory;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.common.enums.DispatchRuleEnum;
import kd.tmc.cdm.common.enums.DraftAllocateBizTypeEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.cdm.common.helper.RecEleDraftHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillSyncTransBillService {

    private static Log logger = LogFactory.getLog(TradeBillSyncTransBillService.class);

    /**
     * Allocation bill loaded in the constructor. sync() reads its biztype and dispatchrule, and
     * isSubmitEle() reads its sourcebillid. It is passed whole to the executor, so the entry edits
     * made in sync() travel with it.
     */
    private DynamicObject transBill;

    /**
     * Rows of transBill's entryentity that match the trade bill's source entry. They are the
     * bill's own row objects, so changes to them are seen by the executor. The list is empty when
     * no row key matches, and sync() then passes an empty id list.
     */
    private List<DynamicObject> entryList;


    public TradeBillSyncTransBillService(DynamicObject tradeBill) {
        initTransBill(tradeBill);
    }

    /**
     * Entries are changed only in memory here. The result is whatever the executor returns for the
     * bill, the matched entry ids and a third argument of false.
     */
    public boolean sync() {
        List<String> allocateupList = new ArrayList<>(2);
        allocateupList.add(TransferStateEnums.ENDORSEUP_SUBMITELE.getOpVal());
        allocateupList.add(TransferStateEnums.ENDORSEUP_COMPLETE.getOpVal());

        List<String> allocateDownList = new ArrayList<>(2);
        allocateDownList.add(TransferStateEnums.ENDORSEDOWN_SUBMITELE.getOpVal());
        allocateDownList.add(TransferStateEnums.ENDORSEDOWN_COMPLETE.getOpVal());

        // 调拨
        for (DynamicObject entry : entryList) {
            //修复交易状态
            entry.set("e_transoptionstatus", TransBillOpStatusEnum.SUCCESS.getValue());
            String bizType = transBill.getString("biztype");
            // Evaluated for every entry before the business type is checked, so its lookups run
            // even when the step is already final and nothing changes.
            boolean submitEle = isSubmitEle(entry);
            String e_opbilltsteps = entry.getString("e_opbilltsteps");
            logger.info("bizType is:" + bizType  + ",submitEle :" + submitEle + ",e_opbilltsteps is:" + e_opbilltsteps);
            // Plain allocation moves the step only when the dispatch rule is direct; under any
            // other rule the step is left as it was.
            if(DraftAllocateBizTypeEnum.ALLOCATE.getValue().equals(bizType)) {
                List<String> directList = new ArrayList<>(2);
                directList.add(TransferStateEnums.ENDORSE_SUBMITELE.getOpVal());
                directList.add(TransferStateEnums.ENDORSE_COMPLETE.getOpVal());
                String dispatchRule = transBill.getString("dispatchrule");
                // 已处于最后一步时无需更新
                if(Objects.equals(dispatchRule, DispatchRuleEnum.DIRECT.getValue())
                        && !directList.contains(e_opbilltsteps)) {
                    if(submitEle) {
                        entry.set("e_opbilltsteps", TransferStateEnums.ENDORSE_SUBMITELE.getOpVal());
                    }else{
                        entry.set("e_opbilltsteps", TransferStateEnums.ENDORSE_COMPLETE.getOpVal());
                    }
                }
            }else if(DraftAllocateBizTypeEnum.ALLOCATE_UP.getValue().equals(bizType)
                    && !allocateupList.contains(e_opbilltsteps)) {
                // Example: biztype is ALLOCATE_UP, the step is neither ENDORSEUP_SUBMITELE nor
                // ENDORSEUP_COMPLETE, and submitEle is true, so the step becomes
                // ENDORSEUP_SUBMITELE. Had the step already been ENDORSEUP_COMPLETE, the outer
                // test would have skipped the entry.
                if(submitEle) {
                    entry.set("e_opbilltsteps", TransferStateEnums.ENDORSEUP_SUBMITELE.getOpVal());
                } else {
                    entry.set("e_opbilltsteps", TransferStateEnums.ENDORSEUP_COMPLETE.getOpVal());
                }
            }else if(DraftAllocateBizTypeEnum.ALLOCATE_DOWN.getValue().equals(bizType)
                    && !allocateDownList.contains(e_opbilltsteps)) {
                if(submitEle) {
                    entry.set("e_opbilltsteps", TransferStateEnums.ENDORSEDOWN_SUBMITELE.getOpVal());
                }else{
                    entry.set("e_opbilltsteps", TransferStateEnums.ENDORSEDOWN_COMPLETE.getOpVal());
                }
            }
            logger.info(" after e_opbilltsteps is:" + entry.getString("e_opbilltsteps"));
        }
        // Only the matched entries' ids are sent, so the executor acts on the rows tied to this
        // trade bill even if the allocation holds others.
        List<Long> entryIdList = entryList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        ITransferExecutor transExecutor = TransferExecutorFactory.createTransferExecutor();
        return transExecutor.execute(transBill, entryIdList, false);
    }

    private void initTransBill(DynamicObject tradeBill) {
        // Reload by key and entity name so that the source ids come from the stored record,
        // whatever fields the caller's object had loaded.
        tradeBill = BusinessDataServiceHelper.loadSingle(tradeBill.getPkValue(), tradeBill.getDynamicObjectType().getName());
        transBill = BusinessDataServiceHelper.loadSingle(tradeBill.getLong("sourcebillid"), "cdm_draftallocation");
        long sourceEntryId = tradeBill.getLong("sourcebillentryid");
        entryList = transBill.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(row -> Objects.equals(sourceEntryId, row.getPkValue()))
                .collect(Collectors.toList());
    }


    /**
     * True only when RecEleDraftHelper.isSubmitEleNew accepts the entry's draft bill and a second
     * check agrees. For an allocation without a source bill, at least one cdm_electicdirconset
     * record must have the draft's bank account as defaultaccount. Otherwise
     * RecEleDraftHelper.judgeOfEleOrPaperBill decides.
     */
    private boolean isSubmitEle(DynamicObject transferEntry) {
        boolean usualJudage = RecEleDraftHelper.isSubmitEleNew(transBill, Collections.singletonList(transferEntry.getDynamicObject("e_draftbill").getLong("id")));
        // This is the allocation's own sourcebillid, not the trade bill's sourcebillid used in
        // initTransBill.
        Long sourceId = transBill.getLong("sourcebillid");
        logger.info("usualJudage is:" + usualJudage);
        if(usualJudage){
            if(EmptyUtil.isEmpty(sourceId)){  // 手工新建时不用考虑来源业务单
                // 调拨 根据收票单位电直的设置
                DynamicObject bankaccount = transferEntry.getDynamicObject("e_draftbill").getDynamicObject("bankaccount");
                DynamicObject[] electricDirect = BusinessDataServiceHelper.load("cdm_electicdirconset", "defaultaccount",
                        new QFilter[]{new QFilter("defaultaccount", "=", bankaccount.getPkValue())});
                if (EmptyUtil.isNoEmpty(electricDirect)) {
                    return true;
                }else {
                    logger.info("electricDirect is null");
                    return false;
                }
            }else{ // 根据原业务单的票据，判断要不要转单
                DynamicObject draftBill = transferEntry.getDynamicObject("e_draftbill");
                boolean judgeOfEleOrPaperBill = RecEleDraftHelper.judgeOfEleOrPaperBill(transBill, draftBill);
                logger.info("judgeOfEleOrPaperBill is :" + judgeOfEleOrPaperBill);
                return judgeOfEleOrPaperBill;
            }
        }else {
            return false;
        }

    }


}
