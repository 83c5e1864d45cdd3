/* Stand-in of the treasury framework's draft operation response body: one answered detail per request detail. */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftBillOpResponseBody extends DraftBatchBody<DraftRecBillNoteDetail> {
}
