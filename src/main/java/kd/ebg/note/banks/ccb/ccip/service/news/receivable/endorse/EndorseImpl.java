/*
 * Submits a batch of receivable notes for endorsement. pack logs in and writes one pipe-delimited
 * line per note below a header read from the "ccb_endorse" property. It uploads that text as a
 * file, then wraps the name the upload returns and the file's MD5 in a Transaction XML message.
 * parse checks the front-end response and then the bank's reply: a bank error marks every note
 * UNKNOWN, while success stamps the returned Btch_No on all notes and marks them SUBMITED. Status
 * follow-up goes to QueryEndorseImpl, returned by defaultQueryClass.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.endorse;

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

public class EndorseImpl extends AbstractNoteReceivableImpl {
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(EndorseImpl.class);

    /**
     * At most 200 notes go into one request, so one uploaded file holds at most 200 record lines.
     */
    public int getBatchSize() {
        return 200;
    }

    public Class<? extends IQueryNoteReceivable> defaultQueryClass() {
        return QueryEndorseImpl.class;
    }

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
     * The request must hold at least one note, because the file name and the draft type come from
     * receivableInfos[0]; an empty array throws ArrayIndexOutOfBoundsException there. The second
     * parameter is not read.
     */
    public String pack(BankNoteReceivableRequest bankNoteReceivableRequest, String s) {
        LoginUtils.login();
        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();

        StringBuilder sBuffer = new StringBuilder();
        // The configured header comes first, and each note then starts with CRLF, so no line break
        // follows the last record.
        sBuffer.append(PropertiesConstantsUtils.getValue("ccb_endorse"));

        // Each note yields 22 fields in a fixed order, and the bank side reads them by position;
        // removing or reordering one shifts every later column.
        for (int i = 0; i < receivableInfos.length; i++) {
            sBuffer.append("\r\n");
            NoteReceivableInfo info = receivableInfos[i];
            sBuffer.append(info.getBankSerialNo()).append('|');               //1 流水号
            sBuffer.append(info.getBillNo()).append('|');                     //2 票据号码
            sBuffer.append(info.getDraftAmount()).append('|');                //3 票据金额
            sBuffer.append(LocalDateUtil.formatDate(info.getIssueDate())).append('|');                 //4 票据出票日期
            sBuffer.append(LocalDateUtil.formatDate(info.getDueDate())).append('|');                  //5 票据到期日
            sBuffer.append(info.getTransferFlag()).append('|');               //6 可转让标志
            sBuffer.append(info.getDrawerAccName()).append('|');              //7 出票人户名
            sBuffer.append(info.getDrawerAccNo()).append('|');                //8 出票人账号
            sBuffer.append(info.getDrawerBankCnaps()).append('|');            //9 出票人开户行联行号
            sBuffer.append(info.getDrawerBankName()).append('|');             //10 出票人开户行名称
            sBuffer.append(info.getPayeeAccName()).append('|');               //11 收款人户名
            sBuffer.append(info.getPayeeAccNo()).append('|');                 //12 收款人账号
            sBuffer.append(info.getPayeeBankCnaps()).append('|');             //13 收款人开户行号
            sBuffer.append(info.getPayeeBankName()).append('|');              //14 收款人开户行名称

            String grdBag, startNo, endNo;

            // 无票据包信息时，包号及起止号均填 0
            if (StringUtils.isEmpty(info.getGrdBag())) {
                grdBag = "0";
                startNo = "0";
                endNo = "0";
            } else {
                // When a bag number is present, the start and end numbers are copied as given,
                // with no check that they are filled.
                grdBag = info.getGrdBag();
                startNo = info.getStartNo();
                endNo = info.getEndNo();
            }
            sBuffer.append(grdBag).append('|');               //15
            sBuffer.append(info.getAmount()).append('|');            //16 金额
            sBuffer.append(startNo).append('|');              //17 起始号
            sBuffer.append(endNo).append('|');                //18 截止号
            sBuffer.append(info.getExplanation()).append('|');      //19 摘要
            // Field 20 is always sent empty, leaving only its '|' separator.
            sBuffer.append("").append('|');                       //20 邮箱
            sBuffer.append(info.getBankDetailSeqId()).append('|');   //21 客户流水号，传流水id
            sBuffer.append(info.getBankBatchSeqId()).append('|');    //22 批次号，传批次id
            // Appending an empty string adds nothing, so each line ends with the '|' after field
            // 22.
            sBuffer.append("");     //尾空符
        }
        String fileContent = sBuffer.toString();
        NoteFileUtils fileUtils = new NoteFileUtils();
        String datestr = DateUtil.formatDate(new Date());
        // The name is "05", today's date as formatted by DateUtil, "6", the first note's batch id
        // and ".txt"; the batch id keeps names apart for batches sent on the same day.
        String fileName = "05" + datestr + "6" + receivableInfos[0].getBankBatchSeqId() + ".txt";
        // This node carries the content, the name and the MD5, which feed both the upload and the
        // XML fields below.
        FileInfoNode fileInfoNode = fileUtils.getFileInfoNodes(fileContent, fileName);
        String message;
        try {
            logger.info("支付请求文件上传开始:文件名=" + fileInfoNode.getFileName());
            // The upload returns the name that later fills FILE_NAME, so that value is not the
            // local fileName. Any failure is rethrown as a service exception, and no message is
            // built without an uploaded file.
            message = fileUtils.uploadFile(fileInfoNode);
            logger.info("支付请求文件上传成功.文件内容：");
            logger.info(fileInfoNode.getFileContent());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("生成支付请求文件上传文件失败。", "EndorseImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]), e);
        }

        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element headr = CommonPacker.packCommonHeader("P1CPEN021", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomExtUtils.addChild(body, common);
        // The body is added to root before the header, so the serialized XML has Transaction_Body
        // ahead of the header element.
        root.addContent(headr);

        Element file = JDomExtUtils.addChild(common, "FILE_LIST_PACK");
        // Exactly one file goes with each request, so FILE_NUM is fixed at 1.
        JDomExtUtils.addChildCDData(file, "FILE_NUM", "1");
        Element fileInfo = JDomExtUtils.addChild(file, "FILE_INFO");
        JDomExtUtils.addChildCDData(fileInfo, "FILE_NAME", message);
        JDomExtUtils.addChildCDData(fileInfo, "Msg_Smy", fileInfoNode.getMd5());

        JDomExtUtils.addChildCDData(common, "Bl_Txn_MsgRp_Src_Tp", "100003");
        JDomExtUtils.addChildCDData(common, "Btch_Txn_Tp", "0002");
        // The record count equals the number of notes, so 3 notes give "3", matching the three
        // lines in the file.
        JDomExtUtils.addChildCDData(common, "Txn_Tdnum", receivableInfos.length + "");
        // The whole batch is sent under the draft type of the first note.
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", receivableInfos[0].getDraftType());
        JDomExtUtils.addChildCDData(common, "Bl_Rmtr_Unn_Id_No", "");
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_SgnSl_MtdCd", "PS01");
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_Elc_Sgn", "");
        // The same MD5 is sent twice, as Msg_Smy inside FILE_INFO and as MD5_Val on the common
        // entity.
        JDomExtUtils.addChildCDData(common, "MD5_Val", fileInfoNode.getMd5());

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest bankNoteReceivableRequest, String rsp) {
        List<NoteReceivableInfo> receivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rsp);
        // A front-end failure throws before any note is touched, so no state or batch number is
        // set.
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。", "EndorseImpl_2",
                    "ebg-note-banks-ccb-ccip", new Object[0]),
                    frontResp.getResponseCode(), frontResp.getResponseMessage()));
        }
        // From here on rsp holds the bank message carried inside the front-end response, and both
        // the bank check and the XML parse read it.
        rsp = frontResp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        if (!bankResp.isSuccess()) {
            // A bank-level error sets every note to UNKNOWN with the bank's code and message, and
            // records no batch number.
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            Element root = JDomExtUtils.string2Root(rsp, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body, "response");
            // Per JDOM, getChildText gives null when Btch_No is absent, and that value is passed
            // on to every note unchanged.
            String batchNo = response.getChildText("Btch_No");

            EBGNoteReceivableUtils.setNoteBatchNo(receivableInfos, batchNo);
            // Every note in the request gets the same batch number and SUBMITED state, with the
            // bank message wrapped in the success text.
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.SUBMITED, bankResp.getResponseCode(),
                    String.format(ResManager.loadKDString("提交银行成功%s。", "EndorseImpl_3", "ebg-note-banks-ccb-ccip", new Object[0]), bankResp.getResponseMessage()));
        }
        return receivableInfos;
    }
}
