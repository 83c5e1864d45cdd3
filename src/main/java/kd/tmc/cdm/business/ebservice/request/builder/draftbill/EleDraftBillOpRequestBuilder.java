/*
 * Builds the bank request of an electronic draft operation: the header takes the data source's
 * account, currency and operation sub-type, the body the receive-side or pay-side operation
 * details.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * 电票操作请求：请求头取数据源的账户、币别与操作子类型，请求体为收票方（或付款方）的操作明细。
 */
public class EleDraftBillOpRequestBuilder implements IEBRequestBuilder {

    private final IEleDraftBillRequestDataSource dataSource;
    private final boolean payable;

    public EleDraftBillOpRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        this(dataSource, false);
    }

    public EleDraftBillOpRequestBuilder(IEleDraftBillRequestDataSource dataSource, boolean payable) {
        this.dataSource = dataSource;
        this.payable = payable;
    }

    @Override
    public EBRequest buildRequest() {
        EBRequest request = EleDraftBillSyncRequestBuilder.header(dataSource, payable ? "notepay" : "notereceive");
        request.getHeader().setSubBizType(dataSource.getSubBizTypeOp());
        request.setBody(payable ? dataSource.getPayableOpRequest() : dataSource.getReceivableOpRequest());
        return request;
    }
}
