/*
 * Declares operations that query, act on and sync draft records by id, compute discount details
 * and allocate one bill, mostly returning NoteResult lists.
 */
package kd.tmc.cdm.business.ebservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

import org.apache.commons.lang3.tuple.Pair;

public interface IEBServiceFacade {

    /**
     * Filters by a field-to-values map, org ids, a begin/end date range, a query type and one bank
     * account id.
     */
    List<NoteResult> queryDraftBill(List<String> fieldName, Map<String, List<String>> filter,
                                  List<Long> orgIds, Date begin, Date end, String queryType, Long bankAccount);

    List<NoteResult> draftBillOp(String operationName, List<Long> ids);

    List<NoteResult> draftBillSync(List<Long> ids);

    List<NoteResult> draftPayBillOp(String operationName, List<Long> ids);

    List<NoteResult> draftPayBillSync(List<Long> ids);

    List<NoteResult> queryDraftBillByIds(List<Long> notifyIds);

    List<EleBillDiscountCalDetail> getDraftBillDiscountCalResult(List<DynamicObject> billObjs);

    Pair<Boolean, List<NoteResult>> doDraftAllocationService(DynamicObject billObj);

    /**
     * Unlike queryDraftBill, takes only a begin date, a String account plus a primitive bank id,
     * and a flag for whether the filter already holds the bank code.
     */
    List<NoteResult> queryDraftBillByImportBankData(List<String> fieldName, Map<String, List<String>> filter, List<Long> orgIds, boolean isBankCodeInFilter, Date begin, String bankAccount, long bankId);
}
