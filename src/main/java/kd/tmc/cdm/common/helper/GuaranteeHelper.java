package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;

/**
 * 保贴（担保）单据帮助类
 */
public class GuaranteeHelper {

    /**
     * 加载保贴单据分录(billentries)上引用的全部票据。收票方向的单据加载应收票据，付票方向加载应付票据，
     * 同一张票据只加载一次，所有引用它的分录拿到的是同一个对象。
     *
     * @param guaranteeBills 保贴/解除保贴单据
     * @return 票据主键 -> 完整的票据对象
     */
    public static Map<Object, DynamicObject> findDraftBillInfo(DynamicObject[] guaranteeBills) {
        Map<Object, DynamicObject> idAndDraftMap = new HashMap<>(16);
        if (guaranteeBills == null || guaranteeBills.length == 0) {
            return idAndDraftMap;
        }
        Set<Object> recDraftIds = new LinkedHashSet<>(16);
        Set<Object> payDraftIds = new LinkedHashSet<>(16);
        for (DynamicObject bill : guaranteeBills) {
            boolean isPay = ReceivePayTypeEnum.PAYBILL.getValue().equals(bill.getString("rptype"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentries")) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                if (draft == null) {
                    continue;
                }
                if (isPay) {
                    payDraftIds.add(draft.getPkValue());
                } else {
                    recDraftIds.add(draft.getPkValue());
                }
            }
        }
        List<DynamicObject> drafts = new ArrayList<>(16);
        if (!recDraftIds.isEmpty()) {
            addAll(drafts, BusinessDataServiceHelper.load(recDraftIds.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_receivablebill")));
        }
        if (!payDraftIds.isEmpty()) {
            addAll(drafts, BusinessDataServiceHelper.load(payDraftIds.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_payablebill")));
        }
        for (DynamicObject draft : drafts) {
            idAndDraftMap.put(draft.getPkValue(), draft);
        }
        return idAndDraftMap;
    }

    private static void addAll(List<DynamicObject> list, DynamicObject[] arr) {
        if (arr != null) {
            for (DynamicObject obj : arr) {
                list.add(obj);
            }
        }
    }
}
