/*
 * Gives the direct-connection setting sync for an operation type: "add" adds the account's
 * setting, "delete" removes it. Any other type is refused.
 */
package kd.tmc.cdm.business.service.eleticdirconset;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.business.service.eleticdirconset.impl.EleTicDirConSetSyncAddImpl;
import kd.tmc.cdm.business.service.eleticdirconset.impl.EleTicDirConSetSyncDeleteImpl;

public class EleTicDirConSetSyncFactory {

    public static IEleTicDirConSetSync getEleTicDirConSetSync(String operationType) {
        if ("add".equals(operationType)) {
            return new EleTicDirConSetSyncAddImpl();
        } else if ("delete".equals(operationType)) {
            return new EleTicDirConSetSyncDeleteImpl();
        }
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的操作类型：%s", "EleTicDirConSetSyncFactory_0",
                "tmc-cdm-business", new Object[0]), operationType));
    }
}
