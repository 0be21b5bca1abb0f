/*
 * Builds the bank request that submits a receivable note for payment, and reads the bank's reply
 * back into the request's note list. pack logs in, then assembles a Transaction XML tree. The tree
 * holds a common header and a body whose request element carries one G_GROUP, filled from the
 * first note of the request. parse unwraps the front-end response, checks the inner bank status
 * and marks the notes as submitted or unknown. The final outcome is left to the query class named
 * by defaultQueryClass.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.note.banks.ccb.ccip.service.news.LoginUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CCBHCBankResponse;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonPacker;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.PackerUtil;
import kd.ebg.note.business.noteReceivable.atomic.AbstractNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.atomic.IQueryNoteReceivable;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.util.EBGNoteReceivableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.jdom2.Element;

public class PaymentImpl extends AbstractNoteReceivableImpl {
    public int getBatchSize() {
        return 0;
    }

    /**
     * Binds this submit step to QueryPaymentImpl, which later asks the bank for the result of the
     * request built by pack here.
     */
    @Override
    public Class<? extends IQueryNoteReceivable> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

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
        // Login runs before any element is built, so the session is in place before the packed
        // message is sent.
        LoginUtils.login();
        // The request must hold at least one note, because index 0 is read below without a length
        // check.
        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();
        Element Transaction = new Element("Transaction");
        Element Transaction_Body = JDomExtUtils.addChild(Transaction,"Transaction_Body");
        // The header and the request entity each draw their own value from Sequence.genSequence
        // rather than sharing one.
        Element Transaction_Head = CommonPacker.packCommonHeader("P1CPEN011", Sequence.genSequence());

        Element request = PackerUtil.packComEntity(Sequence.genSequence(),"","0","200");
        JDomExtUtils.addChild(Transaction_Body,request);

        Transaction.addContent(Transaction_Head);

        // The batch always declares one detail (Txn_Tdnum 1, Txn_SN 1), and the total Bl_Tamt
        // equals the first note's amount; any further notes in the request are not packed.
        // toPlainString keeps the total free of exponent notation.
        JDomExtUtils.addChildCDData(request,"Txn_Tdnum","1");
        JDomExtUtils.addChildCDData(request,"Bl_Tamt",receivableInfos[0].getAmount().toPlainString());
        Element g_group = JDomExtUtils.addChild(request,"G_GROUP");
        JDomExtUtils.addChildCDData(g_group,"Txn_SN","1");
        JDomExtUtils.addChildCDData(g_group,"Bill_No",receivableInfos[0].getBillNo());
        String grdBag = receivableInfos[0].getGrdBag();
        // Without a grdBag value the sub-bill range is sent as 0 to 0. With one, the note's own
        // numbers go out, so a startNo of 1 and an endNo of 100 yield the range 1 to 100.
        if(StringUtils.isEmpty(grdBag)) {
            JDomExtUtils.addChildCDData(g_group,"SbBll_Rng_Strt_SN","0");
            JDomExtUtils.addChildCDData(g_group,"SbBll_Rng_End_SN","0");
        }else{
            JDomExtUtils.addChildCDData(g_group,"SbBll_Rng_Strt_SN",receivableInfos[0].getStartNo());
            JDomExtUtils.addChildCDData(g_group,"SbBll_Rng_End_SN",receivableInfos[0].getEndNo());
        }
        JDomExtUtils.addChildCDData(g_group,"Bl_Aply_Amt",receivableInfos[0].getAmount().toString());
        JDomExtUtils.addChildCDData(g_group,"Aply_Psn_AccNo",receivableInfos[0].getDrawerAccNo());
        JDomExtUtils.addChildCDData(g_group,"Bl_Aply_Psn_AccNm",receivableInfos[0].getDrawerAccName());
        JDomExtUtils.addChildCDData(g_group,"Aply_Psn_DepBnk_BrNo",receivableInfos[0].getDrawerBankCnaps());
        JDomExtUtils.addChildCDData(g_group,"Bl_Aply_Psn_Rmrk",receivableInfos[0].getExplanation());//摘要
        JDomExtUtils.addChildCDData(g_group,"Bl_Prtc_SgnSl_MtdCd","PS01");
        JDomExtUtils.addChildCDData(g_group,"Bl_Prtc_Elc_Sgn","");
        // Settlement and clearing fall back to ST01 and CT01 when the note leaves them empty; a
        // non-empty value is passed through unchanged.
        JDomExtUtils.addChildCDData(g_group,"ExgBill_Plc_StlMd",StringUtils.isEmpty(receivableInfos[0].getSettleWay())?"ST01":receivableInfos[0].getSettleWay());//结算方式
        JDomExtUtils.addChildCDData(g_group,"ExgBill_Plc_Clrg_Tp",StringUtils.isEmpty(receivableInfos[0].getClearType())?"CT01":receivableInfos[0].getClearType());//清算方式

        // Serialised with the request-context charset, the same charset parse uses to read the
        // reply.
        return JDomExtUtils.root2String(Transaction, RequestContextUtils.getCharset());
    }


    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest bankNoteReceivableRequest, String responseStr) {
        // The list fetched here is the one the setters below update and the one returned at the
        // end.
        List<NoteReceivableInfo> noteReceivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();

        // 金蝶前置机异常
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(responseStr);
        // A front-end failure aborts with an exception carrying its code and message, so no note
        // state is touched in that case.
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s。", "PaymentImpl_0", "ebg-note-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode(),frontResp.getResponseMessage()));
        }

        // 返回银行报文
        responseStr = frontResp.getBankMsg();

        // The inner bank message is checked next. A bank-side failure marks the notes UNKNOWN
        // rather than failed, so the outcome is left to the later query.
        CCBHCBankResponse resp = CommonParser.getBankPreResponse(responseStr);
        if (!resp.isSuccess()) {
            EBGNoteReceivableUtils.setPaymentState(noteReceivableInfos, PaymentState.UNKNOWN, resp.getResponseCode(),resp.getResponseMessage());
        } else {
            Element root = JDomExtUtils.string2Root(responseStr,RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root,"Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body,"response");
            List<Element> g_group = response.getChildren("G_GROUP");
            String TxnSrlNo = null;
            // Each G_GROUP writes the batch number and the SUBMITED state onto the list. With two
            // groups carrying serial numbers A and B, the notes end with batch number B. With no
            // groups, nothing is set and the notes keep their prior state.
            for(Element group : g_group){
                TxnSrlNo = group.getChildText("TxnSrlNo");
                EBGNoteReceivableUtils.setNoteBatchNo(noteReceivableInfos, TxnSrlNo);
                EBGNoteReceivableUtils.setPaymentState(noteReceivableInfos, PaymentState.SUBMITED, resp.getResponseCode(),
                        String.format(ResManager.loadKDString("提交银行成功%s。", "PaymentImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]), resp.getResponseMessage()));
            }
        }
        return noteReceivableInfos;
    }

}
