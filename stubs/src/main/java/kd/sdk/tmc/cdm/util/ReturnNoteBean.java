/* Stand-in of the extension SDK's note-return query: the organisation, bill entity and bill the note-return setting is asked for. */
package kd.sdk.tmc.cdm.util;

import java.io.Serializable;

public class ReturnNoteBean implements Serializable {

    private Long orgId;
    private String entityName;
    private Long billId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }
}
