/*
 * Finds the drafts tied to payment bills from the "cas" source whose draft transaction succeeded,
 * and records those payment bills in the related-payment entries of receivable and payable drafts.
 * getTradeSuccessBillIds checks payable bills first and removes the payment ids it matched from
 * the caller's set, so only the remaining ids are looked up in cdm_drafttradebill.
 * updateDraftBillCASEntry takes pairs of trade bill id and payment bill id, gathers the affected
 * drafts through DraftHelper, and saves only the drafts that helper reports as changed.
 */
package kd.tmc.cdm.business.service.casbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 付款类单据交易成功后，同步更新相关票据的关联付款单表体
 */
public class PaymentSyncDraftBillStatusService {

    /**
     * 筛选支付类单据对应的交易成功的票据
     */
    public Map<String,List<DynamicObject>> getTradeSuccessBillIds(Set<Long> casBillIds ){
        Map<String, List<DynamicObject>> draftBills = new HashMap<>(16);
        if (EmptyUtil.isEmpty(casBillIds)) {
            return draftBills;
        }
        QFilter qFilter = new QFilter("sourcebillid", "in", casBillIds)
                .and("source", "=", "cas");
        QFilter statusQFiter = new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue());
        List<DynamicObject> payAbleBills = new ArrayList<>(QueryServiceHelper.query("cdm_payablebill", "id,sourcebillid,issuedate,bizdate,draftbillstatus",
                new QFilter[]{qFilter, statusQFiter}, null));
        if(EmptyUtil.isNoEmpty(payAbleBills)){
            draftBills.put("cdm_payablebill", payAbleBills);
            Set<Long> id = payAbleBills.stream().map(s -> s.getLong("sourcebillid")).collect(Collectors.toSet());
            // The caller's set is modified in place: for ids {1,2,3} where payable bills match 2,
            // the set becomes {1,3}, and only 1 and 3 are searched among trade bills.
            casBillIds.removeAll(id);
        }
        if (EmptyUtil.isEmpty(casBillIds)) {
            return draftBills;
        }
        // or() changes the filter object in place after the payable query has run, so only the
        // trade-bill query also accepts rows with isrejectrefund "1". The separate "cas" source
        // filter still applies, because the array's filters are combined with AND.
        statusQFiter.or("isrejectrefund", "=", "1");
        List<DynamicObject> tradBills = new ArrayList<>(QueryServiceHelper.query("cdm_drafttradebill", "id,sourcebillid,bizfinishdate",
                new QFilter[]{qFilter, statusQFiter}, null));
        if(EmptyUtil.isNoEmpty(tradBills)){
            draftBills.put("cdm_drafttradebill", tradBills);
        }
        return draftBills;
    }



    /**
     * 更新票据数据
     * 对多次支付单进行处理
     */
    public void updateDraftBillCASEntry(Map<String, Object> tradeSuccessIdMap){
        for (Map.Entry<String, Object> entry : tradeSuccessIdMap.entrySet()) {
            // The map key is the trade bill id and the value is the payment bill id; both are
            // parsed from their string form, so a non-numeric entry throws NumberFormatException.
            long sourCasBillId = Long.parseLong(entry.getValue().toString());
            long tradeId = Long.parseLong(entry.getKey());

            QFilter qFilter = new QFilter("id", "=", tradeId);
            DynamicObjectCollection data = QueryServiceHelper.query("cdm_drafttradebill",
                    "id,entrys.draftbill recbill,isrepaygen", new QFilter[]{qFilter});
            // The query returns one row per trade-bill entry, so the set holds each receivable
            // draft on the trade bill once.
            Set<Long> recBillSet = data.stream().map(s -> s.getLong("recbill")).collect(Collectors.toSet());

            // 应收票据及其关联付款单表体数据

            DynamicObject[] recBillArr= BusinessDataServiceHelper.load("cdm_receivablebill",
                    "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_modifytime," +
                            "releatedcasbillentrys.rel_createtime", new QFilter[]{new QFilter("id", "in", recBillSet),new QFilter("rptype", "=", "receivebill")});
            // These are the payable drafts linked to this payment bill; they are updated below
            // whether or not any receivable draft is found.
            Set<DynamicObject> payBillDatas = DraftHelper.getPayBillDatas(recBillSet, sourCasBillId, false,false);
            // 重新付款时，源交易成功的票据一并更新
            Set<DynamicObject> sourceRecBillSet = DraftHelper.getSourceSuccDraftBillWhenRepay(false, false, data.get(0));
            // Drafts from the original successful trade are merged in only when receivable drafts
            // were found here; with none, both groups are skipped.
            if(EmptyUtil.isNoEmpty(recBillArr)){
                Set<DynamicObject> recBillDatas = Arrays.stream(recBillArr).collect(Collectors.toSet());
                if(EmptyUtil.isNoEmpty(sourceRecBillSet)){
                    recBillDatas.addAll(sourceRecBillSet);
                }
                // Entries are added with the "cas_paybill" type for this payment bill, and only
                // the drafts returned as changed are saved.
                Set<DynamicObject> needUpdateRecDySet = DraftHelper.updateDratBillCasEntry(recBillDatas, "cas_paybill", "add", sourCasBillId);
                if (EmptyUtil.isNoEmpty(needUpdateRecDySet)) {
                    SaveServiceHelper.save(needUpdateRecDySet.toArray(new DynamicObject[0]));
                }
            }

            Set<DynamicObject> needUpdatePayBillDySet = DraftHelper.updateDratBillCasEntry(payBillDatas, "cas_paybill", "add", sourCasBillId);
            if (EmptyUtil.isNoEmpty(needUpdatePayBillDySet)) {
                SaveServiceHelper.save(needUpdatePayBillDySet.toArray(new DynamicObject[0]));
            }
        }


    }



}
