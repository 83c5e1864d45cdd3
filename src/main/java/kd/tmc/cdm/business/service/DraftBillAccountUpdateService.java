/*
 * Backfills the draft bill account on the draft entries of stored trade, pledge and discount bills
 * whose entrys.draftbillacct is 0. Each entity is paged by ascending id in batches of up to 999.
 * Each page's draft bills are fetched in one query from cdm_draftbillf7, and each entry's account
 * is taken from its draft. The page is then saved in a new transaction.
 * draftBillEntryInfoDataUpdate runs the three entities in order and reports the outcome as a JSON
 * RpcResult.
 */
package kd.tmc.cdm.business.service;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DraftBillAccountUpdateService {
    private static final Log logger = LogFactory.getLog(DraftBillAccountUpdateService.class);
    /**
     * Header id and number plus each entry's draft reference and account, the only fields the
     * update reads or writes.
     */
    private static final String SELECT_BILL_COMMON_PROP = "id,billno,entrys,entrys.draftbill,entrys.draftbillacct";
    private static final String SELECT_DRAFT_BILL_F7_PROP = "id,billno,rptype,draweraccount,bankaccount";

    /**
     * An exception stops the remaining entities and is reported as status ERROR with its message.
     * Pages saved before the failure are not rolled back by this method.
     */
    public String draftBillEntryInfoDataUpdate() {
        RpcResult rpcResult = new RpcResult();
        try{
            logger.info(ResManager.loadKDString("开始执行已选票据分录票据账户历史数据升级。", 
                "DraftBillAccountUpdateService_1","tmc-cdm-business", new Object[0]));
            updateTradeBill();
            updatePledgeBill();
            updateDiscountBill();
            logger.info(ResManager.loadKDString("已选票据分录票据账户历史数据升级完毕。", 
                "DraftBillAccountUpdateService_2","tmc-cdm-business", new Object[0]));
        }catch (Exception e){
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(e.getMessage());
        }
        return JSON.toJSONString(rpcResult);
    }


    /**
     * Matches bills whose entry account is still 0; it is joined to the paging id filter on every
     * query.
     */
    private final QFilter baseFilter=new QFilter("entrys.draftbillacct", "=", 0L);

    private void updateTradeBill(){updateBill(baseFilter, "cdm_drafttradebill");}
    private void updatePledgeBill(){updateBill(baseFilter, "cdm_pledge_apply");}
    private void updateDiscountBill(){updateBill(baseFilter, "cdm_discount_apply");}

    private void updateBill(QFilter qFilter,String entityName){
        logger.info(String.format("updateDraftBillEntryInfo Start {%s}------------------------------1",entityName));
        // Paging cursor: each query asks for ids greater than the last bill handled, ordered by
        // id, so after a page ending at id 5000 the next page starts above 5000. Because the
        // cursor moves past every loaded bill, a bill whose entries stay at 0 is not fetched
        // again.
        Long beginId=0L;
        int i = 0;
        while (true){
            int updateCount = 0;
            QFilter idFilter = new QFilter( "id", ">", beginId);
            DynamicObject[] updateDo = BusinessDataServiceHelper.load(entityName,SELECT_BILL_COMMON_PROP,
                new QFilter[]{idFilter.and(qFilter)},"id", 999);
            if (updateDo != null && updateDo.length>0){
                updateCount = updateDo.length;

                // Collects the distinct draft ids over the whole page so that the drafts load in
                // one query rather than one per entry.
                Set<Long> draftBillIdSet = Arrays.stream(updateDo)
                    .filter(d->d.getDynamicObjectCollection("entrys")!=null)
                    .flatMap(o->o.getDynamicObjectCollection("entrys").stream().filter(d->d.getDynamicObject("draftbill")!=null)
                        .map(d->d.getDynamicObject("draftbill").getLong("id"))).collect(Collectors.toSet());
                // 批量加载分录引用的票据
                DynamicObject [] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7",SELECT_DRAFT_BILL_F7_PROP,
                    new QFilter[]{new QFilter("id", "in",draftBillIdSet)});
                for (DynamicObject entity : updateDo) {
                    beginId = entity.getLong("id");
                    DynamicObjectCollection draftEntry = entity.getDynamicObjectCollection("entrys");
                    if(draftEntry!=null && !draftEntry.isEmpty()){
                        for (DynamicObject entryRow : draftEntry) {
                            DynamicObject draftBillRow = entryRow.getDynamicObject("draftbill");
                            if(EmptyUtil.isNoEmpty(draftBillRow)){
                                DynamicObject draftBill = Arrays.stream(draftBills)
                                    .filter(d -> draftBillRow.getLong("id") == d.getLong("id"))
                                    .findFirst().orElse(null);
                                if(EmptyUtil.isNoEmpty(draftBill)) {
                                    // A paying trade bill takes the draft's drawer account; any
                                    // other trade bill and every pledge or discount entry takes
                                    // the draft's bank account. An entry whose draft is missing
                                    // from the loaded set keeps its current value.
                                    entryRow.set("draftbillacct", "cdm_drafttradebill".equals(entityName)
                                        && ReceivePayTypeEnum.PAYBILL.getValue()
                                        .equals(draftBill.getString("rptype")) ?
                                        draftBill.getDynamicObject("draweraccount") :
                                        draftBill.getDynamicObject("bankaccount"));
                                }
                            }
                        }
                    }
                }
            }
            // An empty page ends the loop, and it is the only exit; nothing is saved for that
            // page.
            if(updateCount <=0 ){
                break;
            }
            try (TXHandle tx = TX.requiresNew()){
                logger.info(String.format("updateDraftBillEntryInfo SaveBatch {%s}------------------------------2",entityName));
                SaveServiceHelper.save(updateDo);
            }
            // Counts bills saved, not entries, for the closing log line.
            i += updateCount;
        }
        logger.info(String.format("updateDraftBillEntryInfo End {%s} TotalSize {%d}------------------------------3",entityName, i));
    }

}
