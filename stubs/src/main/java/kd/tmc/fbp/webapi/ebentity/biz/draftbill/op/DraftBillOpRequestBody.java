/* Stand-in of the treasury framework's receivable-side draft operation request body. */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftBillOpRequestBody extends DraftOpRequestBody<DraftRecBillNoteDetail> {
}
