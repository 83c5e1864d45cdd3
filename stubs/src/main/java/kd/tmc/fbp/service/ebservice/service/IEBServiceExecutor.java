/* Stand-in of the treasury framework's bank-channel executor. */
package kd.tmc.fbp.service.ebservice.service;

public interface IEBServiceExecutor {

    <R> R execute(IEBService<R> service);
}
