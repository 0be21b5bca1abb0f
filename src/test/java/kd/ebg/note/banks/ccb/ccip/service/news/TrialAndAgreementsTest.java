/*
 * Runs the discount trial job and the acceptance agreement job through the front machine and
 * checks what they compute. The trial expectations are derived from today's date, so the expected
 * numbers move with the calendar while the rules behind them stay fixed. The agreement tests read
 * the example data, or point the system property bank.agreements at a temporary file. They clear
 * that property in a finally block so that later tests see the example data again.
 */
package kd.ebg.note.banks.ccb.ccip.service.news;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.ebg.note.common.entity.biz.noteinfo.NoteInfoDetail;
import kd.ebg.note.common.entity.biz.notedetail.Detail;

import org.junit.jupiter.api.Test;

/**
 * The discount trial calculation and the acceptance agreement details.
 */
class TrialAndAgreementsTest extends FrontMachineTestBase {

    @Test
    void trialComputesInterestAndPaidOutAmount() throws Exception {
        // The class applies today; a due date on a Monday needs no adjustment, one on a Saturday
        // two days. Amounts and rates are chosen so that the interest is exact.
        LocalDate today = LocalDate.now();
        // next(MONDAY) gives the first Monday strictly after today plus 90 days, so the due date
        // always lies 91 to 97 days ahead.
        LocalDate monday = today.plusDays(90).with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        ObjectNode input = example("trial");
        // N2 falls due five days after that Monday, on a Saturday, which is why its expected
        // interest days are days + 7.
        input.set("details", JsonNodeFactory.instance.arrayNode()
                .add(detail("N1", "100000.00", monday, "1.80"))
                .add(detail("N2", "36000.00", monday.plusDays(5), "1.00")));

        List<NoteInfoDetail> details = run("trial", input);
        long days = ChronoUnit.DAYS.between(today, monday);
        assertEquals(String.valueOf(days), details.get(0).getIntDays());
        // The expected interest is 5 per day on 100000 at 1.80. With 95 days, for example, that is
        // "475.00" interest and "99525.00" paid out.
        assertEquals((5 * days) + ".00", details.get(0).getRecInt());
        assertEquals((100000 - 5 * days) + ".00", details.get(0).getDiscountAmount());
        assertEquals(String.valueOf(days + 7), details.get(1).getIntDays());
        // The expected interest is 1 per day on 36000 at 1.00, so 95 days plus the two adjustment
        // days give "102.00".
        assertEquals((days + 7) + ".00", details.get(1).getRecInt());
        assertEquals((36000 - days - 7) + ".00", details.get(1).getDiscountAmount());
    }

    private static ObjectNode detail(String noteNo, String amount, LocalDate dueDate, String rate) {
        return JsonNodeFactory.instance.objectNode().put("noteNo", noteNo).put("startNo", "0").put("endNo", "0").put("amount", amount)
                .put("dueDate", dueDate.format(DateTimeFormatter.BASIC_ISO_DATE)).put("discountRatePer", rate)
                .put("increaseRate", "0").put("payRateType", "1");
    }

    @Test
    void agreementDetailsOfTheAccountAreMerged() throws Exception {
        List<Detail> details = run("agreements", example("agreements"));
        // Both note numbers must come back, in this order, from the one account's agreements.
        assertEquals(List.of("130010000000120270301000000071", "130010000000120270301000000073"),
                details.stream().map(Detail::getNoteNo).collect(Collectors.toList()));
        assertEquals(List.of("AGR20261101001", "AGR20261115002"), details.stream().map(Detail::getContractNo).collect(Collectors.toList()));
    }

    @Test
    void agreementRowsArePagedPastTwoHundred() throws Exception {
        // The file holds 201 rows, N0 to N200, all under agreement AGR1. The closing joiner wraps
        // them as {"AGR1": [ ... ]}.
        String rows = IntStream.range(0, 201).mapToObj(i -> "{\"Bl_Acpt_Agrm_Bl_No\": \"N" + i + "\", \"Rmtr_AcNoInf\": \"\"}")
                .collect(Collectors.joining(",", "{\"AGR1\": [", "]}"));
        Path file = Files.writeString(Files.createTempFile("agreements", ".json"), rows);
        System.setProperty("bank.agreements", file.toString());
        try {
            List<Detail> details = run("agreements", example("agreements"));
            assertEquals(201, details.size());
            // N200 at index 200 shows that the row after the first 200 was fetched as well.
            assertEquals("N200", details.get(200).getNoteNo());
        } finally {
            // The property is cleared and the file deleted even when an assert fails, so other
            // tests read the example agreements.
            System.clearProperty("bank.agreements");
            Files.delete(file);
        }
    }
}
