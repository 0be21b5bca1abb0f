/*
 * Checks the receivable and payable undo jobs end to end: each case first runs a payment or a
 * receive job, then feeds that record's bill number and bank reference into the matching undo job
 * twice. The first undo is expected to succeed and the repeat to be refused with bank code 23. A
 * separate case checks that each side's undo and undo-query classes refuse, in pack, the operation
 * code that the other side uses.
 */
package kd.ebg.note.banks.ccb.ccip.service.news;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.ebg.note.banks.ccb.ccip.service.news.payable.cancle.CanclePayableImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.payable.cancle.QueryCancleImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.cancle.CancleReceivableImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.cancle.QueryReceiveCancleImpl;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteBaseInfo;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.junit.jupiter.api.Test;

/**
 * Receivable and payable undo: undo a transaction made earlier in the same test, then undo it again.
 */
class UndoJobsTest extends FrontMachineTestBase {

    /**
     * Undoes the first record of the earlier job twice: the first undo succeeds, the second fails.
     */
    private static void undoTwice(String earlierJob, String undoJob, String operationCode) throws Exception {
        // Only the first record of the earlier job is used, so its example input must yield at
        // least one record, or get(0) throws.
        NoteBaseInfo earlier = FrontMachineTestBase.<NoteBaseInfo>run(earlierJob, example(earlierJob)).get(0);
        ObjectNode input = withRecords(example(undoJob), String.format(
                "[{\"operationCode\": \"%s\", \"draftType\": \"AC01\", \"billNo\": \"%s\", \"bankRefKey\": \"%s\", \"bankRefDate\": \"%s\"}]",
                operationCode, earlier.getBillNo(), earlier.getBankRefKey(), earlier.getBankRefDate()));

        NoteBaseInfo undone = FrontMachineTestBase.<NoteBaseInfo>run(undoJob, input).get(0);
        assertEquals(PaymentState.SUCCESS, undone.getPaymentState());
        // The identical input is sent again, so this undo names a transaction the first call
        // already undid; 23 is the code Bank gives for that case.
        NoteBaseInfo again = FrontMachineTestBase.<NoteBaseInfo>run(undoJob, input).get(0);
        assertEquals(PaymentState.FAIL, again.getPaymentState());
        assertEquals("23", again.getBankStatusCode());
    }

    @Test
    void receivableUndo() throws Exception {
        // A payment is undone on the receivable side with operation code 10, the code that
        // operationCodeTables expects the payable side to refuse.
        undoTwice("payment", "receivable-undo", "10");
    }

    @Test
    void payableUndo() throws Exception {
        // A receive is undone on the payable side with code 02, which operationCodeTables expects
        // the receivable side to refuse.
        undoTwice("receive", "payable-undo", "02");
    }

    @Test
    void operationCodeTables() throws Exception {
        // The receivable request carries the payable code 02, so both receivable classes must
        // throw from pack.
        BankNoteReceivableRequest receivable = new BankNoteReceivableRequest(
                context(withRecords(example("receivable-undo"), "[{\"operationCode\": \"02\"}]"), NoteReceivableInfo.class));
        assertThrows(RuntimeException.class, () -> new CancleReceivableImpl().pack(receivable, ""));
        assertThrows(RuntimeException.class, () -> new QueryReceiveCancleImpl().pack(receivable, ""));

        BankNotePayableRequest payable = new BankNotePayableRequest(
                context(withRecords(example("payable-undo"), "[{\"operationCode\": \"10\"}]"), NotePayableInfo.class));
        assertThrows(RuntimeException.class, () -> new CanclePayableImpl().pack(payable, ""));
        assertThrows(RuntimeException.class, () -> new QueryCancleImpl().pack(payable, ""));
    }
}
