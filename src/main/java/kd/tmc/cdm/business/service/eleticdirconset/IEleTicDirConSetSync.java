/*
 * Applies one bank account to the electronic ticket direct-connection settings (add or delete).
 */
package kd.tmc.cdm.business.service.eleticdirconset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.constant.RpcResult;

public interface IEleTicDirConSetSync {

    RpcResult eleTicDirConSetSync(DynamicObject bankAccount);
}
