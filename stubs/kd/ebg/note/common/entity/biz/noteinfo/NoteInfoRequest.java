package kd.ebg.note.common.entity.biz.noteinfo;

import kd.ebg.note.business.noteinfo.bank.BankNoteInfoBody;

/**
 * Stand-in for the host framework's note information request, by which the host picks the class
 * that serves it.
 */
public class NoteInfoRequest {
    private final BankNoteInfoBody body;

    public NoteInfoRequest(BankNoteInfoBody body) {
        this.body = body;
    }

    public BankNoteInfoBody getBody() {
        return body;
    }
}
