/*
 * Asks the bank to compute the discount of a batch of electronic drafts: interest and amount paid
 * per draft. A failed or rolled-back call leaves the result empty.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillSyncRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * 贴现试算：银行按票据金额、利率、计息天数算出利息与实付金额；失败时结果为空。
 */
public class EleDraftBillDiscountCalServiceImpl implements IEBService<List<EleBillDiscountCalDetail>> {

    private static final Log logger = LogFactory.getLog(EleDraftBillDiscountCalServiceImpl.class);

    /**
     * The batch of draft records shared by validate, the request builder and the bank log, so all
     * three see the same drafts.
     */
    private final List<DynamicObject> bills;
    /**
     * Filled only by handleResultBody and emptied on rollback or bank exception; getEBResult hands
     * out this same list, not a copy.
     */
    private final List<EleBillDiscountCalDetail> result = new ArrayList<>();

    public EleDraftBillDiscountCalServiceImpl(List<DynamicObject> bills) {
        this.bills = bills;
    }

    @Override
    public boolean validate() {
        // An empty batch fails validation, so no request is sent for it.
        return !bills.isEmpty();
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // Each time the builder runs it wraps the batch in a new data source, builds the header
        // with the "notediscountcal" operation, then sets the body to the discount-calculation
        // request from that same data source.
        return () -> {
            EleDraftBillBatchRequestDataSource dataSource = new EleDraftBillBatchRequestDataSource(bills);
            EBRequest request = EleDraftBillSyncRequestBuilder.header(dataSource, "notediscountcal");
            request.setBody(dataSource.getDiscountCalRequest());
            return request;
        };
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        logger.error("EleDraftBillDiscountCalServiceImpl rollback: " + errMsg);
        // Clearing drops any details already added, so a failed call always ends with an empty
        // result.
        result.clear();
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        logger.error("EleDraftBillDiscountCalServiceImpl handleEBException: " + errMsg);
        result.clear();
    }

    @Override
    public void handleResultBody(String resultBody) {
        // The response body is read as a JSON object; a missing "details" array leaves the result
        // as it was.
        JSONArray details = JSON.parseObject(resultBody).getJSONArray("details");
        if (details != null) {
            // Details are appended rather than replacing the list, so a second call would add to
            // the details already there.
            result.addAll(details.toJavaList(EleBillDiscountCalDetail.class));
        }
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // The bank log is built from the same batch that was sent.
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<EleBillDiscountCalDetail> getEBResult() {
        return result;
    }

    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/noteDiscountCal";
    }
}
