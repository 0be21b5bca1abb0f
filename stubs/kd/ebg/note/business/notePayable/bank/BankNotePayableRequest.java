package kd.ebg.note.business.notePayable.bank;

import java.util.List;

import kd.ebg.note.business.atomic.BankNoteRequest;
import kd.ebg.note.common.model.NotePayableInfo;

/**
 * Stand-in for the host framework's request of payable note records.
 */
public class BankNotePayableRequest extends BankNoteRequest<NotePayableInfo> {
    public BankNotePayableRequest(List<NotePayableInfo> infos) {
        super(infos);
    }

    public List<NotePayableInfo> getNotePayableInfoList() {
        return infos;
    }

    public NotePayableInfo[] getNotePayableInfosAsArray() {
        return infos.toArray(new NotePayableInfo[0]);
    }
}
