/*
 * Defines an operation service that asks for company, sourceid and sourcenumber to be loaded, but
 * whose process step leaves the bills unchanged.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class EleDraftSignStorageService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(EleDraftSignStorageService.class);
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("company");
        selector.add("sourceid");
        selector.add("sourcenumber");
        return selector;
    }

    /**
     * The body is empty, so the selected fields are loaded but never read or saved here.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
    }
}
