package kd.ebg.note.business.noteinfo.bank;

/**
 * Stand-in for the host framework's reply to a note information request.
 */
public class EBBankNoteInfoResponse {
    private BankNoteInfoBody body;

    public BankNoteInfoBody getBody() {
        return body;
    }

    public void setBody(BankNoteInfoBody body) {
        this.body = body;
    }
}
