/*
 * Builds a new trade bill from the failed rows of an existing trade bill. beforeBuildRowCondition
 * admits only source rows that are failed and neither refund-rejected nor already repaid.
 * afterFieldMapping then loads all drafts referenced by every target in one query. For each target
 * it reloads the source bill to copy rptype, per-draft isneedsplit and, for discount, the discount
 * entry rows. It also clears the entry transaction status, releases draft locks unless the target
 * is a CAS-sourced bill with a source id, and recomputes totals. All loaded drafts are saved once
 * at the end.
 */
package kd.tmc.cdm.business.convert;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class TradeBillReapayConvertPlugin extends AbstractConvertPlugIn {

    private static final Log LOGGER = LogFactory.getLog(TradeBillReapayConvertPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);

    }

    // 只下推未拒绝退票、未重提且交易状态为失败的分录
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // The same condition is given both as an expression string and as a QFilter appended to
        // the custom filters.
        e.setCustFilterExpression(" entryisrejectrefund = false and entryisrepay = false and transtatus = 'failing' ");
        QFilter qFilter = new QFilter("entryisrejectrefund","=",false).and("entryisrepay","=",false)
                .and("transtatus","=",DraftTranStatusEnum.FAILING.getValue());
        e.getCustQFilters().add(qFilter);
        LOGGER.info(e.getCustQFilters().toString());
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // Draft primary keys from the entries of all targets, gathered so that every draft loads
        // in one batch.
        Object[] idArr = Arrays.stream(billDataEntitys)
                .map(o -> o.getDataEntity().getDynamicObjectCollection("entrys"))
                .flatMap(Collection::stream)
                .map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
        // These loaded draft objects are the ones changed in the loop and saved at the end; the
        // entry references themselves are not replaced.
        Map<Object, DynamicObject> draftIdToDraftMap = Arrays.stream(TmcDataServiceHelper.load(idArr
                , EntityMetadataCache.getDataEntityType("cdm_draftbillf7")))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = (DynamicObject) billDataEntity.getDataEntity();
            // 获取源单
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // The primary key comes from the first source row through the mapped "id" field
            // property, and that bill is loaded as the target's source bill.
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, getSrcMainType());
            DynamicObjectCollection sourceEntryList = sourceBill.getDynamicObjectCollection("entrys");
            // isneedsplit per draft id from the source entries; if a draft appears twice, the
            // later entry's value wins.
            Map<Long, Boolean> isneedsplitMap = new HashMap<>();
            for (DynamicObject entry : sourceEntryList) {
                isneedsplitMap.put(entry.getDynamicObject("draftbill").getLong("id"), entry.getBoolean("isneedsplit"));
            }
            // 目标单设置源单的收付类型
            String source = targetBill.getString("source");
            long sourceBillId = targetBill.getLong("sourcebillid");
            targetBill.set("rptype", sourceBill.getString("rptype"));
            DynamicObjectCollection entryList = targetBill.getDynamicObjectCollection("entrys");
            String tradeTypeStr = sourceBill.getString("tradetype");
            boolean isFromDiscount = "discount".equals(tradeTypeStr);
            for (DynamicObject entry : entryList) {
                // Transaction status is cleared so the new bill does not carry over the failed
                // status.
                entry.set("transtatus", null);
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                // Only the local variable switches to the loaded draft, so the lock changes below
                // land on the object saved at the end.
                draftBill = draftIdToDraftMap.get(draftBill.getPkValue());
                // A draft that has no source entry gets null.
                entry.set("isneedsplit", isneedsplitMap.get(draftBill.getLong("id")));
                // 来源为CAS且存在源单时，不清空票据上的锁定数据
                if (!(SourceEnum.CAS.getValue().equals(source) && sourceBillId > 0)) {
                    // Clears the lock source id and type and sets isendorsepay to "0" on the
                    // draft.
                    draftBill.set("locksourcebillid", null);
                    draftBill.set("locksourcebilltype", null);
                    draftBill.set("isendorsepay", "0");
                }
            }
            if (isFromDiscount) {
                boolean iseditdiscountentry = targetBill.getBoolean("iseditdiscountentry");
                targetBill.set("iseditdiscountentry", iseditdiscountentry);
                // Discount rows are copied field by field from the source only when this flag is
                // true; otherwise the target's discount entry is left as mapped.
                if (iseditdiscountentry) {
                    DynamicObjectCollection discountentry = targetBill.getDynamicObjectCollection("discountentry");
                    DynamicObjectCollection sourceBillDiscountentrys = sourceBill.getDynamicObjectCollection("discountentry");
                    for (DynamicObject sourceBillDiscountentry : sourceBillDiscountentrys) {
                        DynamicObject discountEntry = discountentry.addNew();
                        discountEntry.set("dis_selectbillid", sourceBillDiscountentry.getDynamicObject("dis_selectbillid"));
                        discountEntry.set("dis_subamount", sourceBillDiscountentry.getBigDecimal("dis_subamount"));
                        discountEntry.set("dis_days", sourceBillDiscountentry.getInt("dis_days"));
                        discountEntry.set("dis_roughlyinterest", sourceBillDiscountentry.getBigDecimal("dis_roughlyinterest"));
                        discountEntry.set("dis_interest", sourceBillDiscountentry.getBigDecimal("dis_interest"));
                        discountEntry.set("dis_owninterest_bank", sourceBillDiscountentry.getBigDecimal("dis_owninterest_bank"));
                        discountEntry.set("dis_payinterestamount", sourceBillDiscountentry.getBigDecimal("dis_payinterestamount"));
                        discountEntry.set("dis_payinterest_bank", sourceBillDiscountentry.getBigDecimal("dis_payinterest_bank"));
                        discountEntry.set("dis_discamt", sourceBillDiscountentry.getBigDecimal("dis_discamt"));
                        discountEntry.set("invctype", sourceBillDiscountentry.getString("invctype"));
                        discountEntry.set("invcno", sourceBillDiscountentry.getString("invcno"));
                        discountEntry.set("invccode", sourceBillDiscountentry.getString("invccode"));
                        discountEntry.set("invcchkno", sourceBillDiscountentry.getString("invcchkno"));
                        discountEntry.set("invcdate", sourceBillDiscountentry.getDate("invcdate"));
                        discountEntry.set("invcamt", sourceBillDiscountentry.getBigDecimal("invcamt"));
                    }
                }
            }
            // 计算票据处理单合计金额
            TradeBillAmountHelper.calcTradeBillAmount(targetBill);

        }
        // Saved once after all targets are processed, including drafts whose lock fields were left
        // unchanged.
        TmcDataServiceHelper.save(draftIdToDraftMap.values().toArray(new DynamicObject[0]));
    }

}
