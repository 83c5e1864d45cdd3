/*
 * Matches received drafts to receipts (cas_recbill) waiting for them. A draft qualifies when it is
 * audited and no receipt refers to it yet. A receipt qualifies when it belongs to the draft's
 * company, names the draft's number as its settlement number, carries the draft's amount and
 * refers to no draft yet. The first qualifying receipt is linked: the draft is added to the
 * receipt's drafts and the receipt is recorded on the draft. The result maps each matched draft id
 * to the receipt's bill number; unmatched drafts are not in it.
 */
package kd.tmc.cdm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecBillAutoMatchHelper {

    private static final Log logger = LogFactory.getLog(RecBillAutoMatchHelper.class);

    public static Map<Long, String> autoMatch(List<Long> recDraftIds) {
        Map<Long, String> successMap = new HashMap<>(8);
        if (EmptyUtil.isEmpty(recDraftIds)) {
            return successMap;
        }
        DynamicObject[] drafts = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,billno,company,draftbillno,amount,billstatus",
                new QFilter[]{new QFilter("id", "in", recDraftIds), new QFilter("billstatus", "=", "C")});
        // 已被收款单引用的票据不再匹配
        Set<Long> linkedDraftIds = new HashSet<>(8);
        DynamicObjectCollection linkedRows = QueryServiceHelper.query("cas_recbill", "id,draftbill.fbasedataid",
                new QFilter[]{new QFilter("draftbill.fbasedataid", "in", recDraftIds)});
        for (DynamicObject row : linkedRows) {
            linkedDraftIds.add(row.getLong("draftbill.fbasedataid"));
        }
        Set<Long> usedRecBillIds = new HashSet<>(8);
        List<DynamicObject> needSaveDrafts = new ArrayList<>(8);
        for (DynamicObject draft : drafts) {
            long draftId = draft.getLong("id");
            DynamicObject company = draft.getDynamicObject("company");
            String draftBillNo = draft.getString("draftbillno");
            if (linkedDraftIds.contains(draftId) || company == null || EmptyUtil.isEmpty(draftBillNo)) {
                continue;
            }
            DynamicObject recBill = findRecBill(company.getPkValue(), draftBillNo, draft.getBigDecimal("amount"), usedRecBillIds);
            if (recBill == null) {
                continue;
            }
            usedRecBillIds.add(recBill.getLong("id"));
            DynamicObject draftRow = recBill.getDynamicObjectCollection("draftbill").addNew();
            draftRow.set("fbasedataid", draft);
            SaveServiceHelper.save(new DynamicObject[]{recBill});
            Set<DynamicObject> draftSet = new HashSet<>(Collections.singletonList(draft));
            Set<DynamicObject> updated = DraftHelper.updateDratBillCasEntry(draftSet, "cas_recbill", "add", recBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(updated)) {
                needSaveDrafts.addAll(updated);
            }
            successMap.put(draftId, recBill.getString("billno"));
            logger.info("autoMatch draft " + draftBillNo + " -> recbill " + recBill.getString("billno"));
        }
        if (!needSaveDrafts.isEmpty()) {
            SaveServiceHelper.save(needSaveDrafts.toArray(new DynamicObject[0]));
        }
        return successMap;
    }

    private static DynamicObject findRecBill(Object companyId, String draftBillNo, BigDecimal amount, Set<Long> usedRecBillIds) {
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "id,billno,org,settletnumber,actrecamt,draftbill",
                new QFilter[]{new QFilter("org", "=", companyId), new QFilter("settletnumber", "=", draftBillNo)});
        for (DynamicObject recBill : recBills) {
            if (usedRecBillIds.contains(recBill.getLong("id"))) {
                continue;
            }
            BigDecimal recAmount = recBill.getBigDecimal("actrecamt");
            boolean sameAmount = amount != null && recAmount != null && amount.compareTo(recAmount) == 0;
            if (sameAmount && recBill.getDynamicObjectCollection("draftbill").isEmpty()) {
                return recBill;
            }
        }
        return null;
    }
}
