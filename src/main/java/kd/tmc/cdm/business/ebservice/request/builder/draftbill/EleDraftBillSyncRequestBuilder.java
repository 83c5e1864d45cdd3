/*
 * Builds the bank request that fetches the results of a batch of electronic draft operations by
 * its batch number, and the request header the other draft requests share.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * 电票操作结果同步请求：按批次号查询银行处理结果。
 */
public class EleDraftBillSyncRequestBuilder implements IEBRequestBuilder {

    private final IEleDraftBillRequestDataSource dataSource;

    public EleDraftBillSyncRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public EBRequest buildRequest() {
        EBRequest request = header(dataSource, "notesync");
        request.getHeader().setSubBizType("sync");
        request.setBody(dataSource.getSyncRequestBody());
        return request;
    }

    public static EBRequest header(IEleDraftBillRequestDataSource dataSource, String bizType) {
        EBRequest request = new EBRequest();
        request.getHeader().setRequestSeqId(BeServiceHelper.generateSerialNumber());
        request.getHeader().setBizType(bizType);
        request.getHeader().setAcctNo(dataSource.getAcctNo());
        request.getHeader().setAcctName(dataSource.getAcctName());
        request.getHeader().setCurrency(dataSource.getCurrency());
        return request;
    }
}
