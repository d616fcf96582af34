// Stand-in for the host platform: a validator of an operation; an error stops its object, a warning
// is reported and does not.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<Object[]> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[]{dataEntity, new OperateErrorInfo("Error", dataEntity.getDataEntity().getPkValue(), message)});
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[]{dataEntity, new OperateErrorInfo("Warning", dataEntity.getDataEntity().getPkValue(), message)});
    }

    /** What validate reported: {ExtendedDataEntity, OperateErrorInfo} pairs, for the host. */
    public List<Object[]> getMessages() {
        return messages;
    }
}
