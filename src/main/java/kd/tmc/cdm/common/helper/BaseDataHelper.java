/*
 * Maps customers and suppliers to the internal business unit they stand for, and tells whether a
 * counterparty is internal.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础资料帮助类：客户、供应商与内部业务单元的对应
 */
public class BaseDataHelper {

    /**
     * 取客户或供应商对应的内部业务单元
     *
     * @param customerOrSupplier 客户(bd_customer)或供应商(bd_supplier)
     * @return 对应的内部业务单元(bos_org)，不是内部单位时为null
     */
    public static DynamicObject getInternalOrg(DynamicObject customerOrSupplier) {
        if (customerOrSupplier == null) {
            return null;
        }
        String entityName = customerOrSupplier.getDataEntityType().getName();
        DynamicObject baseData = BusinessDataServiceHelper.loadSingle(customerOrSupplier.getPkValue(), entityName,
                "id,internal_company");
        if (baseData == null) {
            return null;
        }
        return baseData.getDynamicObject("internal_company");
    }

    /**
     * 判断往来单位是否为内部业务单元：业务单元本身，或关联了内部业务单元的客户、供应商
     *
     * @param baseData 往来单位(bos_org、bd_customer、bd_supplier)
     * @return 是内部单位时为true
     */
    public static boolean isExistInternalBusinessUnit(DynamicObject baseData) {
        if (baseData == null) {
            return false;
        }
        if ("bos_org".equals(baseData.getDataEntityType().getName())) {
            return true;
        }
        return getInternalOrg(baseData) != null;
    }
}
