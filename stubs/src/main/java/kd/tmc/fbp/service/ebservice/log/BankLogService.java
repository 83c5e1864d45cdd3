/* Stand-in of the treasury framework's bank log: keeps request, response, exceptions and states of one call; a failed call is written to the host log. */
package kd.tmc.fbp.service.ebservice.log;

import kd.bos.stub.HostLog;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class BankLogService {

    private final BankLogInfo info;
    private EBRequest request;
    private Exception bizException;
    private Exception responseException;
    private String bankState;
    private String bizState;

    public BankLogService(BankLogInfo info) {
        this.info = info;
    }

    public void setRequest(EBRequest request) {
        this.request = request;
    }

    public void setResponse(String response) {
        // the answer is already in the host log line of the bank request
    }

    public void setBizException(Exception e) {
        this.bizException = e;
    }

    public void setResponseException(Exception e) {
        this.responseException = e;
    }

    public void setBankayState(String bankState, String bizState) {
        this.bankState = bankState;
        this.bizState = bizState;
    }

    public void save() {
        write();
    }

    public void update() {
        write();
    }

    /** The bank request itself is logged by the bank; the bank log adds a host-log line only when the call failed. */
    private void write() {
        if (bizException == null && responseException == null && bankState == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("banklog");
        if (info != null) {
            sb.append(" billno=").append(info.getBillNo());
        }
        if (request != null) {
            sb.append(" biz=").append(request.getHeader().getBizType()).append('/').append(request.getHeader().getSubBizType());
        }
        if (bankState != null) {
            sb.append(" state=").append(bankState).append('/').append(bizState);
        }
        if (responseException != null) {
            sb.append(" response-error=").append(responseException.getMessage());
        }
        if (bizException != null) {
            sb.append(" error=").append(bizException.getMessage());
        }
        HostLog.add(sb.toString());
    }
}
