/*
 * Maps a bill entity name to one shared WriteOffService instance, built once at class load; only
 * "cdm_drafttradebill" is registered, and any other name, or null, yields null.
 */
package kd.tmc.cdm.business.writeoff;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 核销服务工厂
 */
public class WriteOffServiceFactory {
    private static final Map<String, WriteOffService> WRITE_OFF_MAP = new HashMap<>();

    static {
        WRITE_OFF_MAP.put("cdm_drafttradebill", new TradeBillWriteOffService());
    }

    public static WriteOffService getService(String entity) {
        return WRITE_OFF_MAP.get(entity);
    }

    private WriteOffServiceFactory() {
        throw new IllegalStateException("Utility class");
    }
}
