/*
 * Stops an operation on a draft trade bill while any of its entries is still flagged as in an
 * exchange. validate makes one query covering all bills that come from the database, then reports
 * an error on each bill whose id the query returned.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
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
 * 换票业务校验：
 * 1、存在处理中换票业务的票据处理单不允许再操作
 */
public class TradeBillChangeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds entrys and isinchange to the superclass selector.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("isinchange");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Unsaved bills are filtered out here and again in the loop, so they never receive this
        // error.
        Set<Long> tradeTradeIdSet = Arrays.stream(dataEntity).filter(e -> e.getDataEntity().getDataEntityState().getFromDatabase())
                .map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // A bill matches if at least one of its entrys rows has isinchange equal to '1'.
        // Collecting the ids into a set removes repeats.
        DynamicObjectCollection tradeDraftColl = QueryServiceHelper.query("cdm_drafttradebill", "id", new QFilter[]{
                new QFilter("id", "in", tradeTradeIdSet), new QFilter("entrys.isinchange", "=", '1')});
        Set<Long> changedDraftTradeDraftIdSet = tradeDraftColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        for (ExtendedDataEntity data: dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();
            long tradeId = tradeBill.getLong("id");
            if (EmptyUtil.isNoEmpty(Long.valueOf(tradeId)) && tradeBill.getDataEntityState().getFromDatabase()) {
                if (EmptyUtil.isNoEmpty(changedDraftTradeDraftIdSet) && changedDraftTradeDraftIdSet.contains(tradeId)) {
                    this.addErrorMessage(data, ResManager.loadKDString("请先完成处理中的换票业务，再操作。",
                            "TradeBillChangeValidator_1", "tmc-cdm-business", new Object[0]));
                }
            }
        }
    }
}
