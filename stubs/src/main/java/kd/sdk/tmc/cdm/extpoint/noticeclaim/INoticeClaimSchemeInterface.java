/* Stand-in of the extension SDK's notice-claim extension point: may replace the notice target map. */
package kd.sdk.tmc.cdm.extpoint.noticeclaim;

import java.util.Map;

public interface INoticeClaimSchemeInterface {

    Map<String, Object> noticeObjectExt(Map<String, Object> data);
}
