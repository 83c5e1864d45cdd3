/*
 * Stops saving a bank drafts bill when a stored bill for the same bank account and data day
 * already has an entry with inventory status "B". Keys made of account id plus the yyyy-MM-dd date
 * are built for the batch. A first query pulls stored bills by account and date, a second narrows
 * them to bills holding such an entry, and incoming bills whose key is among the survivors get an
 * error. Each step runs only if the previous one found something, so an empty batch runs no query.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 商业汇票参照保存时，校验场景
 */
public class BankDraftsSaveValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(BankDraftsSaveValidator.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("bankaccount");
        selector.add("org");
        selector.add("biztype");
        selector.add("datadate");
        selector.add("bankdraftentry");
        selector.add("e_checkstatus");
        selector.add("e_inventorystatus");
        selector.add("e_subbillendflag");
        selector.add("e_subbillstartflag");
        selector.add("e_subbillrange");
        selector.add("e_issplit");
        selector.add("e_draftamount");
        selector.add("e_datasource");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The three sets are filled together in the first loop. The key set decides the final
        // matches, while the two loose sets only feed the IN filters.
        Set<Date> dataDateList = new HashSet<>(16);
        Set<Long> bankAccIdList = new HashSet<>(16);
        //银行账号id + 数据日期
        Set<String> bankAccidAndDateKeySet = new HashSet<>(16);
        for(ExtendedDataEntity extendedDataEntity : dataEntity){
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObject bankAccount = data.getDynamicObject("bankaccount");
            long bankAccId = bankAccount.getLong("id");
            Date dataDate = data.getDate("datadate");

            String dateStr = DateUtils.formatString(dataDate,"yyyy-MM-dd");
            String keyStr = bankAccId + "_" + dateStr;
            // A bill that repeats a key already in the batch adds nothing, so duplicates within
            // one save are not checked against each other, only against stored data.
            if(!bankAccidAndDateKeySet.contains(keyStr)){
                bankAccidAndDateKeySet.add(keyStr);
                dataDateList.add(dataDate);
                bankAccIdList.add(bankAccId);
            }

        }

        if(EmptyUtil.isNoEmpty(dataDateList) &&  EmptyUtil.isNoEmpty(bankAccIdList)){
            // Separate IN filters on account and date match any combination, so this can return
            // rows that pair one bill's account with another bill's date; for example, batch keys
            // (A, day1) and (B, day2) also fetch a stored (A, day2).
            DynamicObjectCollection bankDraftsFromDb = QueryServiceHelper.query(
                    "cdm_bankdrafts",
                    "id,bankaccount,datadate",
                    new QFilter[]{
                            new QFilter("bankaccount", "in", bankAccIdList),
                            new QFilter("datadate", "in", dataDateList)
                    });

            if(EmptyUtil.isNoEmpty(bankDraftsFromDb)){
                //找到所有相同银行账号+数据日期的记录id
                Set<Long> hasMatchRepeatDataSet = bankDraftsFromDb.stream().filter(e-> bankAccidAndDateKeySet.contains(
                            e.getLong("bankaccount") +"_"+DateUtils.formatString(e.getDate("datadate"),"yyyy-MM-dd"))
                    ).map(e -> e.getLong("id"))
                        .collect(Collectors.toSet());
                //再查出有已经盘点的相同数据的id
                if(EmptyUtil.isNoEmpty(hasMatchRepeatDataSet)){

                    // The entry-status filter keeps only stored bills with at least one entry at
                    // "B"; the set built below collapses any repeated bills.
                    DynamicObjectCollection bankDraftsDb = QueryServiceHelper.query(
                            "cdm_bankdrafts",
                            "id,bankaccount,datadate,bankdraftentry.e_inventorystatus",
                            new QFilter[]{
                                    new QFilter("id", "in", hasMatchRepeatDataSet),
                                    new QFilter("bankdraftentry.e_inventorystatus", "=", "B")
                            });

                    if(EmptyUtil.isNoEmpty(bankDraftsDb)){
                        // The stored bill is not excluded by id, so a bill that is already saved
                        // with such an entry also matches its own key.
                        Set<String> repeatDatas = bankDraftsDb.stream()
                                .map(e -> e.getLong("bankaccount") +"_"+DateUtils.formatString(e.getDate("datadate"),"yyyy-MM-dd"))
                                .collect(Collectors.toSet());

                        // A second pass is needed because the first loop kept only keys, not the
                        // entities behind them; every bill with a matching key gets the error,
                        // including batch duplicates.
                        for(ExtendedDataEntity extendedDataEntity : dataEntity){
                            DynamicObject data = extendedDataEntity.getDataEntity();
                            DynamicObject bankAccount = data.getDynamicObject("bankaccount");
                            long bankAccId = bankAccount.getLong("id");
                            String bankAccName = bankAccount.getString("name");
                            Date dataDate = data.getDate("datadate");

                            String dateStr = DateUtils.formatString(dataDate,"yyyy-MM-dd");
                            String keyStr = bankAccId + "_" + dateStr;
                            if(repeatDatas.contains(keyStr)){
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("不能重复维护已盘点的数据：银行账户“%1$s”，数据日期“%2$s”。", "BankDraftsSaveValidator_1", "tmc-cdm-business", new Object[0]),bankAccName, dateStr));
                            }
                        }
                    }
                }
            }
        }

    }
}
