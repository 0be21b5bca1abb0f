/*
 * Builds the status query that follows a sign-in submission for receivable notes, and reads its
 * answer. pack logs in, builds a Transaction XML with header code P1CPEQ522 and a common entity
 * under Transaction_Body, and fills that entity from the first note only. parse unwraps the
 * front-end response, then the bank response, and matches every returned BkPjxx_GRP row to the
 * request's notes through checkNoteNoAndRng. For each match it copies the bank reference, date and
 * statuses onto the note and sets its payment state. A front-end failure throws; a bank-level
 * failure marks every note UNKNOWN.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.sign;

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

public class QuerySignImpl extends AbstractQueryNoteReceivableImpl {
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
    public String pack(BankNoteReceivableRequest bankNoteReceivableRequest, String param) {
        // Only element 0 is read below, for the operation code, draft type and batch number, so
        // the whole request is described by its first note.
        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();
        LoginUtils.login();
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        // The header and the common entity each take their own number from Sequence.genSequence().
        Element headr = CommonPacker.packCommonHeader("P1CPEQ522", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomUtils.addChild(body, common);
        root.addContent(headr);
        // Four operation codes are mapped, for example "03" is sent as "0002"; any other value,
        // such as "11", ends in the unsupported-type exception before any field is added.
        String code = receivableInfos[0].getOperationCode();
        if ("10".equals(code)) {
            code = "0003";//背书
        } else if ("03".equals(code)) {
            code = "0002";//托收
        } else if ("02".equals(code)) {
            code = "0001";//贴现
        } else if ("20".equals(code)) {
            code = "0014";//平台托收出款
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("暂不支持签收类型：%s。", "SigninImpl_2", "ebg-note-banks-ccb-ccip", new Object[0]), code));
        }
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", receivableInfos[0].getDraftType());
        JDomExtUtils.addChildCDData(common, "Bl_Ansr_TpCd", code);
        JDomExtUtils.addChildCDData(common, "Btch_No", receivableInfos[0].getObssid());//关联签收请求中返回的批次号
        // The request context charset used here is the same one parse uses to read the reply.
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest bankNoteReceivableRequest, String rsp) {
        List<NoteReceivableInfo> receivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();
        // The reply has two layers: a failed front-end wrapper throws and leaves the notes
        // untouched, while a successful one yields the bank message checked next.
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rsp);
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s。", "QueryPledgeImpl_0", "ebg-note-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode(), frontResp.getResponseMessage()));
        }
        rsp = frontResp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        if (!bankResp.isSuccess()) {
            // A failed bank answer marks every note UNKNOWN rather than FAIL, carrying the bank's
            // code and message.
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            /*解析*/
            Element root = JDomExtUtils.string2Root(rsp, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body, "response");
            List<Element> lists = response.getChildren("BkPjxx_GRP");
            // Each note is tested against every row, so a note that no row matches keeps its
            // previous state, and if several rows match, the last one overwrites the earlier
            // values.
            for (NoteReceivableInfo info : receivableInfos) {
                for (Element list : lists) {
                    String billNo = JDomUtils.getChildTextTrim(list, "Bill_No");//票据号码
                    String startNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_Strt_SN");//子票区间起始号码
                    String endNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_End_SN");//子票区间结束号码
                    //返回的列表，要能与票据编号匹配上
                    if (checkNoteNoAndRng(info, billNo, startNo, endNo)) {
                        String Rslt_Tpcd = JDomUtils.getChildTextTrim(list, "Txn_Rslt_TpCd");
                        String noteStatusCode = JDomUtils.getChildTextTrim(list, "EBill_Bl_StCd"); //电票状态
                        String circulationInd = JDomUtils.getChildTextTrim(list, "EBill_Bl_Crcl_IndCd"); //电票流转状态
                        String bankRefDate = JDomUtils.getChildTextTrim(list, "SignToAcpt_Dt"); //签收日期
                        String bankRefKey = JDomUtils.getChildTextTrim(list, "Pltfrm_Txn_Tms");//银行参考号
                        // These four fields are copied from the matched row before its result code
                        // is judged, so even FAIL and UNKNOWN notes carry them.
                        info.setBankRefKey(bankRefKey);
                        info.setBankRefDate(bankRefDate);
                        info.setCirStatus(circulationInd);
                        info.setNoteStatus(noteStatusCode);
                        // The bill number goes in the code position of setPaymentState. Example: a
                        // row with Txn_Rslt_TpCd "0003" and TRN_ST_CD "17" ends as SUCCESS, one
                        // with "0003" and "12" ends as UNKNOWN, and "0001" gives FAIL with the
                        // circulation indicator as message.
                        if (Rslt_Tpcd.equals("0002")) {//处理成功
                            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUCCESS, billNo, "sign success");
                        } else if (Rslt_Tpcd.equals("0001")) {//处理失败
                            EBGNoteReceivableUtils.setPaymentState(info, PaymentState.FAIL, billNo, circulationInd);
                        } else {
                            String trn_st_cd = JDomExtUtils.getChildTextTrim(list, "TRN_ST_CD");
                            if ("17".equals(trn_st_cd)) {
                                EBGNoteReceivableUtils.setPaymentState(info, PaymentState.SUCCESS, billNo, circulationInd);
                            } else {
                                EBGNoteReceivableUtils.setPaymentState(info, PaymentState.UNKNOWN, billNo, circulationInd);
                            }
                        }
                    }
                }
            }
        }
        return receivableInfos;
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    /**
     * Decides whether a returned row belongs to a note. An empty returned bill number never
     * matches. If grdBag is anything but "1", null included, only the bill number is compared; if
     * it is "1", the range start and end must also be equal. Example: grdBag "1", note range 1 to
     * 100, row range 1 to 50 gives false.
     */
    public boolean checkNoteNoAndRng(NoteReceivableInfo info, String billNo, String startNo, String endNo) {
        String grdBag = info.getGrdBag();
        if (StringUtils.isEmpty(billNo)) {
            return false;
        }
        // grdBag 不为 1 时只校验票据号码
        if (!"1".equals(grdBag)) {
            return billNo.equals(info.getBillNo());
        }
        // grdBag 为 1 时还要校验子票区间起始号、子票区间结束号
        if (StringUtils.isEmpty(startNo) || StringUtils.isEmpty(endNo)) {
            return false;
        }
        return billNo.equals(info.getBillNo())
                && startNo.equals(info.getStartNo())
                && endNo.equals(info.getEndNo());
    }
}
