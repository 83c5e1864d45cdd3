/*
 * Operation service whose process and afterProcess bodies are empty, so running it changes no
 * record; getSelector asks only for the id field to be loaded.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ElcDraftQueryOpService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("id");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

}
