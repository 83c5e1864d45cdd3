/*
 * Tells whether an organisation has return notes switched on and, when asked, whether the given
 * bill belongs to it.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.tmc.cdm.util.ReturnNoteBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 返票设置帮助类
 */
public class ReturnNoteSetHelper {

    /**
     * 票据应用参数：是否开启返票
     */
    public static final String PARAM_RETURN_NOTE = "isreturnnote";

    /**
     * 判断组织是否开启返票
     *
     * @param returnNoteBean 组织、单据实体与单据
     * @param checkBill      为true且给出了单据时，单据还须存在并属于该组织
     * @return 开启返票时为true
     */
    public static boolean isReturnNoteCommon(ReturnNoteBean returnNoteBean, boolean checkBill) {
        if (returnNoteBean == null || EmptyUtil.isEmpty(returnNoteBean.getOrgId())) {
            return false;
        }
        Long orgId = returnNoteBean.getOrgId();
        boolean isOpen = DraftHelper.getCdmParameterBoolean(orgId, PARAM_RETURN_NOTE);
        if (!isOpen || !checkBill) {
            return isOpen;
        }
        Long billId = returnNoteBean.getBillId();
        String entityName = returnNoteBean.getEntityName();
        if (EmptyUtil.isEmpty(billId) || EmptyUtil.isEmpty(entityName)) {
            return true;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName, "id,company");
        if (bill == null) {
            return false;
        }
        DynamicObject company = bill.getDynamicObject("company");
        return company == null || orgId.equals(company.getLong("id"));
    }
}
