// Stand-in for the host platform: runs an operation like OperationServiceHelper, and gives a failure
// back in the result instead of throwing it.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kdhost.Operations;

public class TmcOperateServiceHelper {
    public static OperationResult execOperateWithoutThrow(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        try {
            return Operations.execute(operationKey, entityNumber, pkIds, option);
        } catch (RuntimeException e) {
            OperationResult failed = new OperationResult();
            failed.setSuccess(false);
            failed.setMessage(e.getMessage());
            failed.getAllErrorOrValidateInfo().add(new OperateErrorInfo("Error", null, e.getMessage()));
            return failed;
        }
    }
}
