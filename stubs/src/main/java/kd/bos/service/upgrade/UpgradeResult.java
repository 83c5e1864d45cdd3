/* Stand-in of the host platform's upgrade result: success, level, log lines and error text. */
package kd.bos.service.upgrade;

import java.util.ArrayList;
import java.util.List;

public class UpgradeResult {

    private boolean success = true;
    private String el;
    private final List<String> logs = new ArrayList<>();
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    /** Each call adds a line; getLog gives them all. */
    public void setLog(String log) {
        logs.add(log);
    }

    public String getLog() {
        return String.join("\n", logs);
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
