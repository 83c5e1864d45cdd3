/*
 * Creates receive-side electronic draft records (sign deals) for notes the bank reports that have
 * no local record yet. Each record is filled from the note, the queried account and its company;
 * it gets an id but is not saved. The pay side shares the creation.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

/**
 * 收票方电票生成：银行查询返回而本地没有的票据生成待签收或在手电票（未保存，主键已分配）。
 */
public class EleDraftBillCreator {

    /**
     * One shared instance; the private constructor below keeps it the only one.
     */
    private static final EleDraftBillCreator INSTANCE = new EleDraftBillCreator();

    private EleDraftBillCreator() {
    }

    public static EleDraftBillCreator getInstance() {
        return INSTANCE;
    }

    /**
     * Receive side: records go to the sign-deal entity with the receive type, and pay=false makes
     * a note with no range get subrange "0".
     */
    public List<DynamicObject> createDraftBill(List<DraftBillInfo> infos, String acct, String status, String bizSubType) {
        return create("cdm_electronic_sign_deal", ReceivePayTypeEnum.RECEIVEBILL.getValue(), false, infos, acct, status, bizSubType);
    }

    /**
     * Shared with the pay-side creator. Builds one record per note, in the order of infos; an
     * empty list gives an empty list but still runs the account query.
     */
    static List<DynamicObject> create(String entity, String rpType, boolean pay, List<DraftBillInfo> infos,
                                      String acct, String status, String bizSubType) {
        // The account is looked up by its number and only the first match is used; with none, the
        // account, company and applicant name are left unset.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id,number,acctname,company",
                new QFilter[]{new QFilter("number", "=", acct)});
        DynamicObject account = accounts.length > 0 ? accounts[0] : null;
        List<DynamicObject> bills = new ArrayList<>(infos.size());
        for (DraftBillInfo info : infos) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            // The key is drawn from the electronic bill table's sequence, so each record has its
            // id before it is saved.
            bill.set("id", DB.genLongId("t_cdm_electronicbill"));
            // Note fields first; the lines below add the query context: acct as connection and
            // applicant account, bizSubType as query draft type, status as trade type.
            EleDraftBillUpdater.fill(bill, info, pay);
            bill.set("rptype", rpType);
            bill.set("conectno", acct);
            bill.set("querydrafttype", bizSubType);
            bill.set("trantype", status);
            bill.set("applicantacctext", acct);
            if (account != null) {
                bill.set("draftaccount", account);
                bill.set("company", account.getDynamicObject("company"));
                bill.set("applicanttext", account.getString("acctname"));
            }
            // Currency is loaded once per note that has one; an unknown number stores null.
            if (info.getCurrency() != null) {
                DynamicObject[] currency = BusinessDataServiceHelper.load("bd_currency", "id,number",
                        new QFilter[]{new QFilter("number", "=", info.getCurrency())});
                bill.set("currency", currency.length > 0 ? currency[0] : null);
            }
            // Every created record starts from the same fixed flags and status, with the current
            // user and time as creator.
            bill.set("sourceid", 0L);
            bill.set("backflag", "0");
            bill.set("billstatus", "C");
            bill.set("creator", RequestContext.get().getCurrUserId());
            bill.set("createtime", new Date());
            bills.add(bill);
        }
        return bills;
    }
}
