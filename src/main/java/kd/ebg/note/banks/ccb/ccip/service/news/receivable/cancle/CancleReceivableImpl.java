/*
 * Submits an undo request for a receivable note to the CCB CCIP channel and reads the bank's
 * acknowledgement. pack logs in, turns the first info's operation code into a bank undo type code,
 * and builds a P1CPEN015 Transaction XML from that info and the request context's account. parse
 * unwraps the front-end reply and then the bank reply, and marks the whole batch SUBMITED with the
 * bank serial number as its batch number. The final outcome is read by the class returned from
 * defaultQueryClass, QueryReceiveCancleImpl, which sends the same undo type code.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.cancle;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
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

public class CancleReceivableImpl extends AbstractNoteReceivableImpl {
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
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankNoteReceivableRequest bankNoteReceivableRequest, String param) {
        LoginUtils.login();
        // Only the first info drives the packet: its operation code picks the undo type and its
        // fields fill the body, while later entries in the array are not read. An empty array
        // fails at index 0.
        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();
        String code = receivableInfos[0].getOperationCode();

        // map the operation code to the bank's undo type code
        if ("10".equals(code)) {
            code = "0003";
        } else if ("11".equals(code)) {
            code = "0004";
        } else if ("18".equals(code)) {
            code = "0005";
        } else if ("20".equals(code)) {
            code = "0007";
        } else {
            // Any code other than 10, 11, 18 or 20 is rejected before a packet is built; for
            // example, "12" throws a service exception whose message quotes "12".
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("暂不支持票据类型信息查询：%s。", "CancleReceivableImpl_0", "ebg-note-banks-ccb-ccip", new Object[0]), code));
        }

        // Applicant account number, account name and CNAPS branch number come from the account in
        // the current request context, not from the note info.
        BankAcnt acnt = RequestContextUtils.getRequestContext().getAcnt();
        NoteReceivableInfo info = receivableInfos[0];

        // Transaction_Body is added to root before the header, so in the serialized XML the body
        // element comes first. The common entity from PackerUtil is built with its own fresh
        // sequence and holds every business field added below.
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element headr = CommonPacker.packCommonHeader("P1CPEN015", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomUtils.addChild(body, common);
        //组装报文
        //报文头组装
        root.addContent(headr);
        //报文体组装
        JDomExtUtils.addChildCDData(common, "Bill_No", info.getBillNo());
        String grdBag = info.getGrdBag();
        // Without a grade bag the sub-bill range is sent as 0 to 0; with one, the info's own start
        // and end serial numbers are used.
        if (StringUtils.isEmpty(grdBag)) {
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_Strt_SN", "0");
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_End_SN", "0");
        } else {
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_Strt_SN", info.getStartNo());
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_End_SN", info.getEndNo());
        }
        JDomExtUtils.addChildCDData(common, "Bl_Txn_MsgRp_Src_Tp", "100003");
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_Elc_Sgn", "");
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_SgnSl_MtdCd", "PS01");
        JDomExtUtils.addChildCDData(common, "Bl_Udo_TpCd", code);
        JDomExtUtils.addChildCDData(common, "Aply_Psn_AccNo", acnt.getAccNo());
        JDomExtUtils.addChildCDData(common, "Bl_Aply_Psn_AccNm", acnt.getAccName());
        JDomExtUtils.addChildCDData(common, "Aply_Psn_DepBnk_BrNo", acnt.getCnaps());
        JDomExtUtils.addChildCDData(common, "Udo_Rsn", info.getExplanation());
        // The original platform date and trace number identify the transaction being undone. They
        // come from the info's bankRefDate and bankRefKey, which ParserUtil is one place to fill.
        JDomExtUtils.addChildCDData(common, "Ori_Pltfrm_Dt", info.getBankRefDate());
        JDomExtUtils.addChildCDData(common, "Ori_Pltfrm_TrcNo", info.getBankRefKey());

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest bankNoteReceivableRequest, String rsp) {
        List<NoteReceivableInfo> receivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rsp);

        // A failed front-end reply throws with its code and message. Only after it succeeds is the
        // bank message taken out and checked.
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s。", "CancleReceivableImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode(), frontResp.getResponseMessage()));
        }

        rsp = frontResp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        // A failed bank reply marks every info UNKNOWN with the bank's code and message and
        // returns without reading the response body.
        if (!bankResp.isSuccess()) {
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());
            return receivableInfos;
        }

        Element root = JDomExtUtils.string2Root(rsp, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");

        // The bank's TxnSrlNo becomes the batch number of every info. Every info is then marked
        // SUBMITED with the bank's message inserted into the localized submitted text.
        String batchNo = response.getChildText("TxnSrlNo");
        EBGNoteReceivableUtils.setNoteBatchNo(receivableInfos, batchNo);

        EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.SUBMITED,
                bankResp.getResponseCode(), String.format(ResManager.loadKDString("%1$s提交银行成功", "CancleReceivableImpl_2", "ebg-note-banks-ccb-ccip", new Object[0]),
                        bankResp.getResponseMessage()));
        return receivableInfos;
    }

    @Override
    public Class<? extends IQueryNoteReceivable> defaultQueryClass() {
        // Links this submit class to the query class that reads whether the undo succeeded.
        return QueryReceiveCancleImpl.class;
    }


}
