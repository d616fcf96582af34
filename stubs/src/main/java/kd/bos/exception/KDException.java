// Stand-in for the host platform: the host's unchecked exception, with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + " " + errorCode.getMessage() + (args.length == 0 ? "" : ": " + String.join(", ", java.util.Arrays.stream(args).map(String::valueOf).toArray(String[]::new))));
    }
}
