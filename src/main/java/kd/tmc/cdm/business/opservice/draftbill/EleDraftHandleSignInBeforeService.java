/*
 * Splits electronic draft sign-in records by whether their company has the notesigninwf system
 * parameter turned on. Records of those companies go to the notesigninwf operation on
 * cdm_electronic_sign_deal and the rest go to notesignin. Each group is sent in one call with all
 * its primary keys, and an empty group is skipped.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 电子票据签收处理：按公司参数分发到签收或背书签收流程
 *
 */
public class EleDraftHandleSignInBeforeService   extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("company");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Set<Long> notesigninWfId = new HashSet<>(16);
        List<DynamicObject> notesigninData = new ArrayList<>(16);
        List<DynamicObject> notesigninWfData = new ArrayList<>(16);

        // Company ids are deduplicated so parameters are fetched once per company.
        Set<Long> orgIds = Arrays.stream(dataEntities).map(s -> s.getDynamicObject("company").getLong("id"))
                .collect(Collectors.toSet());
        Map<String, Map<String, Object>> paraMaps =  SystemParameterHelper.getSysParamMap(orgIds);

        for(Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()){
            Map<String, Object> valueMap = paraMap.getValue();
            // The cast unboxes directly, so a parameter map without notesigninwf throws
            // NullPointerException.
            boolean notesigninWf = (Boolean) valueMap.get("notesigninwf");
            //开启背书签收流程的公司
            if(notesigninWf){
                // Map keys are company ids as text and must parse as long to match the record ids.
                notesigninWfId.add(Long.parseLong(paraMap.getKey()));
            }
        }
        //没开启背书签收流程的，走原来的流程
        for(DynamicObject dataEntity : dataEntities){
            Long orgId = dataEntity.getDynamicObject("company").getLong("id");
            // A company missing from the parameter set goes to plain sign-in; with company 5 on
            // and company 7 off, records of 5 go to notesigninwf and those of 7 to notesignin.
            if(notesigninWfId.contains(orgId)){
                notesigninWfData.add(dataEntity);
            }else{
                notesigninData.add(dataEntity);
            }
        }

        //签收流程
        if(!notesigninData.isEmpty()){
            Object[] ids=notesigninData.stream().map(DataEntityBase::getPkValue).toArray();
            TmcOperateServiceHelper.execOperate("notesignin", "cdm_electronic_sign_deal", ids, OperateOption.create());
        }

        //背书签收流程
        if(!notesigninWfData.isEmpty()){
            Object[] ids=notesigninWfData.stream().map(DataEntityBase::getPkValue).toArray();
            TmcOperateServiceHelper.execOperate("notesigninwf", "cdm_electronic_sign_deal", ids, OperateOption.create());
        }
    }
}
