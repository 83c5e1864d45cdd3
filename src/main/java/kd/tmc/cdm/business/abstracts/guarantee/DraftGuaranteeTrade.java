/*
 * Handles guarantee business, the counterpart of DraftUnGuaranteeTrade. It shows the header
 * guarantee and credit fields, hides the per-entry ones and makes the header ones required. Draft
 * bills that can be guaranteed are the held ones (registered, last trade successful) of the form's
 * receivable or payable side that are not yet fully guaranteed, leaving out bills already on the
 * entries. One instance, which holds no fields, is shared by all callers.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DraftGuaranteeTrade extends AbstractGuaranteeTrade {

    static class Singleton {
        private static final DraftGuaranteeTrade instance = new DraftGuaranteeTrade();
    }

    public static AbstractGuaranteeTrade getInstance() {
        return DraftGuaranteeTrade.Singleton.instance;
    }

    @Override
    public void initBizTypeReleaseControl(IFormView view) {
        view.setVisible(Boolean.TRUE,
                new String[]{
                        "guaranteetype",
                        "guarantor",
                        "guarantortext",
                        "discountorg",
                        "creditlimitorg",
                        "credittype",
                        "creditlimit",
                        "creditcurrency",
                        "credittotalamount",
                        "creditamount"
                });
        view.setVisible(Boolean.FALSE,
                new String[]{
                        "entrycreditamount",
                        "entrycreditlimitorg",
                        "entrycreditlimit",
                        "entryguaranttype",
                        "entryguarantortext",
                        "entrybizdate"
                });
        // 设置必填
        patchSetFieldEditMustInput(view, true, "guaranteetype",
                "discountorg",
                "creditlimitorg",
                "credittype",
                "creditlimit",
                "creditamount");
    }

    @Override
    public List<QFilter> getDraftQFilters(IDataModel model) {
        List<QFilter> qFilters = getCommonSelectDraftQFilters(model);
        DynamicObject data = (DynamicObject) model.getDataEntity(true);
        if (StringUtils.equals(data.getString("rptype"), ReceivePayTypeEnum.PAYBILL.getValue())) {
            qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));
        } else {
            qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        }
        // 持有中的票据
        qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
        qFilters.add(new QFilter("draftbilltranstatus", "=", "success"));
        // 未全额保贴
        qFilters.add(new QFilter("guarantflag", "!=", "1").or(new QFilter("guarantflag", "is null", null)));
        // 排除已选的票据
        DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");
        if (EmptyUtil.isNoEmpty(entries)) {
            List<Object> selectedDraftIds = new ArrayList<>();
            entries.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("draftbill")))
                    .forEach(v -> selectedDraftIds.add(v.getDynamicObject("draftbill").getPkValue()));
            if (selectedDraftIds.size() > 0) {
                qFilters.add(new QFilter("id", "not in", selectedDraftIds));
            }
        }
        return qFilters;
    }
}
