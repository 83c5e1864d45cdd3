/*
 * Allows unlocking only for bills that already have an undeleted draftlock record in
 * cdm_draftbill_log. A single query fetches those records for the whole batch, and a map keys them
 * by source bill id. Each entity is then checked against that map, so the number of queries does
 * not grow with the batch size.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 票据:解锁校验器
 */
public class DraftBillUnLockValidator extends AbstractTmcBizOppValidator{

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("availableamount");//票据可用金额
		selector.add("amount");//票面金额(子票包金额)
		selector.add("originalsubbillamount");//原始子票包金额
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException{
		// 校验票据是否执行过锁定操作
		List<Long> pkIds = Arrays.stream(extendedDataEntities).map(s ->  s.getDataEntity().getLong("id")).collect(Collectors.toList());
		QFilter filter = new QFilter("sourcebillid", "in", pkIds);
		// The source bill type comes from the first entity only, so every entity in the batch is
		// expected to share that type. Records written for any other type will not match.
		filter.and("sourcebilltype", "=", extendedDataEntities[0].getDataEntity().getDataEntityType().getName());
		filter.and("biztype", "=", "draftlock");
		filter.and("deleteflag", "=", "0");
		DynamicObjectCollection logList = QueryServiceHelper.query("cdm_draftbill_log", "sourcebillid", filter.toArray());
		// Each log record is keyed by its sourcebillid, which lines up with the entity id used for
		// the lookup in the loop below.
		Map<Long, DynamicObject> idToLogMap = (Map<Long, DynamicObject>) logList.stream().collect(Collectors.toMap(e -> e.getLong("sourcebillid"), e -> e));
		for (ExtendedDataEntity dataEntity : extendedDataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			DynamicObject logInfo = idToLogMap.get(data.getLong("id"));
			// A missing record means the bill was never locked, and the error message names the
			// bill by its billno.
			if(EmptyUtil.isEmpty(logInfo)){
				addErrorMessage(dataEntity,
						ResManager.loadKDString("票据“%s”未操作过“票据锁定”，不支持票据解锁。",
								"CDM-E-205715", "tmc-cdm-business", new Object[]{data.getString("billno")}));
			}
		}
	}
}
