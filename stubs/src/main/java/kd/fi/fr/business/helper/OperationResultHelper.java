// Stand-in for the host platform: builds operation results.
package kd.fi.fr.business.helper;

import kd.bos.entity.operate.result.OperationResult;

public class OperationResultHelper {
    public static OperationResult buildSuccessOpResult(String message) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static OperationResult buildFailedOpResult(String entityNumber, String errorCode, String message) {
        throw new UnsupportedOperationException("issue 3");
    }
}
