/*
 * Checks the rules the jobs rely on by calling their methods directly on hand-built rows, pages
 * and requests. These cover how the two status parsers map bank codes, how the sign query matches
 * a bill and its sub-range, when agreement paging stops and what page comes next, and which
 * requests the trial job accepts. No front machine or request context is set up. Each check
 * depends only on its arguments, so the tests can run in any order.
 */
package kd.ebg.note.banks.ccb.ccip.service.news;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.function.BiConsumer;

import example.RunJob;
import frontmachine.FrontMachine;
import kd.ebg.note.banks.ccb.ccip.service.news.detail.PreRegisterImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.info.NoteInfoImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.ParserUtil;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.sign.QuerySignImpl;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.business.noteinfo.bank.BankNoteInfoBody;
import kd.ebg.note.business.noteinfo.bank.BankNoteInfoRequest;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on that need no front machine.
 */
class RulesTest {

    private static NoteReceivableInfo parsed(BiConsumer<NoteReceivableInfo, Element> parser, String code) throws IOException {
        // isRefuse starts as "before" so each test can tell whether the parser overwrote it or
        // left it alone.
        NoteReceivableInfo info = RunJob.MAPPER.readValue("{\"isRefuse\": \"before\"}", NoteReceivableInfo.class);
        Element row = new Element("Rslt_GRP");
        // The row carries only the three fields these checks read: the status code under test, a
        // fixed TF0301 indicator and the serial number T9.
        row.addContent(new Element("TRN_ST_CD").setText(code));
        row.addContent(new Element("EBill_Bl_Crcl_IndCd").setText("TF0301"));
        row.addContent(new Element("TxnSrlNo").setText("T9"));
        parser.accept(info, row);
        return info;
    }

    @Test
    void parserUtilMapsStatusCodes() throws IOException {
        assertEquals(PaymentState.SUCCESS, parsed(ParserUtil::parseData4One, "17").getPaymentState());
        assertEquals(PaymentState.UNKNOWN, parsed(ParserUtil::parseData4One, "14").getPaymentState());
        // The two parsers read 14 and 17 the other way round, so a row must go to the parser that
        // matches its job.
        assertEquals(PaymentState.SUCCESS, parsed(ParserUtil::parse4Endorse, "14").getPaymentState());
        assertEquals(PaymentState.UNKNOWN, parsed(ParserUtil::parse4Endorse, "17").getPaymentState());

        NoteReceivableInfo failed = parsed(ParserUtil::parseData4One, "21");
        assertEquals(PaymentState.FAIL, failed.getPaymentState());
        assertEquals("0", failed.getIsRefuse());
        // The serial number TxnSrlNo of the row, T9, becomes the bank reference key.
        assertEquals("T9", failed.getBankRefKey());
        NoteReceivableInfo refused = parsed(ParserUtil::parse4Endorse, "15");
        assertEquals(PaymentState.FAIL, refused.getPaymentState());
        // Code 15 is expected to fail with isRefuse "1", while code 21 gives "0", so the two
        // failures stay distinguishable.
        assertEquals("1", refused.getIsRefuse());

        NoteReceivableInfo pending = parsed(ParserUtil::parse4Endorse, "02");
        assertEquals(PaymentState.SUBMITED, pending.getPaymentState());
        assertEquals("0", pending.getIsRefuse());
        NoteReceivableInfo unknown = parsed(ParserUtil::parseData4One, "99");
        assertEquals(PaymentState.UNKNOWN, unknown.getPaymentState());
        // An unmapped code such as 99 gives UNKNOWN and leaves isRefuse at "before".
        assertEquals("before", unknown.getIsRefuse());
    }

    @Test
    void signQueryMatchesBillAndSubRange() throws IOException {
        QuerySignImpl query = new QuerySignImpl();
        NoteReceivableInfo whole = RunJob.MAPPER.readValue("{\"billNo\": \"B1\", \"startNo\": \"1\", \"endNo\": \"100\"}", NoteReceivableInfo.class);
        // Without grdBag, a row with range "0" to "0" is expected to match a record whose range is
        // 1 to 100, so only the bill number is compared.
        assertTrue(query.checkNoteNoAndRng(whole, "B1", "0", "0"));
        assertFalse(query.checkNoteNoAndRng(whole, "B2", "1", "100"));
        // An empty bill number on the row never matches.
        assertFalse(query.checkNoteNoAndRng(whole, "", "1", "100"));

        NoteReceivableInfo split = RunJob.MAPPER.readValue("{\"billNo\": \"B1\", \"grdBag\": \"1\", \"startNo\": \"1\", \"endNo\": \"100\"}",
                NoteReceivableInfo.class);
        assertTrue(query.checkNoteNoAndRng(split, "B1", "1", "100"));
        // With grdBag "1" the range must match exactly, so 1 to 99 fails against the record's 1 to
        // 100.
        assertFalse(query.checkNoteNoAndRng(split, "B1", "1", "99"));
        assertFalse(query.checkNoteNoAndRng(split, "B1", "", "100"));
    }

    private static String page(String count) {
        // A null count leaves out EnqrRet_Rslt_Rcrd_Num altogether, which tests a reply that
        // reports no row count.
        String bankMsg = "<Transaction><Transaction_Header><Rsp_Cd>" + CommonParser.BANK_SUCCESS + "</Rsp_Cd></Transaction_Header>"
                + "<Transaction_Body>" + (count == null ? "" : "<EnqrRet_Rslt_Rcrd_Num>" + count + "</EnqrRet_Rslt_Rcrd_Num>")
                + "<response/></Transaction_Body></Transaction>";
        return FrontMachine.envelope(CommonParser.FRONT_SUCCESS, "sent", bankMsg, "UTF-8");
    }

    @Test
    void agreementPagingStopsOnAShortPage() {
        PreRegisterImpl impl = new PreRegisterImpl();
        // A page reporting 37 rows is expected to end paging, while 200 rows is expected to ask
        // for another page.
        assertTrue(impl.isLastPage(page("37"), "0"));
        assertFalse(impl.isLastPage(page("200"), "0"));
        // A page with no row count is expected to be treated as the last page.
        assertTrue(impl.isLastPage(page(null), "1"));
        // After page "1", the next tag is expected to be "2", one more than the current page.
        assertEquals("2", impl.getNextPageTag(page("200"), "1"));
    }

    @Test
    void trialServesOldEcdsNotesOnly() {
        NoteInfoImpl impl = new NoteInfoImpl();
        // Only "0" as the second value of the body is expected to be accepted. "1" and null are
        // both expected to be rejected.
        assertTrue(impl.match(new BankNoteInfoRequest(new BankNoteInfoBody(null, "0"))));
        assertFalse(impl.match(new BankNoteInfoRequest(new BankNoteInfoBody(null, "1"))));
        assertFalse(impl.match(new BankNoteInfoRequest(new BankNoteInfoBody(null, null))));
    }
}
