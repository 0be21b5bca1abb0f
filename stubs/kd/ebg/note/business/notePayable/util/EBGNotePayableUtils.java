package kd.ebg.note.business.notePayable.util;

import java.util.List;

import kd.ebg.note.business.util.EBGNoteUtils;
import kd.ebg.note.common.model.NotePayableInfo;

/**
 * Stand-in for the host framework's updates of payable note records.
 */
public class EBGNotePayableUtils extends EBGNoteUtils {
    public static void setBatchNo(List<NotePayableInfo> infos, String batchNo) {
        setObssid(infos, batchNo);
    }
}
