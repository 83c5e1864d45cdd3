/* Stand-in of the treasury framework's paid-info bean handed to the deduction service; nothing reads it back here. */
package kd.tmc.fbp.common.bean;

import java.io.Serializable;

public class TransBillUpdatePaidInfo implements Serializable {

    public void setTransBillId(Long transBillId) {
    }
}
