/*
 * On delete, undoes the rows that saving a guarantee or release bill wrote into the guarantinfo
 * collection of each referenced draft. For a guarantee bill, the draft's row whose g_guaranteeid
 * is this bill is removed. For a release bill, only g_unguaranteeid is cleared on the row of the
 * original guarantee named in the entry, so that guarantee stays in place. All touched drafts are
 * saved together after every bill is processed.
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
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 保贴登记删除处理
 */
public class GuaranteeDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("biztype");
        selector.add("billentries");
        selector.add("draftbill");
        selector.add("guaranteeid");
        selector.add("rptype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // One lookup serves all bills, so a draft shared by several entries is a single object
        // that collects all removals before the save.
        Map<Object, DynamicObject> idAndDraftMap = GuaranteeHelper.findDraftBillInfo(dataEntities);
        Set<DynamicObject> updateDraftSet = new HashSet<>(8);
        for (DynamicObject data : dataEntities) {
            boolean isGuarantee = StringUtils.equals(data.getString("biztype"), GuaranteeTradeTypeEnum.GUARANTEE.getValue()) ||
                    StringUtils.equals(data.getString("biztype"), GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue());
            Long id = data.getLong("id");
            DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");
            for (DynamicObject e : entries) {
                DynamicObject draft = e.getDynamicObject("draftbill");
                DynamicObject dbDraft = idAndDraftMap.get(draft.getPkValue());
                DynamicObjectCollection guarantInfo = dbDraft.getDynamicObjectCollection("guarantinfo");

                // Guarantee rows are keyed by the guarantee bill id, so a release bill finds its
                // row through the entry's guaranteeid.
                Long commparId = isGuarantee ? id : e.getLong("guaranteeid");
                // Rows without g_guaranteeid are skipped. If no row matches, the draft is still
                // added to the save set unchanged.
                Optional<DynamicObject> first = guarantInfo.stream().filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject("g_guaranteeid")) && commparId.equals(s.getDynamicObject("g_guaranteeid").getPkValue())).findFirst();
                if (first.isPresent()) {
                    DynamicObject updateEntry = first.get();
                    if (isGuarantee) { // 保贴登记
                        guarantInfo.remove(updateEntry);
                    } else { // 解除保贴登记
                        updateEntry.set("g_unguaranteeid", null);
                    }

                }
                updateDraftSet.add(dbDraft);
            }

        }

        TmcDataServiceHelper.save(updateDraftSet.toArray(new DynamicObject[0]));

    }

}
