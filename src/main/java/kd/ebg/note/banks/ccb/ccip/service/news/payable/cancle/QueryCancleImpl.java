/*
 * Polls the bank, with transaction P1CPEQ520, for the result of a note cancel and writes the
 * outcome into the first record. pack logs in, maps the operation code the same way as the cancel
 * request and sends draft type, bill number, sub-bill range and cancel type. parse unwraps the
 * front-end and bank replies. It then scans each BkPjxx_GRP group and updates the first record
 * only from groups whose TxnSrlNo equals its obssid.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.payable.cancle;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.ccb.ccip.service.news.LoginUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CCBHCBankResponse;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonPacker;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.PackerUtil;
import kd.ebg.note.business.notePayable.atomic.AbstractQueryNotePayableImpl;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.util.EBGNotePayableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NotePayableInfo;

import org.jdom2.Element;

/**
 * 票据撤销 查询类
 */
public class QueryCancleImpl extends AbstractQueryNotePayableImpl {

    private final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryCancleImpl.class);

    @Override
    public int getBatchSize() {
        return 0;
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
    public boolean match(NotePayableInfo notePayableInfo) {
        // Returns false for every record, so this query never matches a record on its own.
        return false;
    }

    @Override
    public String pack(BankNotePayableRequest bankNotePayableRequest, String param) {
        // Login comes first, and packing then reads only the first record, so an empty array
        // throws ArrayIndexOutOfBoundsException.
        LoginUtils.login();

        NotePayableInfo[] notePayableInfos = bankNotePayableRequest.getNotePayableInfosAsArray();

        // Same translation as the cancel request: "02" becomes "0001" and "03" becomes "0002",
        // while any other code, null included, throws with the code in the message.
        String code = notePayableInfos[0].getOperationCode();
        if ("03".equals(code)) {
            code = "0002";
        } else if ("02".equals(code)) {
            code = "0001";
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("暂不支持票据类型信息查询：%s。",
                    "QueryCancleImpl_0", "ebg-note-banks-ccb-ccip", new Object[0]), code));
        }
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        // This header uses P1CPEQ520, where the cancel request used P1CPEN015; the body is built
        // through the same packComEntity call.
        Element headr = CommonPacker.packCommonHeader("P1CPEQ520", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomUtils.addChild(body, common);

        // Unlike the cancel request, this message adds the draft type and sends no applicant
        // account fields.
        root.addContent(headr);
        //ExgBill_Plc_Bl_CtCd//交票平台票据品种代码
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", notePayableInfos[0].getDraftType());
        //票据号
        JDomExtUtils.addChildCDData(common, "Bill_No", notePayableInfos[0].getBillNo());

        // An empty grdBag queries the range 0 to 0; otherwise the record's startNo and endNo are
        // sent unchanged.
        String grdBag = notePayableInfos[0].getGrdBag();
        // 不能分包
        if (StringUtils.isEmpty(grdBag)) {
            //SbBll_Rng_Strt_SN//票据起始分包序号
            //SbBll_Rng_End_SN//票据终止分包序号
            //不能分包
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_Strt_SN", "0");
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_End_SN", "0");
        } else {
            // 可分包，设置分包序列号
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_Strt_SN", notePayableInfos[0].getStartNo());
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_End_SN", notePayableInfos[0].getEndNo());
        }
        JDomExtUtils.addChildCDData(common, "Bl_Udo_TpCd", code);
        // The translated cancel type is the last field, and the tree is serialized in the request
        // context's charset.
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public List<NotePayableInfo> parse(BankNotePayableRequest bankNotePayableRequest, String rspStr) {
        // The request's list is changed in place and returned.
        List<NotePayableInfo> notePayableInfos = bankNotePayableRequest.getNotePayableInfoList();

        CCBHCBankResponse rsp = CommonParser.getFrontResponse(rspStr);
        // A front-end failure throws with its code and message, before any record state changes.
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。", "QueryCancleImpl_1",
                            "ebg-note-banks-ccb-ccip", new Object[0]),
                            rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // Everything below reads the inner bank message, not the front-end wrapper.
        rspStr = rsp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        if (!bankResp.isSuccess()) {
            // A bank-level error sets UNKNOWN on every record in the list, not only the first.
            EBGNotePayableUtils.setPaymentState(notePayableInfos, PaymentState.UNKNOWN,
                    bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body, "response");

            // 逐条循环处理，BkPjxx_GRP
            List<Element> lists = response.getChildren("BkPjxx_GRP");
            // Only the first record is compared and updated by the loop; any other records keep
            // their prior state on a successful reply.
            NotePayableInfo info = notePayableInfos.get(0);
            // With no groups, or no group whose serial number matches, info is left untouched. If
            // several groups match, each one overwrites the state, so the last match wins.
            for (Element list : lists) {
                // 根据流水号 TxnSrlNo 匹配原请求，再回写状态信息
                String TxnSrlNo = JDomUtils.getChildTextTrim(list, "TxnSrlNo");
                // The group's serial number is compared with the record's obssid; a null obssid
                // never matches, since String.equals(null) is false.
                if (TxnSrlNo.equals(info.getObssid())) {
                    String flag = JDomUtils.getChildTextTrim(list, "TRN_ST_CD");
                    String summary = JDomUtils.getChildTextTrim(list, "Txn_RsltCmnt");
                    // Status codes map as follows: "12" is SUCCESS; "00", "01", "02" and "10" stay
                    // SUBMITED; "20" to "25" are FAIL; any other code or none is UNKNOWN.
                    if ("12".equals(flag)) {
                        // Status "12" stores fixed text and does not use the bank summary.
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.SUCCESS,
                                flag, ResManager.loadKDString("签收成功", "QueryCancleImpl_2",
                                        "ebg-note-banks-ccb-ccip", new Object[0]));
                    } else if ("02".equals(flag) || "01".equals(flag)
                            || "00".equals(flag) || "10".equals(flag)) {// 待签收
                        // For example, flag "10" with summary "X" is stored as SUBMITED with the
                        // message "X待签收".
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.SUBMITED,
                                flag, String.format(ResManager.loadKDString("%1$s待签收", "QueryCancleImpl_3",
                                        "ebg-note-banks-ccb-ccip", new Object[0]), summary));
                    } else if ("20".equals(flag) || "21".equals(flag)
                            || "22".equals(flag) || "23".equals(flag)
                            || "24".equals(flag) || "25".equals(flag)) {// 失败
                        // FAIL keeps the bank's summary text unchanged as the message.
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.FAIL, flag, summary);
                    } else {
                        // An empty or unlisted flag, for example "30", gives UNKNOWN, and the
                        // summary is placed inside the unknown-status message.
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.UNKNOWN, flag,
                                String.format(ResManager.loadKDString("票状态未知%s。", "QueryCancleImpl_6",
                                        "ebg-note-banks-ccb-ccip", new Object[0]), summary));
                    }
                }
            }
        }
        // The same list is returned whether or not a group matched.
        return notePayableInfos;
    }

}
