package kd.ebg.note.common.entity.biz.notedetail;

/**
 * Stand-in for the host framework's note detail request, by which the host picks the class that
 * serves it.
 */
public class NoteDetailRequest {
}
