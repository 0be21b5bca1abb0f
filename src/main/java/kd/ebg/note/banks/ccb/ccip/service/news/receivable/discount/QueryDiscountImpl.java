/*
 * Asks the bank for the results of a submitted discount batch and copies the matching result rows
 * onto notes. pack logs in and builds a P1CPEQ518 Transaction message keyed by the first note's
 * draft type and Obssid. parse applies the same two-level front-end and bank check as the submit
 * side. It then pairs each note with Rslt_GRP rows by four fields and lets
 * ParserUtil.parseData4One fill each paired note.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.discount;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.ccb.ccip.service.news.LoginUtils;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.ParserUtil;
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

public class QueryDiscountImpl extends AbstractQueryNoteReceivableImpl {

    private final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryDiscountImpl.class);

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
        // Rejects every note in match, and DiscountImpl names this class as its query
        // implementation.
        return false;
    }

    @Override
    public String pack(BankNoteReceivableRequest bankNoteReceivableRequest, String extra) {
        // Login runs before the query message is built.
        LoginUtils.login();
        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();

        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        Element headr = CommonPacker.packCommonHeader("P1CPEQ518", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomUtils.addChild(body, common);

        root.addContent(headr);
        // Only the first note's draft type and Obssid enter the request, so all notes are queried
        // as one batch. An empty request throws ArrayIndexOutOfBoundsException here.
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", receivableInfos[0].getDraftType());
        JDomExtUtils.addChildCDData(common, "Btch_No", receivableInfos[0].getObssid());

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest bankNoteReceivableRequest, String rsp) {
        List<NoteReceivableInfo> receivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rsp);
        if (!frontResp.isSuccess()) {
            // A failed front-end response throws, and no note state changes.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s。", "QueryDiscountImpl_0", "ebg-note-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode(), frontResp.getResponseMessage()));
        }
        rsp = frontResp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        if (!bankResp.isSuccess()) {
            // A bank-level failure marks every note UNKNOWN with the bank's code and message.
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            Element root = JDomExtUtils.string2Root(rsp, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body, "response");
            List<Element> lists = response.getChildren("Rslt_GRP");
            // Every note is compared with every result row. A note with no matching row keeps its
            // prior state, and a note that matches several rows is filled once per row, with the
            // last row winning.
            for (NoteReceivableInfo info : receivableInfos) {
                for (Element list : lists) {
                    String billNo = JDomUtils.getChildTextTrim(list, "Bill_No");
                    String Txn_SN = JDomUtils.getChildTextTrim(list, "Txn_SN");
                    String TxnAmt = JDomUtils.getChildTextTrim(list, "TxnAmt");
                    String SignToAcpt_Psn_AccNo = JDomUtils.getChildTextTrim(list, "SignToAcpt_Psn_AccNo");
                    // TxnAmt is parsed for every row before matching, so one non-numeric amount
                    // makes BigDecimal throw NumberFormatException and aborts the whole parse.
                    BigDecimal decimalTxnAmt = new BigDecimal(TxnAmt);
                    // A row matches when bill number, serial number, amount and payee account all
                    // agree. The amount comparison uses compareTo, so 100.0 and 100.00 count as
                    // equal.
                    if (billNo.equals(info.getBillNo()) && info.getBankSerialNo().equals(Txn_SN) && info.getAmount().compareTo(decimalTxnAmt) == 0 && info.getPayeeAccNo().equals(SignToAcpt_Psn_AccNo)) {
                        ParserUtil.parseData4One(info, list);
                    }

                }
            }
        }
        return receivableInfos;
    }


    @Override
    public int getBatchSize() {
        // Returns 0 for the batch size, unlike the 200 used by the submit side.
        return 0;
    }
}
