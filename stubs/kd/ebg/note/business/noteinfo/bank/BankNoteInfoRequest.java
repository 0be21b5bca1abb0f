package kd.ebg.note.business.noteinfo.bank;

import kd.ebg.note.common.entity.biz.noteinfo.NoteInfoRequest;

/**
 * Stand-in for the host framework's note information request as a connector class receives it.
 */
public class BankNoteInfoRequest extends NoteInfoRequest {
    public BankNoteInfoRequest(BankNoteInfoBody body) {
        super(body);
    }
}
