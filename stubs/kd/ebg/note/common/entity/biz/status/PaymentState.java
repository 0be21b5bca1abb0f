package kd.ebg.note.common.entity.biz.status;

/**
 * Stand-in for the host framework's states of a note record.
 */
public enum PaymentState {
    SUBMITED, SUCCESS, FAIL, UNKNOWN
}
