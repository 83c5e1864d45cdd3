/*
 * Checks of trade bills used by the submit validators.
 */
package kd.tmc.cdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillHelper {

    /**
     * 背书时对方账户名称须与被背书人名称一致；不一致时返回提示，否则返回空串。
     * 任一名称为空时不校验。
     */
    public static String checkOppAccName(CdmBizResource cdmBizResource, DynamicObject tradeBill) {
        String oppAccName = tradeBill.getString("oppaccname");
        String endorseeName;
        // For payee type "other" the endorsee name is the typed text; otherwise it is the name of
        // the linked endorsee record, or null when none is linked.
        if ("other".equals(tradeBill.getString("payeetypetext"))) {
            endorseeName = tradeBill.getString("beendorsortext");
        } else {
            DynamicObject beEndorsor = tradeBill.getDynamicObject("beendorsor");
            endorseeName = beEndorsor == null ? null : beEndorsor.getString("name");
        }
        // A blank account name or endorsee name skips the check and counts as passing.
        if (EmptyUtil.isEmpty(oppAccName) || EmptyUtil.isEmpty(endorseeName)) {
            return "";
        }
        // Both names are trimmed before comparing, so "ABC " matches "ABC", but any other
        // difference returns the tip text.
        if (!StringUtils.equals(oppAccName.trim(), endorseeName.trim())) {
            return cdmBizResource.getTipOppAccNameDiff();
        }
        return "";
    }
}
