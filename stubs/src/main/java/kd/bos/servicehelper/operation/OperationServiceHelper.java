// Stand-in for the host platform: runs an operation on objects or on stored ids (see kdhost.Operations).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kdhost.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, pkIds, option);
    }
}
