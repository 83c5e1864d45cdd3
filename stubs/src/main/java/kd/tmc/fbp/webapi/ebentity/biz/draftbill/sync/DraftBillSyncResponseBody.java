/* Stand-in of the treasury framework's draft operation sync response body. */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBatchBody;

public class DraftBillSyncResponseBody extends DraftBatchBody<DraftBillSyncDetail> {
}
