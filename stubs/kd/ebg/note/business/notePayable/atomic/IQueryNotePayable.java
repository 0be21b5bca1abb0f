package kd.ebg.note.business.notePayable.atomic;

import java.util.List;

import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.common.model.NotePayableInfo;

/**
 * Stand-in for the host framework: the query that settles submitted payable records.
 */
public interface IQueryNotePayable {
    List<NotePayableInfo> doBiz(BankNotePayableRequest request);
}
