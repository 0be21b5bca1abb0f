/*
 * Maps one CCB CCIP response group element onto a NoteReceivableInfo. Each method copies the
 * sub-bill serial range, note status, circulation indicator, platform date and transaction serial
 * number from the element's children. It then picks a payment state from the TRN_ST_CD transaction
 * status code. The two methods run the same steps and differ only in the code treated as success:
 * "17" for parseData4One and "14" for parse4Endorse. Callers pass the info to fill and the group
 * element; nothing is returned and no state is kept between calls.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.business.noteReceivable.util.EBGNoteReceivableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.jdom2.Element;

public class ParserUtil {

    /**
     * Fields are written to info before the status is checked, so every branch, including UNKNOWN,
     * leaves the range, statuses and bank reference on the info. Branches are tried in order and
     * each returns, so exactly one payment state is set.
     */
    public static void parseData4One(NoteReceivableInfo info, Element list) {
        String startNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_Strt_SN");
        String endNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_End_SN");
        String statusCode = JDomUtils.getChildTextTrim(list, "TRN_ST_CD");
        String noteStatusCode = JDomUtils.getChildTextTrim(list, "EBill_Bl_StCd");
        String circulationInd = JDomUtils.getChildTextTrim(list, "EBill_Bl_Crcl_IndCd");
        String bankRefDate = JDomUtils.getChildTextTrim(list, "Pltfrm_Dt");
        String bankRefKey = JDomUtils.getChildTextTrim(list, "TxnSrlNo");

        info.setBankRefKey(bankRefKey);
        info.setBankRefDate(bankRefDate);
        info.setCirStatus(circulationInd);
        info.setNoteStatus(noteStatusCode);
        info.setStartNo(startNo);
        info.setEndNo(endNo);
        // Only "17" counts as success here; "14", which parse4Endorse treats as success, falls
        // through to the UNKNOWN branch in this method.
        if (statusCode.equals("17")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUCCESS, statusCode, ResManager.loadKDString("签收成功", "QueryDiscountImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]));
            return;
        }
        // Codes 20 to 23 fail with isRefuse "0", and codes 24, 25 and 15 fail with isRefuse "1".
        // For example, "22" gives FAIL with isRefuse "0" and "15" gives FAIL with isRefuse "1".
        // Both pass the circulation indicator rather than a text as the failure message.
        if (statusCode.equals("20") || statusCode.equals("21") || statusCode.equals("22") || statusCode.equals("23")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.FAIL, statusCode, circulationInd);
            info.setIsRefuse("0");
            return;
        }
        if (statusCode.equals("24") || statusCode.equals("25") || statusCode.equals("15")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.FAIL, statusCode, circulationInd);
            info.setIsRefuse("1");
            return;
        }
        // Codes 00, 01, 02, 04 and 10 give SUBMITED with the localized bank-received text and
        // isRefuse "0".
        if (statusCode.equals("02") || statusCode.equals("01") || statusCode.equals("00") || statusCode.equals("04") || statusCode.equals("10")) {
            info.setIsRefuse("0");
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUBMITED, statusCode, ResManager.loadKDString("银行已接收", "QueryDiscountImpl_4", "ebg-note-banks-ccb-ccip", new Object[0]));
            return;
        } else {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.UNKNOWN, statusCode, String.format(ResManager.loadKDString("提示收票状态未知%s。", "QueryDiscountImpl_5", "ebg-note-banks-ccb-ccip", new Object[0]), circulationInd));
        }
    }

    /**
     * Same extraction, branch order and isRefuse rules as parseData4One, except that "14" is the
     * success code, so a "17" here ends in UNKNOWN.
     */
    public static void parse4Endorse(NoteReceivableInfo info, Element list) {
        String startNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_Strt_SN");
        String endNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_End_SN");
        String statusCode = JDomUtils.getChildTextTrim(list, "TRN_ST_CD");
        String noteStatusCode = JDomUtils.getChildTextTrim(list, "EBill_Bl_StCd");
        String circulationInd = JDomUtils.getChildTextTrim(list, "EBill_Bl_Crcl_IndCd");
        String bankRefDate = JDomUtils.getChildTextTrim(list, "Pltfrm_Dt");
        String bankRefKey = JDomUtils.getChildTextTrim(list, "TxnSrlNo");

        info.setBankRefKey(bankRefKey);
        info.setBankRefDate(bankRefDate);
        info.setCirStatus(circulationInd);
        info.setNoteStatus(noteStatusCode);
        info.setStartNo(startNo);
        info.setEndNo(endNo);
        if (statusCode.equals("14")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUCCESS, statusCode, ResManager.loadKDString("签收成功", "QueryDiscountImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]));
            return;
        }
        if (statusCode.equals("20") || statusCode.equals("21") || statusCode.equals("22") || statusCode.equals("23")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.FAIL, statusCode, circulationInd);
            info.setIsRefuse("0");
            return;
        }
        if (statusCode.equals("24") || statusCode.equals("25") || statusCode.equals("15")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.FAIL, statusCode, circulationInd);
            info.setIsRefuse("1");
            return;
        }
        if (statusCode.equals("02") || statusCode.equals("01") || statusCode.equals("00") || statusCode.equals("04") || statusCode.equals("10")) {
            info.setIsRefuse("0");
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUBMITED, statusCode, ResManager.loadKDString("银行已接收", "QueryDiscountImpl_4", "ebg-note-banks-ccb-ccip", new Object[0]));
            return;
        } else {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.UNKNOWN, statusCode, String.format(ResManager.loadKDString("提示收票状态未知%s。", "QueryDiscountImpl_5", "ebg-note-banks-ccb-ccip", new Object[0]), circulationInd));
        }
    }
}
