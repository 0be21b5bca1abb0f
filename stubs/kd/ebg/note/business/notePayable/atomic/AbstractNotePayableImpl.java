package kd.ebg.note.business.notePayable.atomic;

import kd.ebg.note.business.atomic.AbstractNoteBatchImpl;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.common.model.NotePayableInfo;

/**
 * Stand-in for the host framework: the base of a class that submits payable records. Its records
 * reach SUBMITED at most; defaultQueryClass() names the query that settles them.
 */
public abstract class AbstractNotePayableImpl extends AbstractNoteBatchImpl<NotePayableInfo, BankNotePayableRequest> {
    protected AbstractNotePayableImpl() {
        super(BankNotePayableRequest::new);
    }

    public abstract Class<? extends IQueryNotePayable> defaultQueryClass();
}
