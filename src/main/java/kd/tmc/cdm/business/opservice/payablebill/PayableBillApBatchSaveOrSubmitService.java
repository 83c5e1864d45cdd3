/*
 * Fills the drawer bank name and number on each entry row of payable bill applications during save
 * or submit. preDealDatas runs first: it completes bank numbers for imported data and loads, for
 * all bills in one pass, account maintenance records grouped by bank account number and financial
 * org records keyed by bank id. setDrawerBankNameAndNo then reads only those two maps, so it must
 * run after preDealDatas within the same process call. Account maintenance data takes precedence,
 * and the drawer account's own bank is the fallback.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *@description: 应付票据开票申请(保存提交操作)
 */

public class PayableBillApBatchSaveOrSubmitService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayableBillApBatchSaveOrSubmitService.class);

    /**
     * Filled by preDealDatas; stays empty when no account matched, in which case every row takes
     * the bank fallback.
     */
    private Map<String , List<DynamicObject>> bankaccountnumberMap = new HashMap<>(16);

    /**
     * Financial org records by id, read only in the fallback path to choose the drawer bank
     * number.
     */
    private Map<Long , DynamicObject> bankIdMap = new HashMap<>(16);

    @Override
    public List<String> getSelector() {

        // Builds its own list instead of extending the parent's; the entry_gcontract fields are
        // selected so the guarantee contract rows are loaded with the bill.
        List<String> selector = new ArrayList<>(16);
        selector.add("draweraccount");
        selector.add("drawerbankname");
        selector.add("drawerbankno");
        selector.add("drawerbankno");
        selector.add("drawerbankno");
        selector.add("entryentity");
        selector.add("entryentity.receiverbank");
        selector.add("entryentity.receiverbankno");
        selector.add("amounttotal");
        //add the entry_gcontract field
        selector.add("entry_gcontract");
        selector.add("entry_gcontract.gcontract");
        selector.add("entry_gcontract.gcreditguarantee");
        selector.add("entry_gcontract.gamount");
        selector.add("entry_gcontract.gratio");
        selector.add("entry_gcontract.gcontractamount");
        selector.add("entry_gcontract.gcontractcurrency");
        selector.add("entry_gcontract.gexchrate");
        selector.add("entry_gcontract.gcomment");
        selector.add("entry_gcontract.gsrcbillid");
        selector.add("entry_gcontract.gsrcbilltype");

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("process is start that:" + dataEntities.length);
        // All lookups happen once for the whole batch here, so the per-bill loop below makes no
        // queries.
        preDealDatas(dataEntities);
        for (DynamicObject data : dataEntities) {
            setDrawerBankNameAndNo(data);
        }

        logger.info("process is end:");
    }


    private void preDealDatas(DynamicObject[] dataEntities) {

        Set<String> bankaccountnumberSet = new HashSet<>(16);
        Set<Long> bankIdSet = new HashSet<>(16);
        Map<String, String> operationVariable = getOperationVariable();
        for (DynamicObject data : dataEntities) {
            // Called per bill with the operation's variables before its rows are scanned for
            // drawer accounts.
            DraftHelper.fillBankNoForImport(operationVariable, data);
            DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryentity) {
                DynamicObject drawerAccount = entity.getDynamicObject("draweraccount");
                if (!EmptyUtil.isEmpty(drawerAccount)) {
                    // Only rows with a drawer account contribute; an account without a bank adds
                    // its account number but no bank id.
                    bankaccountnumberSet.add(drawerAccount.getString("bankaccountnumber"));
                    if (EmptyUtil.isNoEmpty(drawerAccount.getDynamicObject("bank"))) {
                        bankIdSet.add(drawerAccount.getDynamicObject("bank").getLong("id"));
                    }
                }
            }
        }

        if (EmptyUtil.isNoEmpty(bankaccountnumberSet)) {
            DynamicObjectCollection accountmains = QueryServiceHelper.query("am_accountmaintenance",
                    "id,billbank,billbank.name,billbankname,account.bankaccountnumber",
                    new QFilter[]{new QFilter("account.bankaccountnumber", "in", bankaccountnumberSet)});

            if (EmptyUtil.isNoEmpty(accountmains)) {
                // Grouped because several maintenance records can share one account number;
                // setDrawerBankNameAndNo uses the first record of each group.
                bankaccountnumberMap = accountmains.stream().collect(Collectors.groupingBy(e -> e.getString("account.bankaccountnumber")));
            }
        }

        if (EmptyUtil.isNoEmpty(bankIdSet)) {
            DynamicObjectCollection bankDyColl = QueryServiceHelper.query("bd_finorginfo",
                    "id,bebank,union_number,bebank.union_number,bebank.number",
                    new QFilter[]{new QFilter("id", "in", bankIdSet)});

            if (EmptyUtil.isNoEmpty(bankDyColl)) {
                // Keyed by org id, the same id the drawer account's bank carries, so the fallback
                // can look it up directly.
                bankIdMap = bankDyColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            }
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    private void setDrawerBankNameAndNo(DynamicObject data) {
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entryentity) {
            DynamicObject drawerAccount = entity.getDynamicObject("draweraccount");
            if (!EmptyUtil.isEmpty(drawerAccount)) {
                String bankAccountNumber = drawerAccount.getString("bankaccountnumber");
                // Starts as an empty list so a blank account number falls through to the bank
                // fallback; a number absent from the map yields null, which also falls through.
                List<DynamicObject> accountmaintenances = new ArrayList<>(16);

                if (EmptyUtil.isNoEmpty(bankAccountNumber)) {
                    accountmaintenances = bankaccountnumberMap.get(bankAccountNumber);
                }

                if (!EmptyUtil.isEmpty(accountmaintenances)) {
                    DynamicObject accountmaintenance = accountmaintenances.get(0);
                    // drawerbankname is set only when billbank is non-empty, while drawerbankno is
                    // always overwritten from billbankname.
                    long billBank = accountmaintenance.getLong("billbank");
                    if (!EmptyUtil.isEmpty(billBank)) {
                        entity.set("drawerbankname",accountmaintenance.getString("billbank.name"));
                    }

                    entity.set("drawerbankno",accountmaintenance.getString("billbankname"));

                    logger.info("PayableBillApBatchSaveOrSubmitService accountmaintenances not empty,billbank is ："+
                            accountmaintenance.getLong("billbank")+",billbankname is :"+
                            accountmaintenance.getString("billbankname"));
                }else {
                    // Skipping here affects only this row, which keeps its current values; later
                    // rows are still processed.
                    if (EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))) {
                        continue;
                    }
                    //no account maintenance found: take the values from the drawer account's bank
                    DynamicObject bank = drawerAccount.getDynamicObject("bank");
                    DynamicObject finOrgInfoDO = bankIdMap.get(bank.getLong("id"));

                    entity.set("drawerbankname",bank.getString("name"));
                    // With bebank equal to 0 the org's own union_number is used; otherwise the
                    // linked bank's union_number is used, falling back to the linked bank's number
                    // when that is blank.
                    if (finOrgInfoDO.getLong("bebank") == 0) {
                        entity.set("drawerbankno", finOrgInfoDO.getString("union_number"));
                    } else {
                        String union_number = finOrgInfoDO.getString("bebank.union_number");
                        if (StringUtils.isEmpty(union_number)) {
                            entity.set("drawerbankno", finOrgInfoDO.getString("bebank.number"));
                        } else {
                            entity.set("drawerbankno", union_number);
                        }
                    }
                }
            }
        }
    }

}
