package kd.ebg.note.business.noteReceivable.atomic;

import kd.ebg.note.business.atomic.AbstractNoteBatchImpl;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.model.NoteReceivableInfo;

/**
 * Stand-in for the host framework: the base of a class that submits receivable records. Its
 * records reach SUBMITED at most; defaultQueryClass() names the query that settles them.
 */
public abstract class AbstractNoteReceivableImpl extends AbstractNoteBatchImpl<NoteReceivableInfo, BankNoteReceivableRequest> {
    protected AbstractNoteReceivableImpl() {
        super(BankNoteReceivableRequest::new);
    }

    public abstract Class<? extends IQueryNoteReceivable> defaultQueryClass();
}
