/*
 * Queries the bank for the result of a submitted pledge batch. pack builds a P1CPEQ514 XML request
 * from the first record alone: its draft type, its submit-success date as both the start and end
 * of the query range, and its obssid as the batch number. parse throws on a failed front-end
 * processor response and marks all records UNKNOWN on a failed bank response. Otherwise it matches
 * each returned BkPjxx_GRP group to request records and hands each match to
 * ParserUtil.parse4Endorse.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.pledge;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.LocalDateUtil;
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

/**
 * 票据质押指令查询实现类
 */
public class QueryPledgeImpl extends AbstractQueryNoteReceivableImpl {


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
    public String pack(BankNoteReceivableRequest bankNoteReceivableRequest,
                       String desSerialNo) {

        // Login runs before the request is built, the same as in the submit step.
        LoginUtils.login();

        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();

        //生成xml
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element headr = CommonPacker.packCommonHeader("P1CPEQ514", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomUtils.addChild(body, common);
        root.addContent(headr);

        // Only element 0 is read, so an empty batch throws ArrayIndexOutOfBoundsException. The
        // other records are assumed to share its draft type, date and batch number.
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", receivableInfos[0].getDraftType());
        // Start and end are both the first record's submit-success date, so the query range is
        // that single date.
        JDomExtUtils.addChildCDData(common, "Enqr_StDt", LocalDateUtil.formatDate(receivableInfos[0].getSubmitSuccessTime())); //开始时间/报文提交时间
        JDomExtUtils.addChildCDData(common, "QRY_END_DT", LocalDateUtil.formatDate(receivableInfos[0].getSubmitSuccessTime())); //结束时间/报文提交时间
        JDomExtUtils.addChildCDData(common, "Btch_No", receivableInfos[0].getObssid()); //批量处理，取第一条记录的obssid作为批次号
        return JDomExtUtils.root2String(root,  RequestContextUtils.getCharset());
    }

    @Override
    public List<NoteReceivableInfo> parse(
            BankNoteReceivableRequest bankNoteReceivableRequest, String rsp) {
        List<NoteReceivableInfo> receivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();

        //金蝶前置机返回解析
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rsp);
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s。", "QueryPledgeImpl_0", "ebg-note-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode(), frontResp.getResponseMessage()));
        }
        rsp = frontResp.getBankMsg();
        //建行返回解析
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        if (!bankResp.isSuccess()) {
            // A failed bank response marks every record UNKNOWN instead of throwing, and the
            // records are still returned.
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            Element root = JDomExtUtils.string2Root(rsp,  RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body, "response");

            List<Element> lists = response.getChildren("BkPjxx_GRP");
            //3个字段+金额，可确定唯一，防止遗漏
            for (NoteReceivableInfo info : receivableInfos) {
                for (Element list : lists) {
                    String billNo = JDomUtils.getChildTextTrim(list, "Bill_No"); //	票号
                    String SignToAcpt_Psn_AccNo = JDomUtils.getChildTextTrim(list, "SignToAcpt_Psn_AccNo");//	持票人账号
                    String Txn_SN = JDomUtils.getChildTextTrim(list, "Txn_SN");//交易序号
                    String TxnAmt = JDomUtils.getChildTextTrim(list, "TxnAmt");//交易金额
                    // The returned amount text is turned into a BigDecimal before the four-field
                    // comparison.
                    BigDecimal decimalTxnAmt = new BigDecimal(TxnAmt);
                    if (billNo.equals(info.getBillNo())
                            && (info.getBankSerialNo().equals(Txn_SN)) //建行的交易序号就是我方的序号
                            && (info.getAmount().compareTo(decimalTxnAmt) == 0)
                            && (info.getPayeeAccNo().equals(SignToAcpt_Psn_AccNo))) {
                        // Only records that pass all four checks (bill number, serial number,
                        // amount and payee account) get their state set from the matching group.
                        ParserUtil.parse4Endorse(info, list);
                    }
                }
            }
        }
        return receivableInfos;
    }

    /**
     * Unlike the submit side's 200, the query reports a batch size of 0.
     */
    public int getBatchSize() {
        return 0;
    }

}
