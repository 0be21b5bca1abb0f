package kd.ebg.note.business.noteReceivable.atomic;

import java.util.List;

import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.model.NoteReceivableInfo;

/**
 * Stand-in for the host framework: the query that settles submitted receivable records.
 */
public interface IQueryNoteReceivable {
    List<NoteReceivableInfo> doBiz(BankNoteReceivableRequest request);
}
