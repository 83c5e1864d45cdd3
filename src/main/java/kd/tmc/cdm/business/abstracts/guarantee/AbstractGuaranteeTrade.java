/*
 * Builds the shared query conditions used to pick draft bills in guarantee and un-guarantee forms.
 * It also offers hooks that subclasses override to supply their own bill filters and to adjust the
 * form when the business type changes. Subclasses start from getCommonSelectDraftQFilters and
 * append their own conditions to the returned list. patchSetFieldEditMustInput toggles the
 * required flag on several controls at once.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 担保业务操作
 */
public abstract class AbstractGuaranteeTrade {

    /**
     * 通用的票据筛选条件
     */
    public List<QFilter> getCommonSelectDraftQFilters(IDataModel model) {
        // The filters are rebuilt from the current header's currency, company, draft type and
        // business type on every call, so they follow what is entered now.
        DynamicObject data = (DynamicObject) model.getDataEntity(true);
        List<QFilter> qFilters = new ArrayList<>(10);
        String bizType = data.getString("biztype");
        // Acceptor guarantee and acceptor un-guarantee both count as acceptor business. This flag
        // decides whether the header company is matched as acceptor or as holder, and whether the
        // bill-pool condition applies.
        boolean isAccpterGuarante = bizType.equals(GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue()) ||
                bizType.equals(GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue());
        DynamicObject currency = (DynamicObject) data.get("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        }
        DynamicObject company = (DynamicObject) data.get("company");
        if (EmptyUtil.isNoEmpty(company)) {
            if (isAccpterGuarante) {
                DynamicObjectCollection draftBillColl = data.getDynamicObjectCollection("billentries");
                if (EmptyUtil.isNoEmpty(draftBillColl)) {
                    List<DynamicObject> hasDraftColl = draftBillColl.stream()
                            .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill")))
                            .collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(hasDraftColl)) {
                        // The company of the first entry that already has a draft bill pins the
                        // holder, so later picks share the holder of the bills already chosen. For
                        // example, entries [empty, billA, billB] take billA's company.
                        Object companyId = hasDraftColl.get(0).getDynamicObject("draftbill").getDynamicObject("company").getPkValue();
                        qFilters.add(new QFilter("company", "=", companyId));
                    }
                }
                // In acceptor mode the header company is compared with the bill's acceptor
                // company, not its holder.
                qFilters.add(new QFilter("acceptercompany", "in", company.getPkValue()));
            } else {
                qFilters.add(new QFilter("company", "in", company.getPkValue()));
            }
        }
        //票据种类
        DynamicObject draftType = (DynamicObject) data.get("drafttype");
        if (EmptyUtil.isNoEmpty(draftType)) {
            qFilters.add(new QFilter("draftbilltype", "in", draftType.getPkValue()));
        }
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // Only non-acceptor business excludes pooled bills; a billpool of null or 0 both mean the
        // bill is in no pool.
        if (!isAccpterGuarante) {
            //票据必须没有在票据池内
            qFilters.add(new QFilter("billpool", "is null", null).or(new QFilter("billpool", "=", 0)));
        }
        // Bills with no remaining available amount are never offered.
        qFilters.add(new QFilter("availableamount", ">", 0));
        return qFilters;
    }

    /**
     * 获取可担保/解担保的票据
     */
    public abstract  List<QFilter> getDraftQFilters(IDataModel model);

    /**
     * 业务类型发生切换时执行该方法-界面显隐
     */
    public void initBizTypeReleaseControl(IFormView view) {

    }

    public void patchSetFieldEditMustInput(IFormView view, boolean mustInput, String... fieldKeys) {
        Arrays.stream(fieldKeys).forEach(key -> {
            FieldEdit control = view.getControl(key);
            // Each key must name a FieldEdit control on the view, because the control is cast and
            // used directly.
            control.setMustInput(mustInput);
        });
    }
}
