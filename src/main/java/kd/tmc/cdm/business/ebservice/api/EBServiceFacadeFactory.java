/*
 * Hands out the bank-enterprise facade; each call gives a new EBServiceFacadeImpl.
 */
package kd.tmc.cdm.business.ebservice.api;

/**
 * 银企服务外观工厂：每次调用给出一个新的外观实现。
 */
public class EBServiceFacadeFactory {

    public static IEBServiceFacade getBankService() {
        return new EBServiceFacadeImpl();
    }
}
