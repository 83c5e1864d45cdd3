/*
 * Rejects deleting a bank drafts bill when any of its bankdraftentry rows has inventory status
 * "B", and the message asks the user to cancel the inventory first. The check works only on the
 * loaded bill and its entries, with no database query. The account name and the data date
 * formatted as yyyy-MM-dd fill the message.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import java.util.ArrayList;
import java.util.Date;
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
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 商业汇票参照删除时，校验场景
 */
public class BankDraftsDeleteValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(BankDraftsDeleteValidator.class);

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

        for(ExtendedDataEntity extendedDataEntity : dataEntity){
            DynamicObject data = extendedDataEntity.getDataEntity();
            // The name is read straight from the account reference, so each bill is expected to
            // have a bank account.
            DynamicObject bankAccount = data.getDynamicObject("bankaccount");
            String bankName = bankAccount.getString("name");
            Date dataDate = data.getDate("datadate");
            String dateStr = DateUtils.formatString(dataDate,"yyyy-MM-dd");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("bankdraftentry");


            // The comparison ignores case, so "b" counts as well; for example, entries with
            // statuses A, B and b give a set of two, and the bill is rejected.
            Set<DynamicObject> chekedDataSet = entrys.stream().filter(e -> "B".equalsIgnoreCase(e.getString("e_inventorystatus")))
                    .collect(Collectors.toSet());

            // Adds one error per bill, however many entries match.
            if(EmptyUtil.isNoEmpty(chekedDataSet) &&  chekedDataSet.size() > 0){
                //"删除失败，票据盘点结果已存在银行账号“A”的数据日期为“B”的记录，请在商业汇票盘点功能内取消盘点后再试。"
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("删除失败，票据盘点结果已存在银行账号“%1$s”的数据日期为“%2$s”的记录，请在商业汇票盘点功能内取消盘点后再试。", "BankDraftsDeleteValidator_1", "tmc-cdm-business", new Object[0]),bankName,dateStr));

            }

        }

    }
}
