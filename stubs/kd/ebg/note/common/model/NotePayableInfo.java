package kd.ebg.note.common.model;

import java.time.LocalDateTime;

/**
 * Stand-in for the host framework's payable note record: a draft the account of the request has
 * issued. The host stamps its insertTime when the record is made.
 */
public class NotePayableInfo extends NoteBaseInfo {
    private LocalDateTime insertTime = LocalDateTime.now();

    public LocalDateTime getInsertTime() {
        return insertTime;
    }
}
