/*
 * Audit of draft trade bills: the bills become audited. The trade work itself is done later by
 * completion (drawbillsave). The other trade bill services log under this class's name.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class TradeBillAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            data.set("billstatus", "C");
        }
    }
}
