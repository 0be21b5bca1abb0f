package kd.ebg.note.business.noteDetail.bank;

import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * Stand-in for the host framework's note detail request as a connector class receives it: the
 * account whose details are asked for.
 */
public class BankNoteDetailRequest {
    private final BankAcnt acnt;

    public BankNoteDetailRequest(BankAcnt acnt) {
        this.acnt = acnt;
    }

    public BankAcnt getAcnt() {
        return acnt;
    }
}
