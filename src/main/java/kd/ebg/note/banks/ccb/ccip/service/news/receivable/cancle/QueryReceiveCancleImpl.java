/*
 * Queries the result of a receivable note undo on the CCB CCIP channel and writes it back to the
 * first note info. pack logs in, maps the first info's operation code to the same undo type codes
 * as CancleReceivableImpl, and sends a P1CPEQ520 Transaction XML with draft type, bill number,
 * sub-bill range and undo type. parse checks the front-end and bank reply layers, then scans the
 * BkPjxx_GRP groups for those whose TxnSrlNo equals the info's obssid. It copies each such group's
 * range, statuses and payment state onto that info.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.cancle;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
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

public class QueryReceiveCancleImpl extends AbstractQueryNoteReceivableImpl {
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
        // Only element 0 is read for the packet, and in parse only the first info can be updated;
        // other infos in the request are returned as they came.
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
            // An operation code outside 10, 11, 18 and 20 throws here, after login has already
            // run, so no packet is returned. For example, code "18" passes and is sent as undo
            // type "0005".
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("暂不支持票据类型信息查询：%s。", "QueryReceiveCancleImpl_0", "ebg-note-banks-ccb-ccip", new Object[0]), code));
        }
        //组装报文头
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element headr = CommonPacker.packCommonHeader("P1CPEQ520", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomUtils.addChild(body, common);
        //组装报文
        //报文头组装
        root.addContent(headr);
        //报文体组装
        JDomExtUtils.addChildCDData(common, "Bl_Txn_MsgRp_Src_Tp", "100003");
        // Unlike the submit packet, this query carries the draft type but no account fields, undo
        // reason or original platform reference.
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", receivableInfos[0].getDraftType());
        JDomExtUtils.addChildCDData(common, "Bill_No", receivableInfos[0].getBillNo());
        String grdBag = receivableInfos[0].getGrdBag();
        // An empty grade bag sends the range 0 to 0, matching what the submit packet sends for the
        // same info.
        if (StringUtils.isEmpty(grdBag)) {
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_Strt_SN", "0");
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_End_SN", "0");
        } else {
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_Strt_SN", receivableInfos[0].getStartNo());
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_End_SN", receivableInfos[0].getEndNo());
        }
        JDomExtUtils.addChildCDData(common, "Bl_Udo_TpCd", code);

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());

    }

    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest bankNoteReceivableRequest, String rspstr) {
        List<NoteReceivableInfo> receivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();

        CCBHCBankResponse rsp = CommonParser.getFrontResponse(rspstr);

        // A failed front-end reply throws. A failed bank reply marks every info UNKNOWN with the
        // bank's code and message and skips the group scan.
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。", "QueryReceiveCancleImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }

        rspstr = rsp.getBankMsg();

        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspstr);
        if (!bankResp.isSuccess()) {
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());
            return receivableInfos;
        }
        Element root = JDomExtUtils.string2Root(rspstr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");
        // Each BkPjxx_GRP group carries one transaction, which is tied to the first info by its
        // TxnSrlNo matching that info's obssid.
        List<Element> lists = response.getChildren("BkPjxx_GRP");
        NoteReceivableInfo info = receivableInfos.get(0);

        // If no group matches, the info keeps whatever state it already had. If several groups
        // match, each overwrites the same fields, so the last matching group wins.
        for (Element list : lists) {
            String TxnSrlNo = JDomUtils.getChildTextTrim(list, "TxnSrlNo");
            if (TxnSrlNo.equals(info.getObssid())) {
                String statusCode = JDomUtils.getChildTextTrim(list, "TRN_ST_CD");
                String Txn_RsltCmnt = JDomUtils.getChildTextTrim(list, "Txn_RsltCmnt");
                String noteStatus = JDomUtils.getChildTextTrim(list, "EBill_Bl_StCd");
                String cirStatus = JDomUtils.getChildTextTrim(list, "EBill_Bl_Crcl_IndCd");
                String startNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_Strt_SN");
                String endNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_End_SN");

                // Range and statuses are copied before the status check, so they are updated even
                // when the result stays SUBMITED or becomes UNKNOWN.
                info.setStartNo(startNo);
                info.setEndNo(endNo);
                info.setNoteStatus(noteStatus);
                info.setCirStatus(cirStatus);

                // "12" is the only success code for an undo. Codes 20 to 25 fail with Txn_RsltCmnt
                // as the message. Unlike ParserUtil, no isRefuse is set here and "15" is not a
                // failure. Any other code leaves the state SUBMITED, and a missing one gives UNKNOWN.
                if ("12".equals(statusCode)) {
                    EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUCCESS, statusCode, "cancle success");
                } else if ("20".equals(statusCode) || "21".equals(statusCode) || "22".equals(statusCode) || "23".equals(statusCode) || "24".equals(statusCode) || "25".equals(statusCode)) {
                    EBGNoteReceivableUtils.setPaymentState(info, PaymentState.FAIL, statusCode, Txn_RsltCmnt);
                } else if (statusCode != null) {
                    EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUBMITED, statusCode, Txn_RsltCmnt);
                } else {
                    EBGNoteReceivableUtils.setPaymentState(info, PaymentState.UNKNOWN, statusCode, Txn_RsltCmnt);
                }
            }
        }
        // The whole request list is returned, with only its first element possibly changed by the
        // scan.
        return receivableInfos;
    }
}
