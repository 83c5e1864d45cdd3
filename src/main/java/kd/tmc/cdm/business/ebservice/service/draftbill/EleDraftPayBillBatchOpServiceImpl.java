/*
 * Sends a pay-side bank operation (issue registration, revocation ...) for a batch of electronic
 * drafts. Only the request body, the pay-side operation details, differs from the receive-side
 * batch operation it extends.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillOpRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 付款方电票批量操作（出票登记、撤票等）：请求体为付款方操作明细，其余处理同收票方批量操作。
 */
public class EleDraftPayBillBatchOpServiceImpl extends EleDraftBillBatchOpServiceImpl {

    private final String op;
    private final List<DynamicObject> bills;

    public EleDraftPayBillBatchOpServiceImpl(String op, List<DynamicObject> bills) {
        super(op, bills);
        this.op = op;
        this.bills = bills;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new EleDraftBillOpRequestBuilder(new EleDraftBillBatchRequestDataSource(op, bills), true);
    }
}
