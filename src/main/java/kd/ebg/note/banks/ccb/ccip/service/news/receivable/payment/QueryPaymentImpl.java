/*
 * Asks the bank for the outcome of a submitted receivable-note payment and maps the returned
 * transaction status onto the note. pack logs in and builds a Transaction XML. The request element
 * in that XML names the first note's draft type, bill number, sub-bill range and a date window.
 * parse unwraps the front-end response and checks the bank status. It then walks the result
 * groups, updating only the first note of the request and only from groups whose serial number
 * equals that note's obssid.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.ccb.ccip.service.news.LoginUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CCBHCBankResponse;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonPacker;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.PackerUtil;
import kd.ebg.note.business.noteReceivable.atomic.AbstractQueryNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.util.EBGNoteReceivableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.jdom2.Element;

public class QueryPaymentImpl extends AbstractQueryNoteReceivableImpl {
    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(NoteReceivableInfo noteReceivableInfo) {
        return false;
    }

    @Override
    public String pack(BankNoteReceivableRequest bankNoteReceivableRequest, String extra) {
        // Login must run before packing so the query is sent within a session.
        LoginUtils.login();
        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();
        // Only the first note is queried, and the request must contain at least one note, since
        // index 0 is read unchecked.
        NoteReceivableInfo noteReceivableInfo = receivableInfos[0];
        Element Transaction = new Element("Transaction");
        Element Transaction_Body = JDomExtUtils.addChild(Transaction,"Transaction_Body");
        Element Transaction_Head = CommonPacker.packCommonHeader("P1CPEQ528", Sequence.genSequence());

        Element request = PackerUtil.packComEntity(Sequence.genSequence(),"","0","200");
        JDomUtils.addChild(Transaction_Body,request);

        Transaction.addContent(Transaction_Head);

        JDomExtUtils.addChildCDData(request,"ExgBill_Plc_Bl_CtCd", noteReceivableInfo.getDraftType());
        JDomExtUtils.addChildCDData(request,"Bill_No", noteReceivableInfo.getBillNo());
        String grdBag = noteReceivableInfo.getGrdBag();
        // Same range rule as the submit request: with an empty grdBag the range is sent as 0 to 0,
        // otherwise the note's start and end numbers are used.
        if(StringUtils.isEmpty(grdBag)) {
            JDomExtUtils.addChildCDData(request,"SbBll_Rng_Strt_SN","0");
            JDomExtUtils.addChildCDData(request,"SbBll_Rng_End_SN","0");
        }else{
            JDomExtUtils.addChildCDData(request,"SbBll_Rng_Strt_SN", noteReceivableInfo.getStartNo());
            JDomExtUtils.addChildCDData(request,"SbBll_Rng_End_SN", noteReceivableInfo.getEndNo());
        }
        // Start and end dates both come from the note's submit success time, so the query window
        // covers that single day.
        JDomExtUtils.addChildCDData(request,"Enqr_StDt", LocalDateUtil.formatDate(noteReceivableInfo.getSubmitSuccessTime()));
        JDomExtUtils.addChildCDData(request,"QRY_END_DT", LocalDateUtil.formatDate(noteReceivableInfo.getSubmitSuccessTime()));

        return JDomExtUtils.root2String(Transaction, RequestContextUtils.getCharset());
    }


    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest bankNoteReceivableRequest, String responseStr) {
        List<NoteReceivableInfo> noteReceivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();

        // 金蝶前置机异常
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(responseStr);
        // A front-end failure throws with its code and message and leaves every note unchanged.
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。。", "QueryPaymentImpl_0", "ebg-note-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode(),frontResp.getResponseMessage()));
        }

        // 返回银行报文
        responseStr = frontResp.getBankMsg();

        CCBHCBankResponse resp = CommonParser.getBankPreResponse(responseStr);
        if (!resp.isSuccess()) {
            // A bank-side error keeps the notes in UNKNOWN, so the query can be retried rather
            // than the note being failed.
            EBGNoteReceivableUtils.setPaymentState(noteReceivableInfos, PaymentState.UNKNOWN, resp.getResponseCode(),resp.getResponseMessage());
        } else {
            Element root = JDomExtUtils.string2Root(responseStr,RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root,"Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body,"response");
            List<Element> Rslt_GRP = response.getChildren("Rslt_GRP");
            // Results are applied only to the first note of the list, which is also the note that
            // pack described.
            NoteReceivableInfo noteReceivableInfo = noteReceivableInfos.get(0);
            String TxnSrlNo, startNo, endNo, statusCode, noteStatusCode, circulationInd, bankRefDate, bankRefKey;
            for(Element e : Rslt_GRP){
                TxnSrlNo = JDomUtils.getChildTextTrim(e, "TxnSrlNo");
                // Groups whose TxnSrlNo differs from the note's obssid are skipped. If no group
                // matches, the note keeps the state it already had.
                if(!TxnSrlNo.equals(noteReceivableInfo.getObssid())){
                    continue;
                }
                startNo = JDomUtils.getChildTextTrim(e, "SbBll_Rng_Strt_SN");
                endNo = JDomUtils.getChildTextTrim(e, "SbBll_Rng_End_SN");
                statusCode = JDomUtils.getChildTextTrim(e,"TRN_ST_CD");//状态
                noteStatusCode = JDomUtils.getChildTextTrim(e,"EBill_Bl_StCd");//票据状态
                circulationInd = JDomUtils.getChildTextTrim(e, "EBill_Bl_Crcl_IndCd");//票据流通状态标志
                bankRefDate = JDomUtils.getChildTextTrim(e, "Pltfrm_Dt");//平台日期
                bankRefKey = JDomUtils.getChildTextTrim(e, "TxnSrlNo");//业务流水号

                // Reference key, platform date, circulation flag and note status are stored for
                // every matched group before the status branch. They therefore update even when
                // the state ends as FAIL or UNKNOWN.
                noteReceivableInfo.setBankRefKey(bankRefKey);
                noteReceivableInfo.setBankRefDate(bankRefDate);
                noteReceivableInfo.setCirStatus(circulationInd);
                noteReceivableInfo.setNoteStatus(noteStatusCode);

                // Code 17 gives SUCCESS and is the only branch that copies the returned sub-bill
                // range onto the note. Codes 15 and 20 to 25 give FAIL, with the circulation flag
                // as the message. Codes 00, 01, 02, 04 and 10 give SUBMITED, so a later query is
                // still needed. Any other code, such as 05, gives UNKNOWN, with the flag placed in
                // the message.
                if(statusCode.equals("17")) {
                    EBGNoteReceivableUtils.setPaymentState(noteReceivableInfo, PaymentState.SUCCESS, statusCode,ResManager.loadKDString("签收成功", "QueryDiscountImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]));
                    noteReceivableInfo.setStartNo(startNo);noteReceivableInfo.setEndNo(endNo);
                }else if(statusCode.equals("20") || statusCode.equals("21") || statusCode.equals("22") || statusCode.equals("23")){
                    EBGNoteReceivableUtils.setPaymentState(noteReceivableInfo, PaymentState.FAIL, statusCode,circulationInd);
                }else if(statusCode.equals("24") || statusCode.equals("25") || statusCode.equals("15")){
                    EBGNoteReceivableUtils.setPaymentState(noteReceivableInfo, PaymentState.FAIL, statusCode,circulationInd);
                }else if(statusCode.equals("02") || statusCode.equals("01") || statusCode.equals("00") || statusCode.equals("04") || statusCode.equals("10")){
                    EBGNoteReceivableUtils.setPaymentState(noteReceivableInfo, PaymentState.SUBMITED, statusCode,ResManager.loadKDString("银行已接收", "QueryDiscountImpl_4", "ebg-note-banks-ccb-ccip", new Object[0]));
                }else{
                    EBGNoteReceivableUtils.setPaymentState(noteReceivableInfo, PaymentState.UNKNOWN, statusCode,String.format(ResManager.loadKDString("提示收票状态未知%s。", "QueryDiscountImpl_5", "ebg-note-banks-ccb-ccip", new Object[0]),circulationInd));
                }
            }
        }
        // The whole list is returned, with changes only on its first element; if several groups
        // match, the last one's values win.
        return noteReceivableInfos;
    }

    public int getBatchSize() {
        return 0;
    }
}
