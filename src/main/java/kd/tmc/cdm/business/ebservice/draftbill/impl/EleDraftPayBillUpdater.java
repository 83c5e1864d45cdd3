/*
 * Updates a pay-side electronic draft record from a note the bank reports for the queried account.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

/**
 * 付款方（预出票）电票更新：按银行查询结果更新电票。
 */
public class EleDraftPayBillUpdater {

    private static final EleDraftPayBillUpdater INSTANCE = new EleDraftPayBillUpdater();

    private EleDraftPayBillUpdater() {
    }

    public static EleDraftPayBillUpdater getInstance() {
        return INSTANCE;
    }

    public void queryUpdate(DynamicObject bill, DraftBillInfo info, String acct, String bizSubType) {
        EleDraftBillUpdater.fill(bill, info, true);
        bill.set("conectno", acct);
        bill.set("modifytime", new Date());
    }
}
