// Stand-in for the host platform: builds operation results. A success result carries the message; a
// failed one is not successful, carries the message and one error info "<errorCode>: <message>" for the
// entity named (the entity stands where an operation puts the object's id).
package kd.fi.fr.business.helper;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultHelper {
    public static OperationResult buildSuccessOpResult(String message) {
        OperationResult result = new OperationResult();
        result.setMessage(message);
        return result;
    }

    public static OperationResult buildFailedOpResult(String entityNumber, String errorCode, String message) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(message);
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("Error", entityNumber, errorCode + ": " + message));
        return result;
    }
}
