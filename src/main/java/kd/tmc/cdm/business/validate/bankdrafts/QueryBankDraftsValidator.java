/*
 * Flags each bank drafts bill for which a stored bill with the same bank account and the same data
 * date already has an entry with inventory status "B". Unlike the save validator, it runs one
 * query per bill with equality filters. It reuses the save validator's message key, so both show
 * the same text.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 * 商业汇票查询时的校验
 */
public class QueryBankDraftsValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(QueryBankDraftsValidator.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("bankaccount");
        selector.add("org");
        selector.add("biztype");
        selector.add("datadate");
        selector.add("importway");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for(ExtendedDataEntity extendedDataEntity : dataEntity){
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObject bankAccount = data.getDynamicObject("bankaccount");
            // The account reference is used directly, so each bill needs a bank account.
            long bankAccId = bankAccount.getLong("id");
            Date dataDate = data.getDate("datadate");

            //再查出有已经盘点的相同数据的id

            DynamicObjectCollection bankDraftsDb = QueryServiceHelper.query(
                    "cdm_bankdrafts",
                    "id,bankaccount,datadate,bankdraftentry.e_inventorystatus",
                    new QFilter[]{
                            new QFilter("bankaccount", "=", bankAccId),
                            new QFilter("datadate", "=", dataDate),
                            new QFilter("bankdraftentry.e_inventorystatus", "=", "B")
                    });

            // The name and the formatted date are computed only when an error is raised.
            if(EmptyUtil.isNoEmpty(bankDraftsDb)){
                String bankAccName = bankAccount.getString("name");
                String dateStr = DateUtils.formatString(dataDate,"yyyy-MM-dd");
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("不能重复维护已盘点的数据：银行账户“%1$s”，数据日期“%2$s”。", "BankDraftsSaveValidator_1", "tmc-cdm-business", new Object[0]),bankAccName, dateStr));
            }


        }

    }

}
