package kd.ebg.egf.common.utils;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

/**
 * Stand-in for the host framework's date helper: formats a LocalDate or LocalDateTime as yyyyMMdd.
 */
public class LocalDateUtil {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    public static String formatDate(TemporalAccessor date) {
        return date == null ? null : DATE.format(date);
    }
}
