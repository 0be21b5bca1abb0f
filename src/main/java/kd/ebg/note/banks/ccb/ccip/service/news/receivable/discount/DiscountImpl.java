/*
 * Builds and submits a batch discount request for receivable notes, then reads back whether the
 * bank accepted it. pack logs in and writes one pipe-delimited text line per note under a header
 * line taken from properties. It uploads that text as a file, then wraps the name returned by the
 * upload and the file's MD5 in a P1CPEN021 Transaction XML message. parse checks the front-end
 * response first and the bank's response second. It then marks every note of the request either
 * UNKNOWN or SUBMITED, the second case with the bank batch number, and leaves status follow-up to
 * QueryDiscountImpl.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.discount;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.note.banks.ccb.ccip.service.news.LoginUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CCBHCBankResponse;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonPacker;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.banks.ccb.ccip.service.note.util.FileInfoNode;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.NoteFileUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.PackerUtil;
import kd.ebg.note.business.noteReceivable.atomic.AbstractNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.atomic.IQueryNoteReceivable;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.util.EBGNoteReceivableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;
import kd.ebg.note.common.utils.PropertiesConstantsUtils;

import org.jdom2.Element;

public class DiscountImpl extends AbstractNoteReceivableImpl {
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(DiscountImpl.class);

    @Override
    public int getBatchSize() {
        // Caps a batch at 200 notes, and pack writes every note of one batch into a single
        // uploaded file.
        return 200;
    }

    /**
     * @return 单笔查询的具体实现
     */
    @Override
    public Class<? extends IQueryNoteReceivable> defaultQueryClass() {
        // Status queries for these notes go through QueryDiscountImpl, which builds its request
        // from the first note's draft type and Obssid value.
        return QueryDiscountImpl.class;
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
        // Accepts every note, so no note is filtered out before packing.
        return true;
    }

    @Override
    public String pack(BankNoteReceivableRequest bankNoteReceivableRequest, String extra) {
        // Login runs first, ahead of the file upload and the XML build below.
        LoginUtils.login();
        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();
        StringBuilder sBuffer = new StringBuilder();
        // The file opens with the header line from the ccb_discount property, and each note is
        // prefixed with CRLF, so the last line has no trailing line break.
        sBuffer.append(PropertiesConstantsUtils.getValue("ccb_discount"));

        for (int i = 0; i < receivableInfos.length; i++) {
            sBuffer.append("\r\n");
            NoteReceivableInfo info = receivableInfos[i];
            sBuffer.append(info.getBankSerialNo()).append('|');//流水号
            sBuffer.append(info.getBillNo()).append('|');//票据号码  V(30)
            String grdBag = info.getGrdBag(); //号段包
            String startNo;
            String endNo;
            // A note without a segment package sends 0 for both start and end numbers. For
            // example, an empty grdBag yields "|0|0|" in those columns whatever getStartNo
            // returns.
            if (StringUtils.isEmpty(grdBag)) {
                startNo = "0";
                endNo = "0";
            } else {
                startNo = info.getStartNo(); //起始号码
                endNo = info.getEndNo(); //终止号码
            }
            sBuffer.append(startNo).append('|');//起始号码  F12.0
            sBuffer.append(endNo).append('|');//终止号码  F12.0
            sBuffer.append(info.getDraftAmount()).append('|');//票面金额
            sBuffer.append(LocalDateUtil.formatDate(info.getIssueDate())).append('|');//出票日期  D 8
            sBuffer.append(LocalDateUtil.formatDate(info.getDueDate())).append('|');//汇票到期日  D 8

            // The bank draft kind is fixed to BC08 for every line, unlike the draft type sent in
            // the XML, which comes from the note.
            sBuffer.append("BC08").append('|');//银行票据种类 V(35)
            sBuffer.append(info.getAmount()).append('|');//交易金额  F15.2
            sBuffer.append(info.getDisCountRatePer()).append('|');//贴现率
            sBuffer.append(info.getInterest()).append('|');//贴现利息
            sBuffer.append(info.getDisCountAmount()).append('|');//实付贴现金额
            sBuffer.append(info.getTransferFlag()).append('|');//可否转让标志  V1  0可转让 1不可转让
            sBuffer.append("").append('|');//父票号码 V30  暂不带入
            sBuffer.append("").append('|');//父票记账日期 D8
            sBuffer.append("").append('|');//父票密码 V20
            sBuffer.append(info.getBankBatchSeqId()).append('|');//贴现申请书号 V36
            sBuffer.append(info.getAcceptorAccNo()).append('|');//付款人账号 V32
            sBuffer.append(info.getAcceptorBankCnaps()).append('|');//付款人开户行行号 V12
            sBuffer.append(info.getAcceptorBankName()).append('|');//付款人开户行名 V60
            sBuffer.append(info.getDrawerAccName()).append('|');//出票人全称 V60
            sBuffer.append(info.getDrawerAccNo()).append('|');//出票人账号 V32
            sBuffer.append(info.getDrawerBankCnaps()).append('|');//出票人开户行号 V(12)
            sBuffer.append(info.getDrawerBankName()).append('|');//出票人开户行名  V(60)
            sBuffer.append(info.getPayeeAccName()).append('|');//申请人全称 V(60)
            // When the acceptor and payee CNAPS codes are both non-empty and equal, the applicant
            // account column carries "0" instead of the payee account. For example, the same code
            // on both sides gives "0|", and differing or missing codes give the payee account
            // number.
            if (!StringUtils.isEmpty(info.getAcceptorBankCnaps()) && !StringUtils.isEmpty(info.getPayeeBankCnaps()) && info.getAcceptorBankCnaps().equals(info.getPayeeBankCnaps())) {
                logger.info("入账行" + info.getAcceptorBankCnaps() + "贴入行" + info.getPayeeBankCnaps() + ",一致");
                sBuffer.append("0").append('|'); //入账行 内部账号
            } else {
                sBuffer.append(info.getPayeeAccNo()).append('|');  //申请人账号 V(32)
            }
            sBuffer.append(info.getPayeeBankCnaps()).append('|');//申请人开户行行号  V(12)
            sBuffer.append(info.getPayeeBankName()).append('|');//申请人开户行名 V(60)
            // Discount type "2" writes mode 2 followed by the discount account number and name.
            // Any other value, including null, writes mode 1 followed by two empty columns.
            if ("2".equals(info.getDiscountType())) {
                sBuffer.append("2").append('|');//资金转入方式
                sBuffer.append(info.getDiscountAccNo()).append('|');//转入账号  V(32)
                sBuffer.append(info.getDiscountAccName()).append('|');//转入账号名称 V(60)
            } else {
                sBuffer.append("1").append('|');//资金转入方式
                sBuffer.append("").append('|');//转入账号  V(32)
                sBuffer.append("").append('|');//转入账号名称 V(60)
            }
            sBuffer.append("").append('|');//资金划转方式
            sBuffer.append("").append('|');//抵扣方是否充足
            sBuffer.append(info.getSettleWay()).append('|');//结算模式
            sBuffer.append(info.getClearType()).append('|');//清算方式
            // The batch sequence id is written a second time here, after the clearing type, and
            // the explanation closes the line without a trailing pipe.
            sBuffer.append(info.getBankBatchSeqId()).append('|');
            sBuffer.append(info.getExplanation());
        }

        String fileContent = sBuffer.toString();
        String datestr = DateUtil.formatDate(new Date());
        String custid = RequestContextUtils.getBankParameterValue("custid");
        // The file name is "05", the formatted current date, "8", the custid bank parameter and
        // ".txt". For example, date text D and custid C give "05D8C.txt".
        String fileName = "05" + datestr + "8" + custid + ".txt";
        NoteFileUtils fileUtils = new NoteFileUtils();
        FileInfoNode fileInfoNode = fileUtils.getFileInfoNodes(fileContent, fileName);
        // 上传贴现请求文件
        String message;
        // If the upload fails, it is rethrown as a service exception that wraps the cause, so no
        // XML message is built. On success, the returned message becomes FILE_NAME below.
        try {
            logger.info("支付请求文件上传开始:文件名=" + fileInfoNode.getFileName());
            message = fileUtils.uploadFile(fileInfoNode);
            logger.info("支付请求文件上传成功.文件内容：{}");
            logger.info(fileInfoNode.getFileContent());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("生成支付请求文件上传文件失败。", "DiscountImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]), e);
        }

        // The body is attached to root before the header, so the header follows the body in the
        // root's content order.
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        Element headr = CommonPacker.packCommonHeader("P1CPEN021", Sequence.genSequence());

        // The common entity holds the file list and all batch-level fields added below.
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomExtUtils.addChild(body, common);
        root.addContent(headr);

        Element file = JDomExtUtils.addChild(common, "FILE_LIST_PACK");
        JDomExtUtils.addChildCDData(file, "FILE_NUM", "1");
        Element fileInfo = JDomExtUtils.addChild(file, "FILE_INFO");
        // FILE_NAME carries the value returned by the upload rather than the local fileName, and
        // Msg_Smy carries the MD5 of the uploaded content.
        JDomExtUtils.addChildCDData(fileInfo, "FILE_NAME", message);
        JDomExtUtils.addChildCDData(fileInfo, "Msg_Smy", fileInfoNode.getMd5());

        JDomExtUtils.addChildCDData(common, "Bl_Txn_MsgRp_Src_Tp", "100003");
        JDomExtUtils.addChildCDData(common, "Btch_Txn_Tp","0003");
        // Txn_Tdnum is the number of notes, and the draft type is read from the first note only.
        // With an empty batch the loop above writes just the header and the upload still runs, but
        // receivableInfos[0] then throws ArrayIndexOutOfBoundsException.
        JDomExtUtils.addChildCDData(common, "Txn_Tdnum", receivableInfos.length + "");
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", receivableInfos[0].getDraftType());
        JDomExtUtils.addChildCDData(common, "Bl_Rmtr_Unn_Id_No", "");
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_SgnSl_MtdCd", "PS01");
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_Elc_Sgn", "");
        // MD5_Val repeats the same MD5 already sent as Msg_Smy in FILE_INFO.
        JDomExtUtils.addChildCDData(common, "MD5_Val", fileInfoNode.getMd5());

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest bankNoteReceivableRequest, String rsp) {
        List<NoteReceivableInfo> receivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();
        // A failed front-end response throws with its code and message and leaves the notes
        // untouched.
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rsp);
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s。", "DiscountImpl_2", "ebg-note-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode(), frontResp.getResponseMessage()));
        }
        // The bank's own message is carried inside the front-end response and is parsed
        // separately.
        rsp = frontResp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        if (!bankResp.isSuccess()) {
            // A bank-level failure sets every note to UNKNOWN rather than a failed state, keeping
            // the bank code and message.
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            // On success, Btch_No is read from Transaction_Body/response and set on every note,
            // then all notes are marked SUBMITED with the bank message inserted into the success
            // text.
            Element root = JDomExtUtils.string2Root(rsp, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body, "response");
            String batchNo = response.getChildText("Btch_No");
            EBGNoteReceivableUtils.setNoteBatchNo(receivableInfos, batchNo);
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.SUBMITED, bankResp.getResponseCode(), String.format(ResManager.loadKDString("提交银行成功%s。", "DiscountImpl_3", "ebg-note-banks-ccb-ccip", new Object[0]), bankResp.getResponseMessage()));
        }


        // Returns the request's own list, updated in place.
        return receivableInfos;
    }


}
