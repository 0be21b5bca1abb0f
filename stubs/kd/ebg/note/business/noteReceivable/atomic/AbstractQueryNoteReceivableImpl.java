package kd.ebg.note.business.noteReceivable.atomic;

import kd.ebg.note.business.atomic.AbstractNoteBatchImpl;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.model.NoteReceivableInfo;

/**
 * Stand-in for the host framework: the base of a class that queries submitted receivable records.
 */
public abstract class AbstractQueryNoteReceivableImpl extends AbstractNoteBatchImpl<NoteReceivableInfo, BankNoteReceivableRequest>
        implements IQueryNoteReceivable {
    protected AbstractQueryNoteReceivableImpl() {
        super(BankNoteReceivableRequest::new);
    }
}
