/*
 * Hands out the draft lock service.
 */
package kd.tmc.cdm.business.lock;

public class DraftLockServiceFactory {

    /**
     * DraftLockService keeps no instance state, so every caller shares this single instance.
     */
    private static final IDraftLockService SERVICE = new DraftLockService();

    public static IDraftLockService getService() {
        return SERVICE;
    }

    /**
     * Returns the same instance as getService.
     */
    public static IDraftLockService getServiceImpl() {
        return SERVICE;
    }
}
