/*
 * Parameter handed to a service registered with a distributed transaction: the positional values
 * the service reads when the transaction has committed.
 */
package kd.tmc.cdm.business.service.param;

import java.io.Serializable;

public class TxServiceParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object[] params;

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}
