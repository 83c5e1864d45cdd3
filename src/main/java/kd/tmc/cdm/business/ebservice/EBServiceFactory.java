/*
 * Hands out the bank-enterprise service for each kind of electronic draft request: result sync on
 * the receive and pay side, note queries, operations on the receive and pay side, and the discount
 * calculation. Each call gives a new service for the given records.
 */
package kd.tmc.cdm.business.ebservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillBatchOpServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillBatchSyncServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillDiscountCalServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillQueryServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftPayBillBatchOpServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftPayBillBatchSyncServiceImpl;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 银企服务工厂：为每类电票请求给出对应的银企服务。
 */
public class EBServiceFactory {

    /** 收票方电票操作结果同步 */
    public static IEBService<List<NoteResult>> getQueryEleService(List<DynamicObject> bills) {
        return new EleDraftBillBatchSyncServiceImpl(bills);
    }

    /** 付款方电票操作结果同步 */
    public static IEBService<List<NoteResult>> getPayQueryEleService(List<DynamicObject> bills) {
        return new EleDraftPayBillBatchSyncServiceImpl(bills);
    }

    /** 票据明细查询（待签收、在手、预出票） */
    public static IEBService<List<NoteResult>> getTicketInfoService(EleDraftBillQueryInfo queryInfo) {
        return new EleDraftBillQueryServiceImpl(queryInfo);
    }

    /** 按票号查询票据明细 */
    public static IEBService<List<NoteResult>> getTicketInfoByNoteNo(EleDraftBillQueryInfo queryInfo) {
        return new EleDraftBillQueryServiceImpl(queryInfo);
    }

    /** 收票方电票操作 */
    public static IEBService<List<NoteResult>> getNoteReceOpServie(String op, List<DynamicObject> bills) {
        return new EleDraftBillBatchOpServiceImpl(op, bills);
    }

    /** 付款方电票操作 */
    public static IEBService<List<NoteResult>> getPayNoteRecOpService(String op, List<DynamicObject> bills) {
        return new EleDraftPayBillBatchOpServiceImpl(op, bills);
    }

    /** 贴现试算 */
    public static IEBService<List<EleBillDiscountCalDetail>> getDraftBillDiscountCalResult(List<DynamicObject> bills) {
        return new EleDraftBillDiscountCalServiceImpl(bills);
    }
}
