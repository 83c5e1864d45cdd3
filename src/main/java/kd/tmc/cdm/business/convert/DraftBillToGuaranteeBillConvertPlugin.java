/*
 * Post-processes the target bills produced from draft bills after field mapping. Each entry gets a
 * guarantor text looked up from its source guarantee. The header gets the summed bill amount and
 * the number of distinct draft bills. Guarantee details come from one query per target bill, not
 * one per entry.
 */
package kd.tmc.cdm.business.convert;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.PersonnelTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DraftBillToGuaranteeBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Only delegates to the base class and adds no query fields.
        super.afterBuildQueryParemeter(e);
    }



    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs args) {
        super.afterFieldMapping(args);
        String targetEntityNumber = getTgtMainType().getName();
        // Only data entities of the main target entity are processed.
        ExtendedDataEntity[] billDataEntities = args.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        for (ExtendedDataEntity dataEntity : billDataEntities) {
            DynamicObject targetBill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("billentries");
            if (EmptyUtil.isNoEmpty(entries)) {
                // Collects the distinct guarantee ids of all entries so a single query can fetch
                // them; repeated ids collapse in the set.
                Set<Long> guaranteeId = entries.stream().map(e -> e.getLong("guaranteeid")).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("id", "in", guaranteeId);
                DynamicObjectCollection query = QueryServiceHelper.query("cdm_guarantdiscountf7", "id,guaranteetype,guarantortext,guarantor.name", qFilter.toArray());
                // Keyed by guarantee id so each entry can find its guarantee row directly.
                Map<Long, DynamicObject> guaranteeIdAndDyMap = query.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

                for (DynamicObject entry : entries) {
                    long guaranteeid = entry.getLong("guaranteeid");
                    DynamicObject guaranteeBill = guaranteeIdAndDyMap.get(guaranteeid);
                    String guaranteeType = guaranteeBill.getString("guaranteetype");
                    String guarantorText;
                    // Uses the same rule as un-guarantee selection: free text when the type is
                    // OTHER, otherwise the guarantor name read through the joined guarantor.name
                    // column.
                    if (StringUtils.equals(guaranteeType, PersonnelTypeEnum.OTHER.getValue())) {
                        guarantorText = guaranteeBill.getString("guarantortext");
                    }else {
                        guarantorText = guaranteeBill.getString("guarantor.name");
                    }
                    entry.set("entryguarantortext", guarantorText);
                }

            }
            //汇总
            //总金额
            BigDecimal totalAmount = entries.stream().map(o -> o.getBigDecimal("billamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            targetBill.set("amount", totalAmount);
            //票据数量(按票据维度：去重)
            Set<Object> draftBillIds = entries.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("draftbill")))
                    .map(o -> o.getDynamicObject("draftbill").getPkValue()).collect(Collectors.toSet());
            targetBill.set("count", draftBillIds.size());
        }
    }
}
