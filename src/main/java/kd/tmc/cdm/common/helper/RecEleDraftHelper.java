/*
 * Decides for a draft allocation which receivable drafts go through the bank as electronic drafts:
 * by medium and the holding company's electronic-draft parameter, or, for an allocation with a
 * source bill, by medium, negotiability and a direct-connect setting of the allocating unit.
 */
package kd.tmc.cdm.common.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应收电票帮助类：票据调度时判断票据是否需要走电票
 */
public class RecEleDraftHelper {

    /**
     * 票据应用参数：是否启用电票
     */
    private static final String PARAM_ELECTRONIC_BILL = "iselectronicbill";

    /**
     * 判断票据中是否有需要提交电票的
     *
     * @param transBill   票据调度单
     * @param draftIdList 应收票据id
     * @return 至少一张票据需要提交电票时为true
     */
    public static boolean isSubmitEleNew(DynamicObject transBill, List<Long> draftIdList) {
        // True exactly when the batch check finds at least one qualifying draft.
        return !isSubmitEleNewByBatch(transBill, draftIdList).isEmpty();
    }

    /**
     * 取需要提交电票的票据：票据介质为电子，且持票公司启用了电票参数
     *
     * @param transBill   票据调度单
     * @param draftIdList 应收票据id
     * @return 需要提交电票的票据id
     */
    public static Set<Long> isSubmitEleNewByBatch(DynamicObject transBill, List<Long> draftIdList) {
        Set<Long> result = new HashSet<>(16);
        // A null or empty list returns an empty set without querying.
        if (EmptyUtil.isEmpty(draftIdList)) {
            return result;
        }
        // One query reads all drafts. The medium comes from the draft type and is aliased to
        // billmedium.
        DynamicObjectCollection drafts = QueryServiceHelper.query("cdm_receivablebill",
                "id,company,draftbilltype.billmedium as billmedium",
                new QFilter[]{new QFilter("id", "in", draftIdList)});
        // The parameter is cached per company, so ten electronic drafts of two companies cost two
        // parameter reads instead of ten.
        Map<Long, Boolean> companyParamMap = new HashMap<>(8);
        for (DynamicObject draft : drafts) {
            // Non-electronic drafts are skipped before any parameter read, so their companies are
            // never looked up.
            if (!BillMediumEnum.ELECTRIC.getValue().equals(draft.getString("billmedium"))) {
                continue;
            }
            long companyId = draft.getLong("company");
            Boolean isEleOpen = companyParamMap.get(companyId);
            if (isEleOpen == null) {
                isEleOpen = DraftHelper.getCdmParameterBoolean(companyId, PARAM_ELECTRONIC_BILL);
                companyParamMap.put(companyId, isEleOpen);
            }
            if (isEleOpen) {
                result.add(draft.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 有来源单据的调度中，判断票据是否按电票处理（级联生成电子记录）：票据须为电票，处于可流通
     * （或尚未记录流通状态），且调度单的创建单位维护了电票直连设置。
     *
     * @param transBill 票据调度单
     * @param draftBill 应收票据
     * @return 按电票处理时为true
     */
    public static boolean judgeOfEleOrPaperBill(DynamicObject transBill, DynamicObject draftBill) {
        // A null draft is treated as not electronic.
        if (draftBill == null) {
            return false;
        }
        return judgeOfEleOrPaperBillBatch(transBill, Collections.singleton(draftBill.getLong("id")));
    }

    /**
     * 批量判断：全部票据都按电票处理时为true，见 judgeOfEleOrPaperBill
     */
    public static boolean judgeOfEleOrPaperBillBatch(DynamicObject transBill, Collection<Long> draftIds) {
        // A null bill or no ids gives false, so the batch returns true only for a non-empty set.
        if (transBill == null || EmptyUtil.isEmpty(draftIds)) {
            return false;
        }
        DynamicObject company = transBill.getDynamicObject("company");
        // The direct-connect setting is checked first, as the existence of any record for the
        // bill's company. Without one, or without a company, the drafts are not queried at all.
        if (company == null || !QueryServiceHelper.exists("cdm_electicdirconset",
                new QFilter[]{new QFilter("company", "=", company.getPkValue())})) {
            return false;
        }
        DynamicObjectCollection drafts = QueryServiceHelper.query("cdm_receivablebill",
                "id,elccirculatestatus,draftbilltype.billmedium as billmedium",
                new QFilter[]{new QFilter("id", "in", draftIds)});
        // One draft that fails a test makes the whole batch false. Only drafts the query returns
        // are tested.
        for (DynamicObject draft : drafts) {
            if (!BillMediumEnum.ELECTRIC.getValue().equals(draft.getString("billmedium"))) {
                return false;
            }
            String cirStatus = draft.getString("elccirculatestatus");
            // An empty circulation status counts as circulable. Any other value than TF0301
            // rejects the batch.
            if (EmptyUtil.isNoEmpty(cirStatus) && !EleDraftCirStatusEnum.TF0301.getValue().equals(cirStatus)) {
                return false;
            }
        }
        return true;
    }
}
