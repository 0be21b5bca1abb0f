/*
 * Builds and reads the bank messages that cancel a note operation, using transaction code
 * P1CPEN015. pack logs in and reads only the first record. It turns that record's operation code
 * into a cancel type code and writes the bill number, sub-bill range, applicant account, reason
 * and original platform reference into an XML Transaction message. parse unwraps the front-end
 * reply and then the bank reply. It marks every record submitted, with the bank serial number as
 * batch number, or unknown on a bank error; QueryCancleImpl is named as the query class that
 * follows up on the outcome.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.payable.cancle;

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
import kd.ebg.note.business.notePayable.atomic.AbstractNotePayableImpl;
import kd.ebg.note.business.notePayable.atomic.IQueryNotePayable;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.util.EBGNotePayableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NotePayableInfo;

import org.jdom2.Element;

/**
 * 票据撤销
 */
public class CanclePayableImpl extends AbstractNotePayableImpl {
    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Class<? extends IQueryNotePayable> defaultQueryClass() {
        // The query class named here polls with transaction P1CPEQ520 and maps the bank's status
        // codes to payment states.
        return QueryCancleImpl.class;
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
        // Returns false for every record, so this implementation never matches a record on its
        // own.
        return false;
    }

    @Override
    public String pack(BankNotePayableRequest bankNotePayableRequest, String param) {
        // Login runs before any record is read, so every packed message follows a login call.
        LoginUtils.login();

        // Only index 0 of this array is used below, so at least one record is required; an empty
        // array throws ArrayIndexOutOfBoundsException.
        NotePayableInfo[] notePayableInfos = bankNotePayableRequest.getNotePayableInfosAsArray();

        // The operation code becomes the bank's cancel type: "03" is sent as "0002" and "02" as
        // "0001". Any other value, null included since equals fails, stops packing with a service
        // exception that quotes the code.
        String code = notePayableInfos[0].getOperationCode();
        if ("03".equals(code)) {
            code = "0002";
        } else if ("02".equals(code)) {
            code = "0001";
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("暂不支持票据类型信息查询：%s。", "CanclePayableImpl_0",
                    "ebg-note-banks-ccb-ccip", new Object[0]), code));
        }
        // The applicant account number, name and CNAPS bank number come from the current request
        // context, not from the record.
        BankAcnt acnt = RequestContextUtils.getRequestContext().getAcnt();
        NotePayableInfo info = notePayableInfos[0];

        // 报文开始
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        // The header and the common entity each get their own genSequence call.
        Element headr = CommonPacker.packCommonHeader("P1CPEN015", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomUtils.addChild(body, common);

        root.addContent(headr);

        //票据号
        JDomExtUtils.addChildCDData(common, "Bill_No", notePayableInfos[0].getBillNo());

        // An empty grdBag sends the range 0 to 0. A non-empty one sends the record's startNo and
        // endNo as given, for example 1 and 100.
        String grdBag = info.getGrdBag();
        // 不能分包
        if (StringUtils.isEmpty(grdBag)) {
            //SbBll_Rng_Strt_SN//票据起始分包序号
            //SbBll_Rng_End_SN//票据终止分包序号
            //不能分包
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_Strt_SN", "0");
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_End_SN", "0");
        } else {
            //可分包，设置分包序列号
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_Strt_SN", info.getStartNo());
            JDomExtUtils.addChildCDData(common, "SbBll_Rng_End_SN", info.getEndNo());
        }
        //撤销类型代码
        JDomExtUtils.addChildCDData(common, "Bl_Udo_TpCd", code);
        //申请人账号
        JDomExtUtils.addChildCDData(common, "Aply_Psn_AccNo", acnt.getAccNo());
        //申请人账号名称
        JDomExtUtils.addChildCDData(common, "Bl_Aply_Psn_AccNm", acnt.getAccName());
        //申请人开户行行号
        JDomExtUtils.addChildCDData(common, "Aply_Psn_DepBnk_BrNo", acnt.getCnaps());
        //撤消原因
        JDomExtUtils.addChildCDData(common, "Udo_Rsn", notePayableInfos[0].getExplanation());
        //原平台日期
        JDomExtUtils.addChildCDData(common, "Ori_Pltfrm_Dt", info.getBankRefDate());
        //原平台流水号
        JDomExtUtils.addChildCDData(common, "Ori_Pltfrm_TrcNo", info.getBankRefKey());
        //票据保密方式
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_SgnSl_MtdCd", "PS01");
        //票据保密电子签名
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_Elc_Sgn", "");

        // The fields above carry the translated cancel type, the original platform date and serial
        // number from bankRefDate and bankRefKey, and the fixed method PS01 with an empty
        // signature; the tree is serialized in the request context's charset.
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 解析返回报文
     */
    @Override
    public List<NotePayableInfo> parse(BankNotePayableRequest bankNotePayableRequest, String rspStr) {

        // The request's own list is updated in place and returned, so the caller sees the new
        // states on the same objects.
        List<NotePayableInfo> notePayableInfos = bankNotePayableRequest.getNotePayableInfoList();

        CCBHCBankResponse rsp = CommonParser.getFrontResponse(rspStr);
        // A front-end failure throws, so no record state is written at all.
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s。", "CanclePayableImpl_1",
                            "ebg-note-banks-ccb-ccip", new Object[0]),
                            rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // rspStr is replaced by the inner bank message, which is what the status check and the XML
        // parsing below read.
        rspStr = rsp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        if (!bankResp.isSuccess()) {
            // A bank error marks every record UNKNOWN, not FAIL, with the bank's code and message,
            // so the outcome stays open.
            EBGNotePayableUtils.setPaymentState(notePayableInfos, PaymentState.UNKNOWN,
                    bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body, "response");
            // JDOM's getChildText gives null when TxnSrlNo is absent, and that null is then stored
            // as the batch number.
            String batchNo = response.getChildText("TxnSrlNo");
            //将TxnSrlNo存到批次号里
            EBGNotePayableUtils.setBatchNo(notePayableInfos, batchNo);

            // A success only means SUBMITED, and the message reads as the bank text followed by
            // 提交银行成功; the final result of the cancel is left to the query class.
            EBGNotePayableUtils.setPaymentState(notePayableInfos, PaymentState.SUBMITED,
                    bankResp.getResponseCode(),
                    String.format(ResManager.loadKDString("%1$s提交银行成功", "CanclePayableImpl_2",
                            "ebg-note-banks-ccb-ccip", new Object[0]), bankResp.getResponseMessage()));
        }
        return notePayableInfos;
    }
}
