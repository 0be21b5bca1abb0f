/*
 * Submits a batch of receivable-note sign-in answers through a file upload plus an XML request.
 * pack logs in, writes one pipe-delimited line per note after a header line read from the
 * "ccb_sign" property, and uploads the text with NoteFileUtils. It then builds a Transaction XML
 * with header code P1CPEN023 that names the uploaded file and its MD5 and carries the answer type
 * mapped from the first note's operation code. parse checks the front-end and bank layers, stores
 * the returned batch number on every note and marks them SUBMITED. The final outcome is left to
 * QuerySignImpl, the default query class.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.sign;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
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

public class SigninImpl extends AbstractNoteReceivableImpl {
    /**
     * Used only to trace the file upload in pack.
     */
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(SigninImpl.class);

    @Override
    public int getBatchSize() {
        // At most 200 notes go into one file and one request.
        return 200;
    }

    @Override
    public Class<? extends IQueryNoteReceivable> defaultQueryClass() {
        // The follow-up status query for a submitted batch is QuerySignImpl.
        return QuerySignImpl.class;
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
    public String pack(BankNoteReceivableRequest bankNoteReceivableRequest, String param) {
        /*登录*/
        LoginUtils.login();
        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();
        // The account in the request context supplies holder account, name and CNAPS for every
        // line, so all notes in a batch are signed for that one account.
        final BankAcnt acnt = RequestContextUtils.getRequestContext().getAcnt();
        /*拼文件内容*/
        StringBuilder sBuffer = new StringBuilder();
        sBuffer.append(PropertiesConstantsUtils.getValue("ccb_sign"));
        for (int i = 0; i < receivableInfos.length; i++) {
            sBuffer.append("\r\n");
            NoteReceivableInfo info = receivableInfos[i];
            sBuffer.append(info.getBankSerialNo()).append('|');//序号
            sBuffer.append(info.getBillNo()).append('|');//票据号码
            String grdBag = info.getGrdBag();
            String startNo, endNo;
            // An empty grdBag writes "0" for both range bounds; any other value writes the note's
            // own start and end numbers.
            if (StringUtils.isEmpty(grdBag)) {
                grdBag = "0";
                startNo = "0";
                endNo = "0";
            } else {
                startNo = info.getStartNo();
                endNo = info.getEndNo();
            }
            sBuffer.append(startNo).append('|');//子票区间起始号码
            sBuffer.append(endNo).append('|');//子票区间结束号码
            sBuffer.append(acnt.getAccNo()).append('|');                //持票人账号
            sBuffer.append(acnt.getAccName()).append('|');              //持票人名称
            sBuffer.append(acnt.getCnaps()).append('|');                //持票人开户行行号
            sBuffer.append(info.getOtherInfo()).append('|');              //签收标识SU01
            // Sign flag "SU01" adds "CP06" in the flow field; any other flag writes an empty
            // field, so each line keeps the same number of columns.
            if ("SU01".equals(info.getOtherInfo())) {
                sBuffer.append("CP06").append('|');                  //交易流程入账
            } else {
                sBuffer.append("").append('|');                     //交易流程
            }
            sBuffer.append(info.getBankRefDate()).append('|');          //交易日期
            sBuffer.append(info.getBankRefKey()).append('|');           //交易流水号
            sBuffer.append(info.getExplanation()).append('|');                // 附言
            sBuffer.append(info.getBankBatchSeqId()).append('|');
            sBuffer.append("").append('|');                      //备注
        }
        String fileContent = sBuffer.toString();
        String datestr = DateUtil.formatDate(new Date());
        // Only the first note's bank batch sequence id goes into the name, e.g. id "123" gives
        // "05" + date + "B123.txt".
        String fileName = "05" + datestr + "B" + receivableInfos[0].getBankBatchSeqId() + ".txt";             //拼接文件名称
        NoteFileUtils fileUtils = new NoteFileUtils();
        // The returned node supplies the name, content and MD5 that are used for logging, the
        // upload and the XML below.
        FileInfoNode fileInfoNode = fileUtils.getFileInfoNodes(fileContent, fileName);        //生成并获取文件
        String message;
        try {
            logger.info("支付请求文件上传开始:文件名=" + fileInfoNode.getFileName());
            // The string that uploadFile returns, not the local file name, is what goes into
            // FILE_NAME; any exception is rethrown as a service exception, so no XML is built
            // after a failed upload.
            message = fileUtils.uploadFile(fileInfoNode);
            logger.info("支付请求文件上传成功.文件内容：");
            logger.info(fileInfoNode.getFileContent());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("生成支付请求文件上传文件失败。", "SigninImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]), e);
        }
        /*拼AP*/
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element headr = CommonPacker.packCommonHeader("P1CPEN023", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomExtUtils.addChild(body, common);
        root.addContent(headr);
        Element file = JDomExtUtils.addChild(common, "FILE_LIST_PACK");
        // The request always lists exactly one file, the one just uploaded.
        JDomExtUtils.addChildCDData(file, "FILE_NUM", "1");//文件列表
        Element fileInfo = JDomExtUtils.addChild(file, "FILE_INFO");
        JDomExtUtils.addChildCDData(fileInfo, "FILE_NAME", message);//文件名
        JDomExtUtils.addChildCDData(fileInfo, "Msg_Smy", fileInfoNode.getMd5());//文件摘要
        // Six operation codes are accepted, the query's four plus "11" and "19", for example "19"
        // becomes "0013"; anything else throws after the file has already been uploaded.
        String code = receivableInfos[0].getOperationCode();
        if ("10".equals(code)) {
            code = "0003";//背书
        } else if ("03".equals(code)) {
            code = "0002";//托收
        } else if ("02".equals(code)) {
            code = "0001";//贴现
        } else if ("11".equals(code)) {
            code = "0005";//保证背书
        } else if ("20".equals(code)) {
            code = "0014";//平台托收出款
        } else if ("19".equals(code)) {//质押
            code = "0013";
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("暂不支持签收类型：%s。", "SigninImpl_2", "ebg-note-banks-ccb-ccip", new Object[0]), code));
        }
        JDomExtUtils.addChildCDData(common, "Bl_Ansr_TpCd", code);//签收类型
        // The count equals the number of data lines written to the file, e.g. 3 notes give "3".
        JDomExtUtils.addChildCDData(common, "Txn_Tdnum", receivableInfos.length + "");//发送笔数
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", receivableInfos[0].getDraftType());//业务品种
        JDomExtUtils.addChildCDData(common, "Bl_Rmtr_Unn_Id_No", "");//汇票出票人段
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_SgnSl_MtdCd", "PS01");
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_Elc_Sgn", "");
        // The same MD5 is sent twice, as Msg_Smy in the file info and as MD5_Val in the common
        // entity.
        JDomExtUtils.addChildCDData(common, "MD5_Val", fileInfoNode.getMd5());
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest bankNoteReceivableRequest, String rsp) {
        List<NoteReceivableInfo> receivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rsp);
        if (!frontResp.isSuccess()) {
            // As in the query, a front-end failure throws and leaves the notes unchanged.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。", "SigninImpl_3", "ebg-note-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode(), frontResp.getResponseMessage()));
        }
        rsp = frontResp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        if (!bankResp.isSuccess()) {
            // A bank-level failure leaves every note UNKNOWN with the bank's code and message.
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            /*解析*/
            Element root = JDomExtUtils.string2Root(rsp, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body, "response");
            // JDOM's getChildText returns null when Btch_No is absent, and that null is then
            // stored on every note.
            String batchNo = response.getChildText("Btch_No");//查询获取签收请求下发的批次号
            EBGNoteReceivableUtils.setNoteBatchNo(receivableInfos, batchNo);
            // SUBMITED only records that the bank accepted the batch; SUCCESS or FAIL for each
            // note is set later by QuerySignImpl.parse.
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.SUBMITED, bankResp.getResponseCode(), String.format(ResManager.loadKDString("提交银行成功%s。", "SigninImpl_4", "ebg-note-banks-ccb-ccip", new Object[0]), bankResp.getResponseMessage()));
        }
        return receivableInfos;
    }
}
