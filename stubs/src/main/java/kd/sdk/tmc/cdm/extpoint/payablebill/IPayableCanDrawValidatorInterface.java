/* Stand-in of the extension SDK's payable-draw extension point: may ask to skip the cashier-link check. */
package kd.sdk.tmc.cdm.extpoint.payablebill;

import kd.bos.entity.ExtendedDataEntity;

public interface IPayableCanDrawValidatorInterface {

    Boolean skipValidate(ExtendedDataEntity dataEntity);
}
