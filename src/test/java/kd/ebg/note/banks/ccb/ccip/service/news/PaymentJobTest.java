/*
 * Runs the presentment job through the front machine and checks how each failure layer shows up. A
 * front reply that cannot be read is expected to throw during parse and leave the record
 * untouched. A failed bank query is expected to mark the record UNKNOWN. A refused login, which
 * LoginUtils turns into an exception, is expected to stop the whole run.
 */
package kd.ebg.note.banks.ccb.ccip.service.news;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.fasterxml.jackson.databind.node.ObjectNode;

import frontmachine.FrontMachine;
import kd.ebg.egf.common.framework.frame.FrontChannel;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.endorse.QueryEndorseImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.payment.QueryPaymentImpl;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.junit.jupiter.api.Test;

/**
 * Present for payment, and the failure layers every job shares.
 */
class PaymentJobTest extends FrontMachineTestBase {

    @Test
    void presentmentSettlesThroughItsQuery() throws Exception {
        List<NoteReceivableInfo> records = run("payment", example("payment"));

        NoteReceivableInfo good = records.get(0);
        assertEquals(PaymentState.SUCCESS, good.getPaymentState());
        assertEquals("17", good.getBankStatusCode());
        assertNotNull(good.getBankRefKey());
        // For presentment, the bank reference key is expected to equal the batch identifier
        // obssid.
        assertEquals(good.getObssid(), good.getBankRefKey());
        NoteReceivableInfo noBill = records.get(1);
        assertEquals(PaymentState.FAIL, noBill.getPaymentState());
        assertEquals("bill number missing", noBill.getBankMsg());
    }

    @Test
    void frontFailureThrowsWhileBankFailureLeavesUnknown() throws Exception {
        ObjectNode input = withRecords(example("payment"), "[{\"billNo\": \"X1\", \"draftType\": \"AC01\", \"obssid\": \"B404\"}]");
        List<NoteReceivableInfo> records = context(input, NoteReceivableInfo.class);
        BankNoteReceivableRequest request = new BankNoteReceivableRequest(records);

        // The unclosed tag goes straight down the bank path, so the reply carries the front
        // machine's NOT_WELL_FORMED text.
        String notWellFormed = FrontChannel.send(FrontChannel.BANK_PATH, "<Transaction>");
        RuntimeException e = assertThrows(RuntimeException.class, () -> new QueryPaymentImpl().parse(request, notWellFormed));
        assertTrue(e.getMessage().contains(FrontMachine.NOT_WELL_FORMED), e.getMessage());
        // A null state shows that the thrown parse did not change the record.
        assertEquals(null, records.get(0).getPaymentState());

        // The record's obssid B404 makes the bank query fail. Unlike the case above, this failure
        // is expected to be recorded, not thrown.
        new QueryEndorseImpl().doBiz(request);
        assertEquals(PaymentState.UNKNOWN, records.get(0).getPaymentState());
        assertEquals("BK05", records.get(0).getBankStatusCode());
    }

    @Test
    void refusedLoginStopsTheRequest() throws Exception {
        ObjectNode input = example("payment");
        ((ObjectNode) input.get("bankParameters")).put("custid", "");
        RuntimeException e = assertThrows(RuntimeException.class, () -> run("payment", input));
        assertTrue(e.getMessage().contains(FrontMachine.LOGIN_REFUSED), e.getMessage());
    }
}
