package kd.ebg.egf.common.utils.string;

/**
 * Stand-in for the host framework's string helper.
 */
public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
