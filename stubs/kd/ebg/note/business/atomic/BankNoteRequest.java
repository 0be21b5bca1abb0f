package kd.ebg.note.business.atomic;

import java.util.List;

/**
 * Stand-in for the host framework: a request carrying note records to one connector class.
 */
public class BankNoteRequest<I> {
    protected final List<I> infos;

    public BankNoteRequest(List<I> infos) {
        this.infos = infos;
    }
}
