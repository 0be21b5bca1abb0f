package kd.ebg.note.business.atomic;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the host framework: what a submit or query class of note records does around its
 * pack and parse. The records are split into batches of getBatchSize() (0 or less: one record a
 * batch); each batch is packed, sent and its reply parsed.
 */
public abstract class AbstractNoteBatchImpl<I, R extends BankNoteRequest<I>> extends AbstractBankImpl {
    private final Function<List<I>, R> requestOf;

    protected AbstractNoteBatchImpl(Function<List<I>, R> requestOf) {
        this.requestOf = requestOf;
    }

    public abstract int getBatchSize();

    public abstract boolean match(I info);

    public abstract String pack(R request, String extra);

    public abstract List<I> parse(R request, String response);

    public List<I> doBiz(R request) {
        List<I> result = new ArrayList<>(request.infos.size());
        for (List<I> infos : batches(request.infos, getBatchSize())) {
            R batch = requestOf.apply(infos);
            result.addAll(parse(batch, doBussiness(pack(batch, ""))));
        }
        return result;
    }
}
