/*
 * Asks the bank for the outcome of an endorsement batch. pack logs in and sends a Transaction XML
 * carrying the first note's draft type, with its obssid as Btch_No. parse unwraps the front-end
 * and bank responses and marks all notes UNKNOWN on a bank error. Otherwise it matches each
 * requested note against the returned BkPjxx_GRP groups and passes each match to
 * ParserUtil.parse4Endorse. Notes with no matching group come back as they went in.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.endorse;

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

public class QueryEndorseImpl extends AbstractQueryNoteReceivableImpl {
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryEndorseImpl.class);

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(NoteReceivableInfo noteReceivableInfo) {
        return false;
    }

    /**
     * Needs at least one note, since only receivableInfos[0] is read; an empty array throws
     * ArrayIndexOutOfBoundsException. The second parameter is not used.
     */
    public String pack(BankNoteReceivableRequest bankNoteReceivableRequest, String s) {
        LoginUtils.login();
        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();

        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element headr = CommonPacker.packCommonHeader("P1CPEQ512", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomUtils.addChild(body, common);
        root.addContent(headr);

        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", receivableInfos[0].getDraftType());
        // The batch number comes from the first note alone, so every note in one request is
        // queried under that single Btch_No.
        JDomExtUtils.addChildCDData(common, "Btch_No", receivableInfos[0].getObssid());
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest bankNoteReceivableRequest, String rsp) {
        List<NoteReceivableInfo> receivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rsp);
        // A front-end failure throws, and no note state changes.
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s。", "QueryEndorseImpl_0",
                    "ebg-note-banks-ccb-ccip", new Object[0]),
                    frontResp.getResponseCode(), frontResp.getResponseMessage()));
        }
        rsp = frontResp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        if (!bankResp.isSuccess()) {
            // A bank-level error marks every note UNKNOWN with the bank's code and message, and no
            // group is examined.
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            Element root = JDomExtUtils.string2Root(rsp, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body, "response");
            // Per JDOM, getChildren returns an empty list when no group is present, so no note
            // matches and all come back unchanged.
            List<Element> lists = response.getChildren("BkPjxx_GRP");
            // Every note is compared with every group, so n notes and m groups give n×m checks.
            for (NoteReceivableInfo info : receivableInfos) {
                for (Element list : lists) {
                    //票据号 背书受让人账号 流水号 金额 四个条件都满足才行
                    String billNo = JDomUtils.getChildTextTrim(list, "Bill_No");
                    String SignToAcpt_Psn_AccNo = JDomUtils.getChildTextTrim(list, "SignToAcpt_Psn_AccNo");
                    String Txn_SN = JDomUtils.getChildTextTrim(list, "Txn_SN");
                    String TxnAmt = JDomUtils.getChildTextTrim(list, "TxnAmt");
                    // The amount is parsed for each group before the match test, so text that is
                    // not a number throws NumberFormatException and aborts the whole parse.
                    BigDecimal decimalTxnAmt = new BigDecimal(TxnAmt);
                    // compareTo ignores scale, so a group amount of "100.00" matches a note amount
                    // of 100.0 where equals would not. The note's payee account is compared with
                    // SignToAcpt_Psn_AccNo.
                    if (billNo.equals(info.getBillNo()) &&
                            info.getBankSerialNo().equals(Txn_SN) &&
                            info.getAmount().compareTo(decimalTxnAmt) == 0 &&
                            info.getPayeeAccNo().equals(SignToAcpt_Psn_AccNo)) {
                        // There is no break, so when several groups match one note, parse4Endorse
                        // runs for each of them in list order.
                        ParserUtil.parse4Endorse(info,list);
                    }
                }
            }
        }
        return receivableInfos;
    }

    public int getBatchSize() {
        // Returns 0 as the batch size for the query.
        return 0;
    }
}
