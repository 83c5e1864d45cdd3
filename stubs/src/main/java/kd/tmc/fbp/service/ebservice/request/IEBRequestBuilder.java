/* Stand-in of the treasury framework's bank-channel request builder. */
package kd.tmc.fbp.service.ebservice.request;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public interface IEBRequestBuilder {

    EBRequest buildRequest();
}
