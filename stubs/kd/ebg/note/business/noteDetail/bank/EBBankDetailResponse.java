package kd.ebg.note.business.noteDetail.bank;

import java.util.List;

import kd.ebg.note.common.entity.biz.notedetail.Detail;

/**
 * Stand-in for the host framework's reply to a note detail request.
 */
public class EBBankDetailResponse {
    private final List<Detail> details;

    public EBBankDetailResponse(List<Detail> details) {
        this.details = details;
    }

    public List<Detail> getDetails() {
        return details;
    }
}
