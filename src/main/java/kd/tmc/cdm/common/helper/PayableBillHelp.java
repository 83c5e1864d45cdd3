/*
 * Finds the internal company behind a trade bill's endorsee (an organisation itself, or the
 * internal unit of a customer or supplier).
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 票据单据帮助类：交易对手对应的内部公司
 */
public class PayableBillHelp {

    /**
     * 取业务处理单收票方(beendorsor)对应的公司：收票方类型为业务单元时就是它本身，为客户或供应商时是其
     * 关联的内部业务单元。
     *
     * @param tradeBill 业务处理单（payeetypetext、beendorsor）
     * @return 公司id(Long)，收票方不是内部单位时为null
     */
    public static Object getCompanyIdByBeen(DynamicObject tradeBill) {
        DynamicObject beendorsor = tradeBill.getDynamicObject("beendorsor");
        if (beendorsor == null) {
            return null;
        }
        String payeeType = tradeBill.getString("payeetypetext");
        if ("bos_org".equals(payeeType)) {
            return beendorsor.getLong("id");
        }
        if ("bd_customer".equals(payeeType) || "bd_supplier".equals(payeeType)) {
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(beendorsor);
            return internalOrg == null ? null : internalOrg.getLong("id");
        }
        return null;
    }
}
