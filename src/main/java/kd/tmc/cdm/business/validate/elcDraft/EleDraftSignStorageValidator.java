/*
 * Lists the draft fields loaded for the sign-storage operation, but validate adds no messages and
 * throws nothing, so no bill is rejected here.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class EleDraftSignStorageValidator extends AbstractTmcBizOppValidator {

    /**
     * The field list is built from scratch and does not extend the parent selector.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("basedraftbillno");
        selector.add("sourcebillid");
        selector.add("ticketstatus");
        selector.add("backflag");
        selector.add("ebstatus");
        selector.add("datasource");
        selector.add("opstatus");
        selector.add("company");
        //票据文件状态
        selector.add("notestatus");
        //流通状态
        selector.add("cirstatus");
        selector.add("grdbag");
        return selector;
    }

    /**
     * The empty body adds no messages for any bill.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
    }
}
