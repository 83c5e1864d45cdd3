/* Stand-in of the extension SDK's equal-split extension point: fills further fields on a split sub bill and gives it back. */
package kd.sdk.tmc.cdm.extpoint.equalsplit;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEqualSplitSchemeInterface {

    DynamicObject fillOtherDraftInfo(DynamicObject subRecBill);
}
