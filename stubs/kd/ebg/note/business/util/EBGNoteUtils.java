package kd.ebg.note.business.util;

import java.util.List;

import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteBaseInfo;

/**
 * Stand-in for the host framework: the record updates that receivable and payable records share.
 */
public class EBGNoteUtils {
    public static void setPaymentState(NoteBaseInfo info, PaymentState state, String code, String message) {
        info.setPaymentState(state, code, message);
    }

    public static void setPaymentState(List<? extends NoteBaseInfo> infos, PaymentState state, String code, String message) {
        infos.forEach(info -> info.setPaymentState(state, code, message));
    }

    /**
     * Keeps the bank's batch or serial number on each record; the query classes read it back with
     * getObssid().
     */
    protected static void setObssid(List<? extends NoteBaseInfo> infos, String batchNo) {
        infos.forEach(info -> info.setObssid(batchNo));
    }
}
