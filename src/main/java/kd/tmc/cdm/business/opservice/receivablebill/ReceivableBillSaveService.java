/*
 * Handles saving receivable draft bills in three stages. process fills defaults on each bill
 * before saving. beforeCommit resets pool, lock and endorse fields on the origin draft bills when
 * the save is started from the draft schedule. afterProcess links saved bills back to the
 * cas_recbill receipts they were created from. The operation variables from getOperationVariable
 * steer both the bank-number filling in process and the draft-schedule branch in beforeCommit.
 * afterProcess loads all referenced receipts once and groups them by id, then genReceivingrec
 * either patches paid receipts in memory for one batch save or runs the receivingrec operation on
 * the rest.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReceivableBillSaveService extends AbstractTmcBizOppService {
    /**
     * Used only in afterProcess, to log how many receipt bills go into the batch save.
     */
    private static Log logger = LogFactory.getLog(ReceivableBillSaveService.class);

    @Override
    public List<String> getSelector() {
        // The capacity of 17 is only a sizing hint; the list grows past it as the remaining keys
        // are added.
        List<String> sic = new ArrayList(17);
        sic.add("draftbillno");
        sic.add("draftbilltype");
        sic.add("draftbilltype.billmedium");
        sic.add("elccirculatestatus");
        sic.add("source");
        sic.add("id");
        sic.add("sourcebillid");
        sic.add("locksourcebilltype");
        sic.add("locksourcebillid");
        sic.add("amount");
        sic.add("supperbillamount");
        sic.add("draftbillstatus");
        sic.add("isfromequalspilt");
        sic.add("isequalbill");
        sic.add("euqaldifferetype");
        sic.add("supperbillid");
        sic.add("draftbilltranstatus");
        sic.add("subbillrange");
        sic.add("billidentitycode");
        sic.add("originalsubbillamount");
        sic.add("originalsubbillrang");
        sic.add("availableamount");
        sic.add("lockedamount");
        sic.add("usedamount");
        sic.add("issuedate");
        sic.add("draftbillexpiredate");
        sic.add("draftbilltype");
        sic.add("receiverbankno");
        sic.add("receiverbank");
        sic.add("accepterbankno");
        sic.add("accepterbank");
        sic.add("deliveropenbanknum");
        sic.add("deliveropenbank");
        sic.add("drawerbankno");
        sic.add("drawerbank");
        sic.add("drawerbank");
        sic.add("billno");
        // The related-cas entry key is listed together with each of its sub-fields, so the entry
        // rows arrive with those columns loaded.
        sic.add("releatedcasbillentrys");
        sic.add("releatedcasbillentrys.rel_billtype");
        sic.add("releatedcasbillentrys.rel_billno");
        sic.add("releatedcasbillentrys.rel_billid");
        sic.add("releatedcasbillentrys.rel_bizdate");
        sic.add("releatedcasbillentrys.rel_billamount");
        sic.add("releatedcasbillentrys.rel_createtime");
        sic.add("releatedcasbillentrys.rel_modifytime");
        sic.add("releatedcasbillentrys.rel_isrefuse");
        return sic;
    }

    /**
     * Changes are made only on the passed objects; this method performs no explicit save.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // A null or empty array skips all work.
        if (EmptyUtil.isNoEmpty(dataEntities)) {
            Map<String, String> operationVariable = this.getOperationVariable();
            DynamicObject[] bills = dataEntities;
            int billCount = dataEntities.length;

            for (int i = 0; i < billCount; ++i) {
                DynamicObject bill = bills[i];
                BigDecimal billAmount = bill.getBigDecimal("supperbillamount");
                BigDecimal amount = bill.getBigDecimal("amount");
                // Defaults supperbillamount to the bill's own amount when it is empty, e.g. amount
                // 5000 with no supperbillamount gives 5000; an existing value is never
                // overwritten.
                if (EmptyUtil.isEmpty(billAmount)) {
                    bill.set("supperbillamount", amount);
                }
                // Only bills flagged as both isfromequalspilt and isequalbill take their status
                // from the euqaldifferetype mapping; an empty mapping result leaves
                // draftbillstatus unchanged.
                if (bill.getBoolean("isfromequalspilt") && bill.getBoolean("isequalbill")) {
                    String euqaldifferetype = bill.getString("euqaldifferetype");
                    String tradeTypeStatus = DraftHelper.tradeTypeStatus(euqaldifferetype);
                    if (EmptyUtil.isNoEmpty(tradeTypeStatus)) {
                        bill.set("draftbillstatus", tradeTypeStatus);
                    }
                }
                DraftHelper.fillBankNoForImport(operationVariable, bill);
                // Tells setBillCodeinfo whether this bill was loaded from the database or is new.
                boolean isExsit = bill.getDataEntityState().getFromDatabase();
                //设置原票据号码校验
                DraftHelper.setBillCodeinfo(bill, isExsit);
                String elccirculatestatus = bill.getString("elccirculatestatus");
                // elccirculatestatus is filled only when empty and only for bill types whose
                // billmedium is "2"; reaching this branch requires draftbilltype to be set.
                if (EmptyUtil.isEmpty(elccirculatestatus)) {
                    DynamicObject draftbilltype = bill.getDynamicObject("draftbilltype");
                    String billmedium = draftbilltype.getString("billmedium");
                    if ("2".equals(billmedium)) {
                        bill.set("elccirculatestatus", "TF0301");
                    }
                }
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The parent's pre-commit step runs first, and the origin-bill reset below follows it.
        super.beforeCommit(dataEntities);
        Map<String, String> variables = this.getOperationVariable();
        //从 电票日程 进入收票保存，清除 背书转让 相关信息
        if ("Y".equals(variables.get("fromdraftschedule"))) {
            // Collects distinct positive sourcedraft ids; bills whose sourcedraft is 0 are
            // skipped.
            Set<Long> sourceDraftIds = Arrays.stream(dataEntities)
                    .filter(o -> o.getLong("sourcedraft") > 0)
                    .map(o -> o.getLong("sourcedraft"))
                    .collect(Collectors.toSet());
            QFilter sourceDraftFilter = new QFilter("id", "in", sourceDraftIds);
            // Loads only the pool, lock and endorse fields that the loop below resets.
            DynamicObject[] origDraftBills = TmcDataServiceHelper.load("cdm_receivablebill",
                    "billpool,intopooltime,poollockstatus,poollockorg,poollocktime," +
                            "isendorsepay,locksourcebillid,locksourcebilltype",
                    new QFilter[]{sourceDraftFilter});

            for (DynamicObject origDraftBill : origDraftBills) {
                origDraftBill.set("billpool", null);
                origDraftBill.set("intopooltime", null);
                origDraftBill.set("poollockstatus", null);
                origDraftBill.set("poollockorg", null);
                origDraftBill.set("poollocktime", null);
                // isendorsepay is set to "0" rather than null, unlike every other reset field.
                origDraftBill.set("isendorsepay", "0");
                origDraftBill.set("locksourcebillid", null);
                origDraftBill.set("locksourcebilltype", null);
            }
            // The origin bills are written here directly, separately from the bills of the current
            // operation.
            SaveServiceHelper.update(origDraftBills);
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Takes the sourcebillid of every bill with source "cas" and a non-empty sourcebillid; the
        // set merges duplicates, so each receipt is loaded once.
        Set<Long> casIds = Arrays.stream(dataEntities).filter((data) -> {
            return "cas".equals(data.getString("source")) && EmptyUtil.isNoEmpty(data.getString("sourcebillid"));
        }).map((data) -> {
            return data.getLong("sourcebillid");
        }).collect(Collectors.toSet());
        if (!casIds.isEmpty()) {
            DynamicObject[] recBills = TmcDataServiceHelper.load("cas_recbill", "id,billstatus,billno,bizdate,actrecamt,settletnumber,draftbill,cas_draftinfo,cas_draftinfo.transamount,cas_draftinfo.recbillcurrency,cas_draftinfo.draftbillinfo", new QFilter[]{new QFilter("id", "in", casIds)});
            // Grouping by id lets genReceivingrec find the receipts for a bill's sourcebillid
            // without another query.
            Map<Long, List<DynamicObject>> recBillMap = Arrays.stream(recBills).collect(Collectors.groupingBy((s) -> {
                return s.getLong("id");
            }));
            // Receipts edited in memory by genReceivingrec, saved together in one batch after the
            // loop.
            List<DynamicObject> casUpdateDyns = new ArrayList(16);
            DynamicObject[] bills = dataEntities;
            int billCount = dataEntities.length;

            for (int i = 0; i < billCount; ++i) {
                DynamicObject data = bills[i];
                String src = data.getString("source");
                Long sourceBillid = data.getLong("sourcebillid");
                // Repeats the cas-source test because this loop walks every bill, including
                // non-cas ones.
                if (!EmptyUtil.isEmpty(sourceBillid) && "cas".equals(src)) {
                    this.genReceivingrec(casUpdateDyns, sourceBillid, data, recBillMap);
                    // updateDratBillCasEntry is called with a one-element set per bill, and
                    // whatever it returns is saved at once rather than added to casUpdateDyns.
                    Set<DynamicObject> billSet = new HashSet(1);
                    billSet.add(data);
                    Set<DynamicObject> needUpdateDySet = DraftHelper.updateDratBillCasEntry(billSet, "cas_recbill", "add", sourceBillid);
                    if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
                        SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[0]));
                    }
                }
            }

            // The batch save is skipped when genReceivingrec queued nothing.
            if (!casUpdateDyns.isEmpty()) {
                logger.info("casUpdateDyns size:" + casUpdateDyns.size());
                SaveServiceHelper.save(casUpdateDyns.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * Opens a new transaction and closes it in finally. If the body failed, an error from close is
     * attached as suppressed, so the first error is the one rethrown. The receipts for one source
     * id are split by status: paid receipts are patched in memory and queued in casUpdateDyns, and
     * all others go to the receivingrec operation.
     */
    public void genReceivingrec(List<DynamicObject> casUpdateDyns, Long sourceBillId, DynamicObject cdmRecBill, Map<Long, List<DynamicObject>> recBillMap) {
        TXHandle tx = TX.requiresNew();
        Throwable primaryError = null;

        try {
            // draftbillno holds the bill's id as a string, while draftbillnoStr holds its draft
            // bill number.
            String draftbillno = cdmRecBill.getString("id");
            String draftbillnoStr = cdmRecBill.getString("draftbillno");
            BigDecimal amount = cdmRecBill.getBigDecimal("amount");
            DynamicObject currency = cdmRecBill.getDynamicObject("currency");
            List<DynamicObject> recBills = recBillMap.get(sourceBillId);
            // Returns early when no receipt was loaded for this source id; finally still closes
            // the transaction.
            if (EmptyUtil.isEmpty(recBills)) {
                return;
            }

            List<Long> ids = new ArrayList(16);
            Iterator<DynamicObject> recBillIterator = recBills.iterator();

            while (recBillIterator.hasNext()) {
                DynamicObject recBill = recBillIterator.next();
                // Every paid receipt gets the settlement number. Only receipts whose draftbill
                // collection is empty also get the draft link and are queued in casUpdateDyns, so
                // the batch save in afterProcess covers only those.
                if (BillStatusEnum.PAYED.getValue().equals(recBill.getString("billstatus"))) {
                    recBill.set("settletnumber", draftbillnoStr);
                    DynamicObjectCollection draftBills = recBill.getDynamicObjectCollection("draftbill");
                    if (draftBills.isEmpty()) {
                        DynamicObject payEntry = draftBills.addNew();
                        // The entry stores both the bill object and its primary key.
                        payEntry.set("fbasedataid", cdmRecBill);
                        payEntry.set("fbasedataid_id", cdmRecBill.getPkValue());
                        DynamicObjectCollection draftInfoEntries = recBill.getDynamicObjectCollection("cas_draftinfo");
                        // Collects the draft primary keys already present in cas_draftinfo, so the
                        // same bill is never added to that entry twice.
                        Set<Object> draftIdSet = (Set) draftInfoEntries.stream().map((draft) -> {
                            return draft.getDynamicObject("draftbillinfo").getPkValue();
                        }).collect(Collectors.toSet());
                        if (!draftIdSet.contains(cdmRecBill.getPkValue())) {
                            DynamicObject cas_draftinfo = draftInfoEntries.addNew();
                            // The new draft-info row carries this bill's amount and currency.
                            cas_draftinfo.set("transamount", amount);
                            cas_draftinfo.set("recbillcurrency", currency);
                            cas_draftinfo.set("draftbillinfo", cdmRecBill);
                        }
                        casUpdateDyns.add(recBill);
                    }
                } else {
                    // Receipts that are not paid are left unedited here; their ids are passed to
                    // the receivingrec operation below.
                    ids.add(recBill.getLong("id"));
                }
            }

            if (!ids.isEmpty()) {
                // The options mark the call as coming from a draft bill; draftids is a JSON array
                // holding the single id, e.g. id "123" becomes ["123"].
                OperateOption create = OperateOption.create();
                create.setVariableValue("isfromdraftbill", "y");
                create.setVariableValue("draftbillno", draftbillno);
                create.setVariableValue("draftids", JSON.toJSONString(Collections.singletonList(draftbillno)));
                // One receivingrec call covers all non-paid receipts for this source id.
                TmcOperateServiceHelper.execOperate("receivingrec", "cas_recbill", ids.toArray(), create);
            }
        } catch (Throwable error) {
            // Keeps the failure so finally knows to guard the close call before the error
            // propagates.
            primaryError = error;
            throw error;
        } finally {
            // On success the transaction is closed plainly, and any error from close propagates to
            // the caller.
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }
}
