/*
 * Loads the drafts referenced by the entries of guarantee bills, each draft once.
 */
package kd.tmc.cdm.common.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 保贴（担保）单据帮助类
 */
public class GuaranteeHelper {

    /**
     * 加载保贴单据分录(billentries)上引用的全部票据（应收票据或应付票据），同一张票据只加载一次，所有引用它的
     * 分录拿到的是同一个对象。
     *
     * @param guaranteeBills 保贴/解除保贴单据
     * @return 票据主键 -> 完整的票据对象
     */
    public static Map<Object, DynamicObject> findDraftBillInfo(DynamicObject[] guaranteeBills) {
        // The linked set drops repeated draft ids, so a draft referenced by entries of several
        // bills is queried once, and it keeps the order in which drafts were first seen.
        Set<Long> draftIds = new LinkedHashSet<>(16);
        for (DynamicObject bill : guaranteeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentries")) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                if (draft != null) {
                    draftIds.add(draft.getLong("id"));
                }
            }
        }
        // Keys are the loaded drafts' primary keys (getPkValue). A referenced draft that
        // loadDrafts does not return gets no key, so a lookup by that id yields null.
        Map<Object, DynamicObject> idAndDraftMap = new HashMap<>(16);
        for (DynamicObject draft : TradeBillHelper.loadDrafts(draftIds).values()) {
            idAndDraftMap.put(draft.getPkValue(), draft);
        }
        return idAndDraftMap;
    }
}
