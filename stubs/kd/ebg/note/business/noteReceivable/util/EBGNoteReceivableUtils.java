package kd.ebg.note.business.noteReceivable.util;

import java.util.List;

import kd.ebg.note.business.util.EBGNoteUtils;
import kd.ebg.note.common.model.NoteReceivableInfo;

/**
 * Stand-in for the host framework's updates of receivable note records.
 */
public class EBGNoteReceivableUtils extends EBGNoteUtils {
    public static void setNoteBatchNo(List<NoteReceivableInfo> infos, String batchNo) {
        setObssid(infos, batchNo);
    }
}
