package kd.ebg.note.business.noteReceivable.bank;

import java.util.List;

import kd.ebg.note.business.atomic.BankNoteRequest;
import kd.ebg.note.common.model.NoteReceivableInfo;

/**
 * Stand-in for the host framework's request of receivable note records.
 */
public class BankNoteReceivableRequest extends BankNoteRequest<NoteReceivableInfo> {
    public BankNoteReceivableRequest(List<NoteReceivableInfo> infos) {
        super(infos);
    }

    public List<NoteReceivableInfo> getNoteReceivableInfos() {
        return infos;
    }

    public NoteReceivableInfo[] getNotePayableInfosAsArray() {
        return infos.toArray(new NoteReceivableInfo[0]);
    }
}
