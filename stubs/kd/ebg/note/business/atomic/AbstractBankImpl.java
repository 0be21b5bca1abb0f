package kd.ebg.note.business.atomic;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.framework.frame.FrontChannel;

/**
 * Stand-in for the host framework: the root of every connector class, with the one call that
 * sends a packed message to the bank through the front machine.
 */
public abstract class AbstractBankImpl {
    public abstract String getDeveloper();

    public abstract String getBizCode();

    public abstract String getBizDesc();

    /**
     * Sends one message and returns the front machine's reply.
     */
    public String doBussiness(String request) {
        return FrontChannel.send(FrontChannel.BANK_PATH, request);
    }

    /**
     * Splits items into batches of the given size; a size of 0 or less gives one item a batch.
     */
    protected static <T> List<List<T>> batches(List<T> items, int size) {
        int step = size > 0 ? size : 1;
        List<List<T>> result = new ArrayList<>();
        for (int from = 0; from < items.size(); from += step) {
            result.add(new ArrayList<>(items.subList(from, Math.min(from + step, items.size()))));
        }
        return result;
    }
}
