/*
 * Builds the bank request of a note query: the header takes the queried account, currency and
 * query sub-type; a query of one note (sub-type info) also sends its number.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;

/**
 * 票据明细查询请求：请求头取查询账户与币别，子类型为存量类型；按票号查询（info）时请求体带上票号。
 */
public class EleDraftBillQueryRequestBuilder implements IEBRequestBuilder {

    private final DraftBillQueryRequestBody body;
    private final EleDraftBillQueryInfo queryInfo;

    public EleDraftBillQueryRequestBuilder(DraftBillQueryRequestBody body, EleDraftBillQueryInfo queryInfo) {
        this.body = body;
        this.queryInfo = queryInfo;
    }

    @Override
    public EBRequest buildRequest() {
        EBRequest request = new EBRequest();
        request.getHeader().setRequestSeqId(BeServiceHelper.generateSerialNumber());
        request.getHeader().setBizType("notequery");
        request.getHeader().setSubBizType(queryInfo.getBizSubType());
        request.getHeader().setAcctNo(queryInfo.getAcct());
        request.getHeader().setCurrency(queryInfo.getCurrencyNumber());
        if ("info".equals(queryInfo.getBizSubType()) && queryInfo.getObj() != null) {
            body.setNoteNo(queryInfo.getObj().getString("billno"));
        }
        request.setBody(body);
        return request;
    }
}
