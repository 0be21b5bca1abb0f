package kd.ebg.egf.common.framework.frame;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host framework's sequence generator: a timestamp followed by a counter, unique
 * within one process.
 */
public class Sequence {
    private static final AtomicLong COUNTER = new AtomicLong();

    public static String genSequence() {
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        return time + String.format("%06d", COUNTER.incrementAndGet() % 1000000);
    }
}
