/*
 * Runs each batch job against the front machine that FrontMachineTestBase starts once per class.
 * Most tests call run on an example input, sometimes with its records swapped through withRecords,
 * and check the records it returns. Other tests go step by step: context sets the request context
 * and returns the records, pack builds the batch message and uploads its file, and the test then
 * reads or alters that upload in frontMachine.bank.files. That map is shared by the whole class
 * and is keyed by the FILE_NAME that the packed message names, so reading or replacing an upload
 * only works after pack has run.
 */
package kd.ebg.note.banks.ccb.ccip.service.news;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import kd.ebg.note.banks.ccb.ccip.service.news.receivable.discount.DiscountImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.endorse.EndorseImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.sign.QuerySignImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.sign.SigninImpl;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;
import kd.ebg.note.business.noteReceivable.atomic.AbstractNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteBaseInfo;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.junit.jupiter.api.Test;

/**
 * Sign, endorse, discount, pledge and receive: an upload file, a batch that names it, and the
 * query of the batch.
 */
class BatchJobsTest extends FrontMachineTestBase {

    /**
     * Runs the job on its example input: a record with a bill number and a positive amount ends
     * SUCCESS, any other FAIL.
     */
    private static void runBatchJob(String job) throws Exception {
        // The example input must hold at least two records, at least one of which fails the rule
        // below, or the asserts after the loop cannot hold.
        List<NoteBaseInfo> records = run(job, example(job));
        assertTrue(records.size() >= 2);
        for (NoteBaseInfo info : records) {
            // For example, a record with bill number "E1" and amount 5 is expected to end SUCCESS,
            // while amount 0 gives signum 0 and is expected to end FAIL.
            boolean good = !info.getBillNo().isEmpty() && info.getAmount().signum() > 0;
            assertEquals(good ? PaymentState.SUCCESS : PaymentState.FAIL, info.getPaymentState(), job + " " + info.getBillNo());
            // Failed records are expected to get a bank reference key as well.
            assertNotNull(info.getBankRefKey());
        }
        // This makes sure the example really exercises the failure path.
        assertTrue(records.stream().anyMatch(info -> info.getPaymentState() == PaymentState.FAIL), job);
    }

    @Test
    void endorse() throws Exception {
        runBatchJob("endorse");
    }

    @Test
    void discount() throws Exception {
        runBatchJob("discount");
    }

    @Test
    void pledge() throws Exception {
        runBatchJob("pledge");
    }

    @Test
    void payablePromptToReceive() throws Exception {
        runBatchJob("receive");
    }

    @Test
    void receiveSubRangesOfOneBill() throws Exception {
        // The two records share every field but the sub-range and the amount, so they differ only
        // in what the bank is asked about that bill.
        String record = "\"draftType\": \"AC01\", \"billNo\": \"R7\", \"grdBag\": \"1\", \"bankBatchSeqId\": \"RB7\"";
        List<NotePayableInfo> records = run("receive", withRecords(example("receive"), "["
                + "{" + record + ", \"startNo\": \"1\", \"endNo\": \"100\", \"amount\": 100},"
                + "{" + record + ", \"startNo\": \"101\", \"endNo\": \"200\", \"amount\": 0}]"));
        assertEquals(PaymentState.SUCCESS, records.get(0).getPaymentState());
        assertEquals(PaymentState.FAIL, records.get(1).getPaymentState());
        // Different keys show that each sub-range of bill R7 gets its own outcome, not one shared
        // result for the bill.
        assertNotEquals(records.get(0).getBankRefKey(), records.get(1).getBankRefKey());
    }

    @Test
    void sign() throws Exception {
        List<NoteReceivableInfo> records = run("sign", example("sign"));
        assertEquals(PaymentState.SUCCESS, records.get(0).getPaymentState());
        assertEquals(PaymentState.SUCCESS, records.get(1).getPaymentState());
        assertNotNull(records.get(1).getBankRefKey());
        // The sign query never matches a row without a bill number, so that record stays SUBMITED.
        assertEquals(PaymentState.SUBMITED, records.get(2).getPaymentState());
    }

    @Test
    void signTypeTable() throws Exception {
        List<NoteReceivableInfo> unsupported = context(withRecords(example("sign"),
                "[{\"operationCode\": \"99\", \"billNo\": \"S1\", \"bankBatchSeqId\": \"SB9\"}]"), NoteReceivableInfo.class);
        RuntimeException e = assertThrows(RuntimeException.class, () -> new SigninImpl().doBiz(new BankNoteReceivableRequest(unsupported)));
        // The exception message must name the rejected operation code 99.
        assertTrue(e.getMessage().contains("99"), e.getMessage());
        // A null obssid shows that the record got no batch identifier when doBiz was refused.
        assertNull(unsupported.get(0).getObssid());

        // 11 (guarantee endorsement) is signed but not queried.
        List<NoteReceivableInfo> guarantee = context(withRecords(example("sign"), "[{\"operationCode\": \"11\", \"obssid\": \"B1\"}]"),
                NoteReceivableInfo.class);
        // Packing the query throws even though the record already carries obssid B1.
        assertThrows(RuntimeException.class, () -> new QuerySignImpl().pack(new BankNoteReceivableRequest(guarantee), ""));
    }

    /**
     * Packs the records (which uploads their file) and returns the uploaded file's record lines,
     * each split into its fields.
     */
    private static String[][] uploadedRecords(AbstractNoteReceivableImpl impl, String job, String recordsJson) throws Exception {
        List<NoteReceivableInfo> records = context(withRecords(example(job), recordsJson), NoteReceivableInfo.class);
        // The empty second argument is the same value that every pack call in these tests passes.
        String message = impl.pack(new BankNoteReceivableRequest(records), "");
        // The message is parsed as UTF-8 because the uploaded file is decoded in UTF-8 below.
        String fileName = JDomExtUtils.string2Root(message, "UTF-8").getChild("Transaction_Body").getChild("request")
                .getChild("FILE_LIST_PACK").getChild("FILE_INFO").getChildText("FILE_NAME");
        String[] lines = new String(frontMachine.bank.files.get(fileName), StandardCharsets.UTF_8).split("\r\n");
        // The first line is skipped as a header. The limit of -1 keeps trailing empty fields, so
        // "P1|106||" gives four fields, not two, and the slices below can be indexed.
        return Arrays.stream(lines).skip(1).map(line -> line.split("\\|", -1)).toArray(String[][]::new);
    }

    @Test
    void uploadFileLayout() throws Exception {
        String[] endorsed = uploadedRecords(new EndorseImpl(), "endorse",
                "[{\"bankSerialNo\": \"1\", \"billNo\": \"E1\", \"amount\": 5, \"startNo\": \"7\", \"endNo\": \"9\", \"bankBatchSeqId\": \"EB\"}]")[0];
        // With amount 5, startNo 7 and endNo 9, the slice at indexes 14 to 17 is expected to hold
        // 5 at index 15 and 0 in the other three places.
        assertArrayEquals(new String[] {"0", "5", "0", "0"}, Arrays.copyOfRange(endorsed, 14, 18));

        String sameBank = "\"acceptorBankCnaps\": \"105\", \"payeeBankCnaps\": \"105\", \"payeeAccNo\": \"P1\"";
        String otherBank = "\"acceptorBankCnaps\": \"105\", \"payeeBankCnaps\": \"106\", \"payeeAccNo\": \"P1\"";
        String[][] discounted = uploadedRecords(new DiscountImpl(), "discount", "["
                + "{\"billNo\": \"D1\", " + sameBank + ", \"discountType\": \"2\", \"discountAccNo\": \"IN1\", \"discountAccName\": \"In\"},"
                + "{\"billNo\": \"D2\", " + otherBank + ", \"discountType\": \"1\", \"discountAccNo\": \"IN1\", \"discountAccName\": \"In\"}]");
        // When both CNAPS codes are 105, index 25 is expected to be "0" rather than the payee
        // account P1. Index 27 is expected to be the literal text "null", and indexes 29 and 30
        // carry the discount account for type 2.
        assertArrayEquals(new String[] {"0", "105", "null", "2", "IN1", "In"}, Arrays.copyOfRange(discounted[0], 25, 31));
        // For payee bank 106 the payee account P1 is kept, and for type 1 the discount account
        // fields are expected to be empty even though the input gives them.
        assertArrayEquals(new String[] {"P1", "106", "null", "1", "", ""}, Arrays.copyOfRange(discounted[1], 25, 31));
    }

    @Test
    void uploadWhoseMd5DoesNotMatchEndsUnknown() throws Exception {
        List<NoteReceivableInfo> records = context(example("endorse"), NoteReceivableInfo.class);
        BankNoteReceivableRequest request = new BankNoteReceivableRequest(records);
        EndorseImpl impl = new EndorseImpl();
        String message = impl.pack(request, "");
        // Every stored upload is overwritten after pack, so the bytes the bank holds no longer
        // match the MD5 that the packed message carries.
        frontMachine.bank.files.replaceAll((name, content) -> "header\r\n1|tampered".getBytes(StandardCharsets.UTF_8));

        impl.parse(request, impl.doBussiness(message));
        // A mismatch is expected to leave the outcome UNKNOWN with status BK03, not FAIL.
        assertEquals(PaymentState.UNKNOWN, records.get(0).getPaymentState());
        assertEquals("BK03", records.get(0).getBankStatusCode());
        assertTrue(records.stream().allMatch(info -> info.getObssid() == null));
    }
}
