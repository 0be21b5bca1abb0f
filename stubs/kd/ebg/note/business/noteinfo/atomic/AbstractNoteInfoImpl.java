package kd.ebg.note.business.noteinfo.atomic;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.note.business.atomic.AbstractBankImpl;
import kd.ebg.note.business.noteinfo.bank.BankNoteInfoBody;
import kd.ebg.note.business.noteinfo.bank.BankNoteInfoRequest;
import kd.ebg.note.business.noteinfo.bank.EBBankNoteInfoResponse;
import kd.ebg.note.common.entity.biz.noteinfo.NoteInfoDetail;
import kd.ebg.note.common.entity.biz.noteinfo.NoteInfoRequest;

/**
 * Stand-in for the host framework: the base of a note information class. The request's details
 * are sent in batches of getBatchSize(), and the details of every reply are merged.
 */
public abstract class AbstractNoteInfoImpl extends AbstractBankImpl {
    public abstract int getBatchSize();

    public abstract boolean match(NoteInfoRequest request);

    public abstract String pack(BankNoteInfoRequest request);

    public abstract EBBankNoteInfoResponse parse(BankNoteInfoRequest request, String response);

    public EBBankNoteInfoResponse doBiz(BankNoteInfoRequest request) {
        String isNewECDS = request.getBody().getIsNewECDS();
        List<NoteInfoDetail> details = new ArrayList<>();
        for (List<NoteInfoDetail> batch : batches(request.getBody().getDetails(), getBatchSize())) {
            BankNoteInfoRequest part = new BankNoteInfoRequest(new BankNoteInfoBody(batch, isNewECDS));
            details.addAll(parse(part, doBussiness(pack(part))).getBody().getDetails());
        }
        EBBankNoteInfoResponse result = new EBBankNoteInfoResponse();
        result.setBody(new BankNoteInfoBody(details, isNewECDS));
        return result;
    }
}
