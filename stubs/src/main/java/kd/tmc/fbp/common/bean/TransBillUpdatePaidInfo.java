/* Stand-in of the treasury framework's paid-info bean: the transaction bill whose deduction is written back. */
package kd.tmc.fbp.common.bean;

import java.io.Serializable;

public class TransBillUpdatePaidInfo implements Serializable {

    private Long transBillId;

    public void setTransBillId(Long transBillId) {
        this.transBillId = transBillId;
    }
}
