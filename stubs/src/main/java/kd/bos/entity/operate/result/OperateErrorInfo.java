// Stand-in for the host platform: one error or warning of an operation, for one object.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private final String level;
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(String level, Object pkValue, String message) {
        this.level = level;
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return level + " " + pkValue + ": " + message;
    }
}
