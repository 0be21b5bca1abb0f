package kd.ebg.note.banks.ccb.ccip.service.news.receivable;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.business.noteReceivable.util.EBGNoteReceivableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.jdom2.Element;

/**
 * Copies one bank result row onto a NoteReceivableInfo and sets its payment state from TRN_ST_CD.
 * Both methods use the same field mapping and the same failure and pending code lists. They differ
 * only in which code counts as success.
 */
public class ParserUtil {

    /**
     * In this method "17" is the success code. The failure and pending lists are the same as in
     * parse4Endorse, so change them in both places.
     */
    public static void parseData4One(NoteReceivableInfo info, Element list) {
        String startNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_Strt_SN");
        String endNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_End_SN");
        String BkFlag2 = JDomUtils.getChildTextTrim(list, "TRN_ST_CD");
        String BkFlag1 = JDomUtils.getChildTextTrim(list, "EBill_Bl_StCd");
        String BkSumry = JDomUtils.getChildTextTrim(list, "EBill_Bl_Crcl_IndCd");
        String bankRefDate = JDomUtils.getChildTextTrim(list, "Pltfrm_Dt");
        String bankRefKey = JDomUtils.getChildTextTrim(list, "TxnSrlNo");

        // Reference key, date, statuses and sub-bill range are copied before any state branch.
        // They are therefore set on every outcome, including UNKNOWN.
        info.setBankRefKey(bankRefKey);
        info.setBankRefDate(bankRefDate);
        info.setCirStatus(BkSumry);
        info.setNoteStatus(BkFlag1);
        info.setStartNo(startNo);
        info.setEndNo(endNo);
        if (BkFlag2.equals("17")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUCCESS, BkFlag2, ResManager.loadKDString("签收成功", "QueryDiscountImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]));
            return;
        }
        // Failures split on isRefuse: 20 to 23 set "0", while 24, 25 and 15 set "1". Both groups
        // pass the circulation indicator as the state message.
        if (BkFlag2.equals("20") || BkFlag2.equals("21") || BkFlag2.equals("22") || BkFlag2.equals("23")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.FAIL, BkFlag2, BkSumry);
            info.setIsRefuse("0");
            return;
        }
        if (BkFlag2.equals("24") || BkFlag2.equals("25") || BkFlag2.equals("15")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.FAIL, BkFlag2, BkSumry);
            info.setIsRefuse("1");
            return;
        }
        // These five codes set SUBMITED with isRefuse "0". Any code not listed falls through to
        // UNKNOWN, and that branch leaves isRefuse at whatever value info already had.
        if ((BkFlag2.equals("02")) || (BkFlag2.equals("01")) || (BkFlag2.equals("00")) || (BkFlag2.equals("04")) || (BkFlag2.equals("10"))) {
            info.setIsRefuse("0");
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUBMITED, BkFlag2, ResManager.loadKDString("银行已接收", "QueryDiscountImpl_4", "ebg-note-banks-ccb-ccip", new Object[0]));
            return;
        } else {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.UNKNOWN, BkFlag2, String.format(ResManager.loadKDString("提示收票状态未知%s。", "QueryDiscountImpl_5", "ebg-note-banks-ccb-ccip", new Object[0]), BkSumry));
        }
    }

    /**
     * Same as parseData4One, except "14" is the success code. A "17" status here matches no list
     * and ends up UNKNOWN.
     */
    public static void parse4Endorse(NoteReceivableInfo info, Element list) {
        String startNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_Strt_SN");
        String endNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_End_SN");
        String BkFlag2 = JDomUtils.getChildTextTrim(list, "TRN_ST_CD");
        String BkFlag1 = JDomUtils.getChildTextTrim(list, "EBill_Bl_StCd");
        String BkSumry = JDomUtils.getChildTextTrim(list, "EBill_Bl_Crcl_IndCd");
        String bankRefDate = JDomUtils.getChildTextTrim(list, "Pltfrm_Dt");
        String bankRefKey = JDomUtils.getChildTextTrim(list, "TxnSrlNo");

        info.setBankRefKey(bankRefKey);
        info.setBankRefDate(bankRefDate);
        info.setCirStatus(BkSumry);
        info.setNoteStatus(BkFlag1);
        info.setStartNo(startNo);
        info.setEndNo(endNo);
        if (BkFlag2.equals("14")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUCCESS, BkFlag2, ResManager.loadKDString("签收成功", "QueryDiscountImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]));
            return;
        }
        if (BkFlag2.equals("20") || BkFlag2.equals("21") || BkFlag2.equals("22") || BkFlag2.equals("23")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.FAIL, BkFlag2, BkSumry);
            info.setIsRefuse("0");
            return;
        }
        if (BkFlag2.equals("24") || BkFlag2.equals("25") || BkFlag2.equals("15")) {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.FAIL, BkFlag2, BkSumry);
            info.setIsRefuse("1");
            return;
        }
        if ((BkFlag2.equals("02")) || (BkFlag2.equals("01")) || (BkFlag2.equals("00")) || (BkFlag2.equals("04")) || (BkFlag2.equals("10"))) {
            info.setIsRefuse("0");
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUBMITED, BkFlag2, ResManager.loadKDString("银行已接收", "QueryDiscountImpl_4", "ebg-note-banks-ccb-ccip", new Object[0]));
            return;
        } else {
            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.UNKNOWN, BkFlag2, String.format(ResManager.loadKDString("提示收票状态未知%s。", "QueryDiscountImpl_5", "ebg-note-banks-ccb-ccip", new Object[0]), BkSumry));
        }
    }
}
