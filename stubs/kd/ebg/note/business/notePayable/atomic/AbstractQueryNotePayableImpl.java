package kd.ebg.note.business.notePayable.atomic;

import kd.ebg.note.business.atomic.AbstractNoteBatchImpl;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.common.model.NotePayableInfo;

/**
 * Stand-in for the host framework: the base of a class that queries submitted payable records.
 */
public abstract class AbstractQueryNotePayableImpl extends AbstractNoteBatchImpl<NotePayableInfo, BankNotePayableRequest>
        implements IQueryNotePayable {
    protected AbstractQueryNotePayableImpl() {
        super(BankNotePayableRequest::new);
    }
}
