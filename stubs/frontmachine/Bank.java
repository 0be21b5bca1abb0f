package frontmachine;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;

import org.jdom2.Element;

/**
 * Stand-in for the bank behind the front machine. It answers each transaction code from the
 * request and from what it has recorded in memory: uploaded files, batches of rows, payments,
 * undos. A row is accepted when its bill number is present and its amount (where the row has one)
 * is a positive number; otherwise it is rejected with code 20 or 21 and the reason. An undo is
 * accepted only when it names a recorded transaction that is not undone yet (22, 23 otherwise).
 * The acceptance agreements come from the JSON file that the setting bank.agreements names
 * (default stubs/agreements.json): agreement ID to its rows, each row its reply fields.
 */
public class Bank {
    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;

    /**
     * Where each batch type keeps its fields in the upload file, as its class writes them: serial
     * number, bill number, amount, sub-range start and end, counterparty account; -1 for none.
     */
    private static final Map<String, int[]> LAYOUTS = Map.of(
            "SIGN", new int[] {0, 1, -1, 2, 3, 4},
            "0002", new int[] {0, 1, 15, 16, 17, 11},
            "0003", new int[] {0, 1, 8, 2, 3, 25},
            "0006", new int[] {0, 1, 4, 2, 3, -1},
            "0013", new int[] {0, 1, 13, 14, 15, 9});

    /**
     * The success code that each batch type's query reads.
     */
    private static final Map<String, String> SUCCESS = Map.of("SIGN", "0002", "0002", "14", "0003", "17", "0006", "14", "0013", "14");

    /**
     * For each batch query: the batch type it reads and the name of its reply groups.
     */
    private static final Map<String, String[]> BATCH_QUERIES = Map.of(
            "P1CPEQ522", new String[] {"SIGN", "BkPjxx_GRP"},
            "P1CPEQ512", new String[] {"0002", "BkPjxx_GRP"},
            "P1CPEQ518", new String[] {"0003", "Rslt_GRP"},
            "P1CPEQ514", new String[] {"0013", "BkPjxx_GRP"},
            "P1CPEQ510", new String[] {"0006", "BkPjxx_GRP"});

    public final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<Map<String, String>>> batches = new HashMap<>();
    private final Map<String, Map<String, String>> transactions = new HashMap<>();
    private final List<Map<String, String>> payments = new ArrayList<>();
    private final List<Map<String, String>> undos = new ArrayList<>();
    private final Set<String> undone = new HashSet<>();
    private long counter;

    /**
     * A bank-level failure: the reply header carries its code and message.
     */
    private static class Refusal extends RuntimeException {
        private final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    synchronized String store(String name, byte[] content) {
        String stored = "F" + (++counter) + "_" + name;
        files.put(stored, content);
        return stored;
    }

    synchronized String answer(String txCode, Element request, String charset) {
        Element root = new Element("Transaction");
        Element header = JDomExtUtils.addChild(root, "Transaction_Header");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element response = JDomExtUtils.addChild(body, "response");
        String code = CommonParser.BANK_SUCCESS;
        String message = "success";
        try {
            transact(txCode, request, Charset.forName(charset), body, response);
        } catch (Refusal e) {
            code = e.code;
            message = e.getMessage();
            body.removeContent();
        }
        JDomExtUtils.addChild(header, "Txn_Cd", txCode);
        JDomExtUtils.addChild(header, "Rsp_Cd", code);
        JDomExtUtils.addChild(header, "Rsp_Msg", message);
        return JDomExtUtils.root2String(root, charset);
    }

    private void transact(String txCode, Element request, Charset charset, Element body, Element response) {
        if (BATCH_QUERIES.containsKey(txCode)) {
            String[] query = BATCH_QUERIES.get(txCode);
            List<Map<String, String>> rows = batches.get(query[0] + text(request, "Btch_No"));
            if (rows == null) {
                throw new Refusal("BK05", "no batch " + text(request, "Btch_No"));
            }
            rows.forEach(row -> group(response, query[1], row));
            return;
        }
        switch (txCode) {
            case "P1CPEN023":
                batch("SIGN", request, charset, response);
                break;
            case "P1CPEN021":
                batch(text(request, "Btch_Txn_Tp"), request, charset, response);
                break;
            case "P1CPEN011":
                for (Element g : request.getChildren("G_GROUP")) {
                    Map<String, String> row = row(text(g, "Bill_No"), text(g, "SbBll_Rng_Strt_SN"), text(g, "SbBll_Rng_End_SN"),
                            text(g, "Txn_SN"), text(g, "Bl_Aply_Amt"), text(g, "Aply_Psn_AccNo"));
                    record(row, "17", check(row.get("Bill_No"), row.get("TxnAmt")));
                    payments.add(row);
                    JDomExtUtils.addChild(JDomExtUtils.addChild(response, "G_GROUP"), "TxnSrlNo", row.get("TxnSrlNo"));
                }
                break;
            case "P1CPEQ528":
                for (Map<String, String> row : payments) {
                    String date = row.get("Pltfrm_Dt");
                    if (row.get("Bill_No").equals(text(request, "Bill_No"))
                            && date.compareTo(text(request, "Enqr_StDt")) >= 0 && date.compareTo(text(request, "QRY_END_DT")) <= 0) {
                        group(response, "Rslt_GRP", row);
                    }
                }
                break;
            case "P1CPEN015":
                undo(request, response);
                break;
            case "P1CPEQ520":
                undos.stream().filter(row -> row.get("Bill_No").equals(text(request, "Bill_No")))
                        .forEach(row -> group(response, "BkPjxx_GRP", row));
                break;
            case "P1CPEN010":
                for (Element detail : request.getChildren("Bkqqhptxss_GRP")) {
                    trial(detail, JDomExtUtils.addChild(response, "Bkhptxss_GRP"));
                }
                break;
            case "P1CPEQ572":
                agreements().keySet().forEach(id -> JDomExtUtils.addChild(JDomExtUtils.addChild(response, "Rslt_GRP"), "Bill_Acpt_Agrm_ID", id));
                break;
            case "P1CPEQ573":
                agreementPage(request, body, response);
                break;
            default:
                throw new Refusal("BK00", "unsupported transaction " + txCode);
        }
    }

    /**
     * P1CPEN021 and P1CPEN023: checks the named upload file against its MD5 and record count, then
     * records its rows under a new batch number.
     */
    private void batch(String type, Element request, Charset charset, Element response) {
        int[] layout = LAYOUTS.get(type);
        if (layout == null) {
            throw new Refusal("BK01", "unsupported batch type " + type);
        }
        Element fileInfo = request.getChild("FILE_LIST_PACK") == null ? null : request.getChild("FILE_LIST_PACK").getChild("FILE_INFO");
        String name = fileInfo == null ? "" : text(fileInfo, "FILE_NAME");
        byte[] file = files.get(name);
        if (file == null) {
            throw new Refusal("BK02", "no uploaded file " + name);
        }
        String md5 = md5(file);
        if (!md5.equals(text(fileInfo, "Msg_Smy")) || !md5.equals(text(request, "MD5_Val"))) {
            throw new Refusal("BK03", "MD5 of " + name + " is " + md5);
        }
        String[] lines = new String(file, charset).split("\r\n", -1);
        if (!String.valueOf(lines.length - 1).equals(text(request, "Txn_Tdnum"))) {
            throw new Refusal("BK04", name + " holds " + (lines.length - 1) + " records, not " + text(request, "Txn_Tdnum"));
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split("\\|", -1);
            Map<String, String> row = row(at(f, layout[1]), at(f, layout[3]), at(f, layout[4]), at(f, layout[0]),
                    layout[2] < 0 ? "0" : at(f, layout[2]), at(f, layout[5]));
            String[] refusal = check(row.get("Bill_No"), layout[2] < 0 ? null : row.get("TxnAmt"));
            if ("SIGN".equals(type)) {
                row.put("Txn_Rslt_TpCd", refusal == null ? SUCCESS.get(type) : "0001");
                record(row, null, refusal);
                row.put("Pltfrm_Txn_Tms", row.get("TxnSrlNo"));
                row.put("SignToAcpt_Dt", row.get("Pltfrm_Dt"));
            } else {
                record(row, SUCCESS.get(type), refusal);
            }
            rows.add(row);
        }
        String batchNo = "B" + (++counter);
        batches.put(type + batchNo, rows);
        JDomExtUtils.addChild(response, "Btch_No", batchNo);
    }

    /**
     * P1CPEN015: records the undo, accepted only when Ori_Pltfrm_TrcNo names a recorded
     * transaction that is not undone yet.
     */
    private void undo(Element request, Element response) {
        String original = text(request, "Ori_Pltfrm_TrcNo");
        Map<String, String> row = row(text(request, "Bill_No"), text(request, "SbBll_Rng_Strt_SN"), text(request, "SbBll_Rng_End_SN"),
                "", "0", text(request, "Aply_Psn_AccNo"));
        String[] refusal = null;
        if (!transactions.containsKey(original)) {
            refusal = new String[] {"22", "no transaction " + original};
        } else if (undone.contains(original)) {
            refusal = new String[] {"23", "transaction " + original + " is already undone"};
        }
        record(row, "12", refusal);
        if (refusal == null) {
            undone.add(original);
        }
        undos.add(row);
        JDomExtUtils.addChild(response, "TxnSrlNo", row.get("TxnSrlNo"));
    }

    /**
     * P1CPEN010 for one detail: interest days from the application date to the due date, plus the
     * days that move a due date on a weekend to the Monday; the interest on a 360-day year.
     */
    private static void trial(Element detail, Element group) {
        BigDecimal amount;
        BigDecimal rate;
        LocalDate due;
        LocalDate applied;
        try {
            amount = new BigDecimal(text(detail, "Bl_Aply_Amt"));
            rate = new BigDecimal(text(detail, "Bl_Dsct_IntRt"));
            due = LocalDate.parse(text(detail, "Bill_ExDat"), DATE);
            applied = LocalDate.parse(text(detail, "Bl_Dsct_Aply_Dt"), DATE);
        } catch (RuntimeException e) {
            throw new Refusal("BK06", "unreadable detail of bill " + text(detail, "Bill_No") + ": " + e.getMessage());
        }
        int adjust = due.getDayOfWeek() == DayOfWeek.SATURDAY ? 2 : due.getDayOfWeek() == DayOfWeek.SUNDAY ? 1 : 0;
        long days = ChronoUnit.DAYS.between(applied, due) + adjust;
        BigDecimal interest = amount.multiply(rate).multiply(BigDecimal.valueOf(days)).divide(BigDecimal.valueOf(36000), 2, RoundingMode.HALF_UP);
        JDomExtUtils.addChild(group, "Bill_No", text(detail, "Bill_No"));
        JDomExtUtils.addChild(group, "SbBll_Rng_Strt_SN", text(detail, "SbBll_Rng_Strt_SN"));
        JDomExtUtils.addChild(group, "SbBll_Rng_End_SN", text(detail, "SbBll_Rng_End_SN"));
        JDomExtUtils.addChild(group, "IntAr_Dys", String.valueOf(days));
        JDomExtUtils.addChild(group, "Int_Adj_Dys", String.valueOf(adjust));
        JDomExtUtils.addChild(group, "RecInt", interest.toPlainString());
        JDomExtUtils.addChild(group, "ActCashPymt_Amt", amount.subtract(interest).toPlainString());
    }

    /**
     * P1CPEQ573: one page of one agreement's rows, pages counted from 0, with the page's row count.
     */
    private static void agreementPage(Element request, Element body, Element response) {
        List<Map<String, String>> rows = agreements().get(text(request, "Bill_Acpt_Agrm_ID"));
        if (rows == null) {
            throw new Refusal("BK07", "no agreement " + text(request, "Bill_Acpt_Agrm_ID"));
        }
        int size = Integer.parseInt(text(request, "Pg_Sz"));
        int from = Math.min(rows.size(), Integer.parseInt(text(request, "Pg_No")) * size);
        List<Map<String, String>> page = rows.subList(from, Math.min(rows.size(), from + size));
        page.forEach(row -> group(response, "Rslt_GRP", row));
        JDomExtUtils.addChild(body, "EnqrRet_Rslt_Rcrd_Num", String.valueOf(page.size()));
    }

    private static Map<String, List<Map<String, String>>> agreements() {
        File file = new File(System.getProperty("bank.agreements", "stubs/agreements.json"));
        try {
            return new ObjectMapper().readValue(file, new TypeReference<LinkedHashMap<String, List<Map<String, String>>>>() { });
        } catch (IOException e) {
            throw new Refusal("BK08", "agreements unreadable: " + file + " " + e.getMessage());
        }
    }

    private static Map<String, String> row(String billNo, String start, String end, String serialNo, String amount, String accNo) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("Bill_No", billNo);
        row.put("SbBll_Rng_Strt_SN", start);
        row.put("SbBll_Rng_End_SN", end);
        row.put("Txn_SN", serialNo);
        row.put("TxnAmt", amount);
        row.put("SignToAcpt_Psn_AccNo", accNo);
        return row;
    }

    private static String[] check(String billNo, String amount) {
        if (billNo.isEmpty()) {
            return new String[] {"20", "bill number missing"};
        }
        if (amount != null && !positive(amount)) {
            return new String[] {"21", "amount " + amount + " is not a positive number"};
        }
        return null;
    }

    private static boolean positive(String amount) {
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Gives the row its own serial number and platform date, and its status: the success code, or
     * the refusal's code with its reason; a null success code leaves TRN_ST_CD out.
     */
    private void record(Map<String, String> row, String successCode, String[] refusal) {
        if (successCode != null) {
            row.put("TRN_ST_CD", refusal == null ? successCode : refusal[0]);
        }
        row.put("EBill_Bl_StCd", refusal == null ? "CS02" : "CS01");
        row.put("EBill_Bl_Crcl_IndCd", refusal == null ? "TF0301" : refusal[1]);
        row.put("Txn_RsltCmnt", refusal == null ? "accepted" : refusal[1]);
        row.put("TxnSrlNo", "T" + (++counter));
        row.put("Pltfrm_Dt", LocalDate.now().format(DATE));
        transactions.put(row.get("TxnSrlNo"), row);
    }

    private static void group(Element response, String name, Map<String, String> row) {
        Element group = JDomExtUtils.addChild(response, name);
        row.forEach((field, value) -> JDomExtUtils.addChild(group, field, value));
    }

    private static String text(Element parent, String name) {
        String value = parent.getChildTextTrim(name);
        return value == null ? "" : value;
    }

    private static String at(String[] fields, int index) {
        return index < 0 || index >= fields.length ? "" : fields[index];
    }

    private static String md5(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
