/* Stand-in of the treasury framework's bank-channel transport: sends a request to a service url and returns the response text. */
package kd.tmc.fbp.service.ebservice.http;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public interface IEBRequestHandler {

    String getCustomerId();

    String executeEBRequest(EBRequest request, String serviceUrl, int timeout);
}
