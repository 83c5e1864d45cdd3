/* Stand-in of the treasury framework's bank-channel service: the phases an executor runs it through. */
package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

public interface IEBService<R> {

    boolean validate();

    void beforeRequest();

    IEBRequestBuilder getRequestBuilder();

    void rollback(String errMsg, Exception e);

    void handleEBException(String resultBody, String errMsg, Exception e);

    void handleResultBody(String resultBody);

    BankLogInfo getBankLogInfo();

    R getEBResult();

    String getServiceUrl();
}
