/*
 * On save of a guarantee release record, rejects it when another release record already covers one
 * of the same guarantees. validate acts only on bills whose biztype is UN_GUARANTEE or
 * UN_ACCEPTERGUARANTEE. It collects the guaranteeid of each billentries row and runs one existence
 * query per such bill against cdm_guarantee_discount. The query excludes the bill's own id so that
 * saving it again does not match itself.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存增加的校验
 */
public class GuaranteeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Appends to the superclass selector instead of replacing it.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("company");
        selector.add("currency");
        selector.add("creditlimitorg");
        selector.add("creditlimit");
        selector.add("credittype");
        selector.add("drafttype");
        selector.add("name");
        selector.add("credittotalamount");
        selector.add("bizdate");
        selector.add("billentries");
        selector.add("draftbill");
        selector.add("guaranteetype");
        selector.add("biztype");
        selector.add("guarantor");
        selector.add("guarantortext");
        selector.add("creditcurrency");
        selector.add("discountorg");
        selector.add("creditamount");
        selector.add("guaranteeid");
        selector.add("entrycreditamount");
        selector.add("billamt");
        selector.add("billamt");
        selector.add("rptype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The same set decides which bills are checked and filters the records searched. So only a
        // release clashing with another release is reported, and an ordinary guarantee record on
        // the same guaranteeid never triggers the error.
        Set<String> unGuranteeSet = new HashSet<>(6);
        unGuranteeSet.add(GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue());
        unGuranteeSet.add(GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue());
        for (ExtendedDataEntity data : dataEntity) {
            // 保存解除保贴业务时候，校验一下，当前业务处理的保贴单子在其他处理单子中是否存在
            DynamicObject tradeBill = data.getDataEntity();
            String bizTypeSr = tradeBill.getString("biztype");
            long id = tradeBill.getLong("id");
            boolean isUnGuarantee = unGuranteeSet.contains(bizTypeSr);
            if (isUnGuarantee) {
                DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("billentries");
                // Repeated guaranteeid values collapse into one. With no entries the set is empty
                // and no query is made.
                Set<Long> guaranteeIdSet = entries.stream().map(e -> e.getLong("guaranteeid")).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(guaranteeIdSet)) {
                    // All three filters must hold. For example, saving release 5 over guarantee 42
                    // fails only if some other release, say id 7, also lists guaranteeid 42.
                    boolean exists = QueryServiceHelper.exists("cdm_guarantee_discount", new QFilter[]{new QFilter("biztype", "in", unGuranteeSet),
                            new QFilter("id", "!=", id),
                            new QFilter("billentries.guaranteeid", "in", guaranteeIdSet)});
                    if (exists) {
                        this.addErrorMessage(data, ResManager.loadKDString("票据已经存在对应保贴的解除保贴记录，请检查。",
                                "GuaranteeSaveValidator_1_1", "tmc-cdm-business", new Object[0]));
                    }
                }
            }
        }

    }
}
