/* Stand-in of the treasury framework's payable-side draft operation request body. */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftPayBillOpRequestBody extends DraftOpRequestBody<DraftPayBillNoteDetail> {
}
