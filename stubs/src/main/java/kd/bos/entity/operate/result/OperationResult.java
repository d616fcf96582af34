// Stand-in for the host platform: what an operation gives back: success, the ids it went through for,
// its errors and warnings, and a message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> errors = new ArrayList<>(infos);
        errors.removeIf(i -> !"Error".equals(i.getLevel()));
        return errors;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    @Override
    public String toString() {
        return "success=" + success + ", successPkIds=" + successPkIds + ", message=" + message + ", infos=" + infos;
    }
}
