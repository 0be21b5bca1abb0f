package kd.ebg.egf.common.utils.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the host framework's java.util.Date helper: formats a date as yyyyMMdd.
 */
public class DateUtil {
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }
}
