/*
 * Handles un-guarantee business. It hides the header guarantee and credit fields, shows the
 * per-entry ones and clears required flags, then computes which draft bills can be released from a
 * guarantee. Selection runs in two queries: the common and un-guarantee filters run against
 * cdm_draftbillf7 to get candidate ids, and those ids are then checked against the guarantee
 * records on the payable or receivable bill. The result goes back as a single id-in filter. One
 * instance, which holds no fields, is shared by all callers.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.enums.PersonnelTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DraftUnGuaranteeTrade extends AbstractGuaranteeTrade {

    /**
     * Holder class: the instance is created when getInstance first touches it, relying on class
     * initialization to create it once.
     */
    static class Singleton {
        private static final DraftUnGuaranteeTrade instance = new DraftUnGuaranteeTrade();
    }

    public static AbstractGuaranteeTrade getInstance() {
        return DraftUnGuaranteeTrade.Singleton.instance;
    }

    @Override
    public void initBizTypeReleaseControl(IFormView view) {
        view.setVisible(Boolean.FALSE,
                new String[]{
                        "guaranteetype",
                        "guarantor",
                        "guarantortext",
                        "discountorg",
                        "creditlimitorg",
                        "credittype",
                        "creditlimit",
                        "creditcurrency",
                        "credittotalamount"
                });
        // creditamount is hidden on its own here and is also among the fields whose required flag
        // is cleared below.
        view.setVisible(Boolean.FALSE,
                new String[]{
                        "creditamount"
                });
        view.setVisible(Boolean.TRUE,
                new String[]{
                        "entrycreditamount",
                        "entrycreditlimitorg",
                        "entrycreditlimit",
                        "entryguaranttype",
                        "entryguarantortext",
                        "entrybizdate"
                });
        //清除必填
        patchSetFieldEditMustInput(view, false, "guaranteetype",
                "discountorg",
                "creditlimitorg",
                "credittype",
                "creditlimit",
                "creditamount");
    }

    @Override
    public List<QFilter> getDraftQFilters(IDataModel model) {
        // Starts from the shared filters (currency, company, draft type, audited, available amount
        // above zero) and appends the un-guarantee conditions to the same list.
        List<QFilter> qFilters = getCommonSelectDraftQFilters(model);
        DynamicObject data = (DynamicObject) model.getDataEntity(true);

        // The guarantor name comes from the free-text field when the guarantee type is OTHER,
        // otherwise from the selected guarantor's name, and stays null when none is selected.
        String guarantorText;
        // 担保人
        if (StringUtils.equals(data.getString("guaranteetype"), PersonnelTypeEnum.OTHER.getValue())) {
            guarantorText = data.getString("guarantortext");
        }else {
            DynamicObject guarantor = (DynamicObject) data.get("guarantor");
            guarantorText = EmptyUtil.isNoEmpty(guarantor) ? guarantor.getString("name") : null;
        }
        //应收：已背书 应付：已登记
        if (StringUtils.equals(data.getString("rptype"), ReceivePayTypeEnum.RECEIVEBILL.getValue())) {
            qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
            qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.ENDORSED.getValue()));
        } else {
            qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));
            qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
            // Payable bills must have the guarantor as their receiver; receivable bills are not
            // filtered by guarantor.
            if (EmptyUtil.isNoEmpty(guarantorText)) {
                qFilters.add(new QFilter("receivername", "=", guarantorText));
            }
        }
        // Only bills whose last transaction completed successfully are candidates.
        qFilters.add(new QFilter("draftbilltranstatus", "=", "success"));
        String bizType = data.getString("biztype");
        // Only acceptor un-guarantee counts here; every other type looks for guarantees of the
        // plain guarantee type below.
        boolean isAccpterGuarante = bizType.equals(GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue());
        //过滤出当前选中的票据-需从结果中排除出来
        DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");
        if (EmptyUtil.isNoEmpty(entries)) {
           // Bills already on the entries are excluded so the same bill cannot be picked twice;
           // the not-in filter is added only when at least one id was collected.
           List<Object> selectedDaftIds = new ArrayList<>();
            entries.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("draftbill")))
                    .forEach(v -> selectedDaftIds.add(v.getDynamicObject("draftbill").getPkValue()));
           if (selectedDaftIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", selectedDaftIds));
           }
        }
        // First query: run every accumulated filter against the draft bill F7 entity and keep only
        // the ids.
        DynamicObjectCollection f7DraftIdColl = QueryServiceHelper.query("cdm_draftbillf7", "id", qFilters.toArray(new QFilter[0]));
        Set<Long> idSet = f7DraftIdColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Keeps only candidates that have a successful guarantee of the matching type. That
        // guarantee must be either not yet released (unguarantee id 0) or released by this very
        // bill, so a saved un-guarantee bill still lists its own drafts.
        QFilter qFilterByDraftBill = new QFilter("id", "in", idSet);
        //以下过滤处理已担保/可解担保的票据
        if (isAccpterGuarante) {
            qFilterByDraftBill.and(new QFilter("guarantinfo.g_guaranteeid.biztype", "=", GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue()));
        } else {
            qFilterByDraftBill.and(new QFilter("guarantinfo.g_guaranteeid.biztype", "=", GuaranteeTradeTypeEnum.GUARANTEE.getValue()));
        }
        qFilterByDraftBill.and(new QFilter("guarantinfo.g_guarantsuccess", "=", "1"));
        //未解担保或由当前单据解担保
        qFilterByDraftBill.and(new QFilter("guarantinfo.g_unguaranteeid", "in", new Object[]{0, data.getPkValue()}));
        String rpType = data.getString("rptype");

        String queryEntity;
        // Guarantee records are read from the payable or receivable bill entity; any non-payable
        // rptype falls back to receivable.
        if (ReceivePayTypeEnum.PAYBILL.getValue().equals(rpType)) {
            queryEntity = "cdm_payablebill";
        } else {
            queryEntity = "cdm_receivablebill";
        }
        DynamicObjectCollection draftBillArr = QueryServiceHelper.query(queryEntity, "id", new QFilter[]{qFilterByDraftBill});
        Set<Long> draftIdSet = draftBillArr.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        List<QFilter> qFiltersNew = new ArrayList<>(1);
        // Returns a new list holding one id-in filter, so the conditions built above reach callers
        // only through these ids. When no bill qualifies, the id set is empty.
        qFiltersNew.add(new QFilter("id", "in", draftIdSet));
        return qFiltersNew;
    }
}
