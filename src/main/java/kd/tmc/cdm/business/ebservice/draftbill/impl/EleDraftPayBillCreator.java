/*
 * Creates pay-side electronic draft records for pre-issued notes the bank reports that have no
 * local record yet, through the receive side's creation; the records get an id but are not saved.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

/**
 * 付款方（预出票）电票生成：银行查询返回而本地没有的预出票票据生成付款方电票（未保存，主键已分配）。
 */
public class EleDraftPayBillCreator {

    private static final EleDraftPayBillCreator INSTANCE = new EleDraftPayBillCreator();

    private EleDraftPayBillCreator() {
    }

    public static EleDraftPayBillCreator getInstance() {
        return INSTANCE;
    }

    public List<DynamicObject> createDraftBill(List<DraftBillInfo> infos, String acct, String status, String bizSubType) {
        return EleDraftBillCreator.create("cdm_electronic_pay_deal", ReceivePayTypeEnum.PAYBILL.getValue(), true, infos, acct, status, bizSubType);
    }
}
