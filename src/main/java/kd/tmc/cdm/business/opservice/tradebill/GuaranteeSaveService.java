/*
 * On save, writes or updates one row per bill in the guarantinfo collection of each draft
 * referenced by the bill's entries. A guarantee bill's row is keyed by the bill itself and carries
 * the entry's credit and bill amounts. A release bill instead sets g_unguaranteeid on the row of
 * the guarantee named in its entry. Existing rows are reused, so saving the same bill again
 * updates its row rather than adding another. The audit and delete services later match and undo
 * these rows.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.helper.GuaranteeHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @description: 保贴登记保存处理
 */
public class GuaranteeSaveService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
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

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Drafts are looked up once; a draft referenced by several entries or bills is the same
        // object, so all row changes reach one save.
        Map<Object, DynamicObject> idAndDraftMap = GuaranteeHelper.findDraftBillInfo(dataEntities);
        Set<DynamicObject> updateDraftSet = new HashSet<>(8);
        for (DynamicObject data : dataEntities) {
            String bizTypeSr = data.getString("biztype");
            boolean isGuarantee = StringUtils.equals(bizTypeSr, GuaranteeTradeTypeEnum.GUARANTEE.getValue())
                    || StringUtils.equals(bizTypeSr, GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue());
            Long id = data.getLong("id");
            DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");
            for (DynamicObject e : entries) {
                DynamicObject draft = e.getDynamicObject("draftbill");
                DynamicObject dbDraft = idAndDraftMap.get(draft.getPkValue());
                DynamicObjectCollection guarantInfo = dbDraft.getDynamicObjectCollection("guarantinfo");
                // A release entry targets the original guarantee's row, so the entry's guaranteeid
                // is compared instead of this bill's id.
                Long commparId = isGuarantee ? id : e.getLong("guaranteeid");

                Optional<DynamicObject> first = guarantInfo.stream().filter(s -> s.getDynamicObject("g_guaranteeid") != null && commparId.equals(s.getDynamicObject("g_guaranteeid").getPkValue())).findFirst();

                DynamicObject addNew;
                if (first.isPresent()) {
                    addNew = first.get();
                } else {
                    // With no matching row a new one is appended; for a release bill that new row
                    // gets only g_unguaranteeid.
                    addNew = guarantInfo.addNew();
                }

                if (isGuarantee) {
                    // Storing the bill itself lets audit and delete find this row by the bill's
                    // primary key.
                    addNew.set("g_guaranteeid", data);
                    addNew.set("g_guarantcreditamount", e.getBigDecimal("creditamount"));
                    // Audit later adds up g_billamt over successful, unreleased rows to decide
                    // whether the draft is fully guaranteed.
                    addNew.set("g_billamt", e.getBigDecimal("billamt"));
                } else {
                    addNew.set("g_unguaranteeid", data);
                }
                updateDraftSet.add(dbDraft);
            }

        }

        // A single save after every bill has been applied, so a draft changed by several entries
        // is written once.
        TmcDataServiceHelper.save(updateDraftSet.toArray(new DynamicObject[0]));
    }

}
