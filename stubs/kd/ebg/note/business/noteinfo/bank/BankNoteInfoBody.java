package kd.ebg.note.business.noteinfo.bank;

import java.util.List;

import kd.ebg.note.common.entity.biz.noteinfo.NoteInfoDetail;

/**
 * Stand-in for the host framework: the details of a note information request, and whether the
 * notes are on the new ECDS ("1") or not ("0").
 */
public class BankNoteInfoBody {
    private List<NoteInfoDetail> details;
    private final String isNewECDS;

    public BankNoteInfoBody(List<NoteInfoDetail> details, String isNewECDS) {
        this.details = details;
        this.isNewECDS = isNewECDS;
    }

    public List<NoteInfoDetail> getDetails() {
        return details;
    }

    public void setDetails(List<NoteInfoDetail> details) {
        this.details = details;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }
}
