package kd.ebg.note.business.noteDetail.atomic;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.note.business.atomic.AbstractBankImpl;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.business.noteDetail.bank.EBBankDetailResponse;
import kd.ebg.note.common.entity.biz.notedetail.Detail;
import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequest;

/**
 * Stand-in for the host framework: the base of a note detail class. doBiz asks for the first page
 * (page tag "0") and, while isNeedPage() and not isLastPage, for the page getNextPageTag names.
 */
public abstract class AbstractNoteDetailImpl extends AbstractBankImpl {
    public abstract boolean match(NoteDetailRequest request);

    public abstract String pack(BankNoteDetailRequest request, String pageTag);

    public abstract List<Detail> parse(BankNoteDetailRequest request, String response);

    public abstract boolean isNeedPage();

    public abstract boolean isLastPage(String response, String pageTag);

    public abstract String getNextPageTag(String response, String pageTag);

    public EBBankDetailResponse doBiz(BankNoteDetailRequest request) {
        List<Detail> details = new ArrayList<>();
        String pageTag = "0";
        while (true) {
            String response = doBussiness(pack(request, pageTag));
            details.addAll(parse(request, response));
            if (!isNeedPage() || isLastPage(response, pageTag)) {
                return new EBBankDetailResponse(details);
            }
            pageTag = getNextPageTag(response, pageTag);
        }
    }
}
