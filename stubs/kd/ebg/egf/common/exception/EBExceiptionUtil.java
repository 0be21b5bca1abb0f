package kd.ebg.egf.common.exception;

/**
 * Stand-in for the host framework's exception factory: a service exception is an unchecked
 * exception carrying the message.
 */
public class EBExceiptionUtil {
    public static RuntimeException serviceException(String message) {
        return new RuntimeException(message);
    }

    public static RuntimeException serviceException(String message, Throwable cause) {
        return new RuntimeException(message, cause);
    }
}
