/*
 * Builds electronic draft records from payments and draft trade bills and sends them to the bank;
 * implemented by ElcManagerImpl.
 */
package kd.tmc.cdm.business.ebservice.draftbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 电票管理：由付款单、票据交易单生成电票并发送银企请求。
 */
public interface IElcManager {

    List<NoteResult> payBillToElePayBill(DynamicObject[] dynamicObjects);

    List<NoteResult> remitRegister(List<Long> ids);

    List<NoteResult> draftTradeBillToEleRecBill(DynamicObject draftTradeBill);
}
