/*
 * Checks bill pools before they are saved, one data entity at a time: the member entry must name
 * at least one company, the pool name must not belong to another pool, and no company may already
 * sit in another enabled pool of the same type (and, for bank pools, the same bank). validate runs
 * the checks in that order. getQFilters builds the query for the competing pools, and checkByType
 * loads them. getCompanySet, intersect and buildErrorMessage then turn any overlap of companies
 * into error messages.
 */
package kd.tmc.cdm.business.validate.billpool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillPoolTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>票据池保存校验器</p>
 * <ol>
 *    <li>票据池成员必须要有一个</li>
 *    <li>票据池名称唯一性</li>
 *    <li>票据池类型维度，业务主体不能重复</li>
 * </ol>
 */
public class BillPoolSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Fields listed here are loaded for the entities that validate receives.
        List<String> selector = new ArrayList<>();
        selector.add("entryentity");
        selector.add("entryentity.e_company");
        selector.add("number");
        selector.add("company");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity: extendedDataEntities){
            DynamicObject billPool = extendedDataEntity.getDataEntity();
            //票据池成员不能为空
            DynamicObjectCollection entryEntity = billPool.getDynamicObjectCollection("entryentity");
            // Throwing here stops validation of every remaining entity in the array, unlike
            // addErrorMessage, which records the error and lets the loop go on.
            if (CollectionUtils.isEmpty(entryEntity)){
                throw new KDBizException(ResManager.loadKDString("池成员列表至少有一个池成员。", "BillPoolSaveValidator_0", "tmc-cdm-business",  new Object[0]));
            }
            // A member row whose e_company is empty does not count, so an entry of only blank rows
            // fails just as an empty entry does.
            List<DynamicObject> entrys = entryEntity.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_company"))).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(entrys)) {
                throw new KDBizException(ResManager.loadKDString("池成员列表至少有一个池成员。",
                        "BillPoolSaveValidator_0", "tmc-cdm-business", new Object[0]));
            }

            //票据池名称唯一性校验
            DynamicObject billPoolByName = BusinessDataServiceHelper.loadSingleFromCache("cdm_billpool",
                    new QFilter("name", "=", billPool.getLocaleString("name").getLocaleValue()).toArray());
            // Matching on primary key keeps a pool that is re-saved under its own name from
            // conflicting with itself.
            if (Objects.nonNull(billPoolByName) && !Objects.equals(billPool.getPkValue(), billPoolByName.getPkValue())){
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("已经存在名称为“%s”的票据池。", "BillPoolSaveValidator_1", "tmc-cdm-business", new Object[0]), billPool.get("name")));
            }

            //维度检验
            checkByType(extendedDataEntity, getQFilters(billPool));
        }
    }

    /**
     * Competing pools are those that are enabled, of the same type, and not this pool. For
     * example, a bank-type pool is compared only with enabled bank pools tied to the same bank.
     */
    private QFilter[] getQFilters(DynamicObject billPool) {
        QFilter enableFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        QFilter typeFilter = new QFilter("type", "=", billPool.get("type"));
        QFilter idFilter = new QFilter("id", "!=", billPool.getPkValue());
        QFilter qFilters = enableFilter.and(typeFilter).and(idFilter);

        if (Objects.equals(billPool.get("type"), BillPoolTypeEnum.BANK.getValue())) {
            qFilters.and(new QFilter("bank", "=", billPool.getDynamicObject("bank").getPkValue()));
        }
        return qFilters.toArray();
    }

    /**
     * Each stored pool that shares a company with the pool being saved adds its own error. Two
     * overlapping pools therefore give two messages for one entity.
     */
    private void checkByType(ExtendedDataEntity extendedDataEntity, QFilter[] qFilters) {
        // 查询条件内的所有票据池
        DynamicObject[] billPools = BusinessDataServiceHelper.load("cdm_billpool",
                String.join(",", "name", "company", "entryentity.e_company"), qFilters);
        DynamicObject billPool = extendedDataEntity.getDataEntity();
        // Computed once outside the loop, since the pool being saved does not change while the
        // stored pools are compared.
        Set<DynamicObject> currSaveBillCompanySet = getCompanySet(billPool);
        for (DynamicObject innerBillPool : billPools) {
            // 目前存储的票据池中的所有票据池成员
            Set<DynamicObject> billCompanySet = getCompanySet(innerBillPool);
            // 交集不为空，说明有重复的业务主体
            Set<DynamicObject> intersectCompanySet = intersect(currSaveBillCompanySet, billCompanySet);
            if (!CollectionUtils.isEmpty(intersectCompanySet)) {
                addErrorMessage(extendedDataEntity, buildErrorMessage(innerBillPool, intersectCompanySet));
            }
        }
    }

    /**
     * One sentence is appended per shared company, with no separator, all naming the same stored
     * pool.
     */
    private String buildErrorMessage(DynamicObject innerBillPool, Set<DynamicObject> intersectCompanySet) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject company : intersectCompanySet) {
            sb.append(String.format(ResManager.loadKDString("票据池“%1$s”已经存在“%2$s”，不能重复维护。",
                    "BillPoolSaveValidator_2", "tmc-cdm-business", new Object[0]),
                    innerBillPool.get("name"), company.get("name")));
        }
        return sb.toString();
    }

    /**
     * Companies are matched by primary key rather than object equality, so the same company loaded
     * through two different queries still matches. For example, current {A, B} and stored {B, C}
     * give {B}. The stored pool's object is kept, so its name is the one shown in the message.
     */
    private Set<DynamicObject> intersect(Set<DynamicObject> currSaveBillCompanySet,
                                         Set<DynamicObject> billCompanySet) {
        Set<DynamicObject> set = new HashSet<>();
        for (DynamicObject currSaveCompany : currSaveBillCompanySet) {
            for (DynamicObject billCompany : billCompanySet) {
                if (Objects.equals(currSaveCompany.getPkValue(), billCompany.getPkValue())) {
                    set.add(billCompany);
                }
            }
        }
        return set;
    }

    /**
     * Member companies that are null are dropped.
     */
    private Set<DynamicObject> getCompanySet(DynamicObject innerBillPool) {
        DynamicObjectCollection entry = innerBillPool.getDynamicObjectCollection("entryentity");
        Set<DynamicObject> companySet = entry.stream()
                .map(e -> e.getDynamicObject("e_company"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The pool's own header company is counted as a member, so it also clashes with members or
        // header companies of other pools.
        companySet.add(innerBillPool.getDynamicObject("company"));
        return companySet;
    }
}
