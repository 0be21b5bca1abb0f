/*
 * Submits a batch of note pledge instructions to the bank in two steps. pack writes every record
 * as a pipe-delimited line in a text file and uploads that file. It then wraps the name returned
 * by the upload and the file's MD5 in an XML request with code P1CPEN021. parse checks the
 * front-end processor response first and the bank response second; on success it stores the bank's
 * batch number on every record and marks them SUBMITED, otherwise it marks them UNKNOWN. The
 * follow-up status query is done by QueryPledgeImpl, which is returned as the default query class.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.receivable.pledge;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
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

/**
 * 新金蝶对接建设银行票据接口。
 */
public class PledgeImpl extends AbstractNoteReceivableImpl {


    private final EBGLogger logger = EBGLogger.getInstance()
            .getLogger(PledgeImpl.class);

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public int getBatchSize() {
        // Reported to the framework as the number of records this implementation accepts in one
        // request, and so in one uploaded file.
        return 200;
    }

    @Override
    public Class<? extends IQueryNoteReceivable> defaultQueryClass() {
        // Links submission to QueryPledgeImpl, whose query reads the batch fields set by this
        // class's requests.
        return QueryPledgeImpl.class;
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
        // Always returns false, so this implementation never claims a record through match.
        return false;
    }

    @Override
    public String pack(BankNoteReceivableRequest bankNoteReceivableRequest,
                       String desSerialNo) {

        // Login runs at the start of every pack call, before the upload and request that need the
        // bank session.
        LoginUtils.login();

        NoteReceivableInfo[] receivableInfos = bankNoteReceivableRequest.getNotePayableInfosAsArray();

        //取出当前请求的账户
        BankAcnt acnt
                = RequestContextUtils.getRequestContext().getAcnt();
        //1.生成文件内容并上传文件。

        StringBuilder sBuffer = new StringBuilder();

        // The file starts with a header line read from the property "ccb_pledge". Each record is
        // prefixed with CRLF rather than followed by it. For two records the content is
        // header\r\nrec1\r\nrec2, with no trailing line break.
        sBuffer.append(PropertiesConstantsUtils.getValue("ccb_pledge"));
        for (int i = 0; i < receivableInfos.length; i++) {
            sBuffer.append("\r\n");
            NoteReceivableInfo info = receivableInfos[i];

            sBuffer.append(info.getBankSerialNo()).append('|');//每笔交易序号
            sBuffer.append(info.getBillNo()).append('|');//票据号码
            sBuffer.append(info.getDraftAmount().toPlainString()).append('|');//票面金额
            sBuffer.append(LocalDateUtil.formatDate(receivableInfos[i].getDueDate())).append('|');//票据到期日
            // The drawer's name, account number and CNAPS code come from the account in the
            // request context, not from the record. Every line in the batch therefore shows the
            // same drawer.
            sBuffer.append(acnt.getAccName()).append('|');//出票人全称
            sBuffer.append(acnt.getAccNo()).append('|');//出票人账号
            sBuffer.append(acnt.getCnaps()).append('|');//出票人开户行行号
            sBuffer.append(info.getDrawerBankName()).append('|');

            sBuffer.append(info.getPayeeAccName()).append('|');//收票人全称
            sBuffer.append(info.getPayeeAccNo()).append('|');//收票人账号
            sBuffer.append(info.getPayeeBankCnaps()).append('|');//收票人开户行行号

            sBuffer.append(info.getPayeeBankName()).append('|');

            String grdBag=info.getGrdBag();
            String startNo;
            String endNo;
            // With no package info, the package count, start number and end number are all sent as
            // "0". For example, an empty grdBag with amount 100 gives the fields 0|100|0|0|. With
            // package info, the record's own start and end numbers are used.
            if (StringUtils.isEmpty(grdBag)){
               grdBag="0";
               startNo="0";
               endNo="0";
            } else { //存在分包时
                startNo = info.getStartNo();
                endNo = info.getEndNo();
            }
            sBuffer.append(grdBag).append('|');//包数信息
            sBuffer.append( info.getAmount()).append('|');//质押/解质押金额

            sBuffer.append(startNo).append('|');//起始包号
            sBuffer.append( endNo).append('|');//终止包号

            sBuffer.append(info.getExplanation()).append('|');//备注
            // An empty field still gets its '|' so that the later columns keep their positions.
            sBuffer.append("").append('|');//电票限定金额，选填
            sBuffer.append(info.getBankBatchSeqId()).append('|');//批内序号
            sBuffer.append("");//最后一笔不加换行符
        }

        String fileContent = sBuffer.toString();
        String datestr = DateUtil.formatDate(new Date());
        // The name is "05", then the current date, then "7", then the first record's batch
        // sequence id, then ".txt". Reading element 0 means an empty batch fails here with
        // ArrayIndexOutOfBoundsException.
        String fileName = "05" + datestr + "7" + receivableInfos[0].getBankBatchSeqId() + ".txt";

        NoteFileUtils fileUtils = new NoteFileUtils();
        FileInfoNode fileInfoNode = fileUtils.getFileInfoNodes(fileContent, fileName);
        String message = null;
        try {
            logger.info("支付请求文件上传开始:文件名=" + fileInfoNode.getFileName());
            // The string returned by the upload, not the local file name, is later sent as
            // FILE_NAME in the XML.
            message = fileUtils.uploadFile(fileInfoNode);
            logger.info("支付请求文件上传成功.文件内容：");
            logger.info(fileInfoNode.getFileContent());
        } catch (Exception e) {
            // Any upload failure becomes a service exception, so no XML request is built for a
            // file the bank did not receive.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("生成支付请求文件上传文件失败。", "PledgeImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]), e);
        }
        //2.生成xml
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element headr = CommonPacker.packCommonHeader("P1CPEN021", Sequence.genSequence());
        // The common entity gets its own generated sequence. All batch fields and the file list
        // are added under this element.
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomExtUtils.addChild(body, common);
        root.addContent(headr);

        Element file = JDomExtUtils.addChild(common, "FILE_LIST_PACK");
        // Only one file is ever listed, because the whole batch goes into a single uploaded file.
        JDomExtUtils.addChildCDData(file, "FILE_NUM", "1");
        Element fileInfo = JDomExtUtils.addChild(file, "FILE_INFO");
        JDomExtUtils.addChildCDData(fileInfo, "FILE_NAME", message);
        // The same MD5 of the uploaded content is sent twice: here as Msg_Smy and again as
        // MD5_Val.
        JDomExtUtils.addChildCDData(fileInfo, "Msg_Smy", fileInfoNode.getMd5());

        JDomExtUtils.addChildCDData(common, "Bl_Txn_MsgRp_Src_Tp", "100003"); //报文来源
        JDomExtUtils.addChildCDData(common, "Btch_Txn_Tp", "0013"); //批量交易类型
        // The total is the record count. Three records give "3", which matches the number of data
        // lines in the file.
        JDomExtUtils.addChildCDData(common, "Txn_Tdnum", receivableInfos.length + ""); //批量交易总笔数
        // The first record's draft type stands for the whole batch.
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", receivableInfos[0].getDraftType()); //票据种类划分码
        JDomExtUtils.addChildCDData(common, "Bl_Rmtr_Unn_Id_No", ""); //客户标识号
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_SgnSl_MtdCd", "PS01"); //电子签名算法代码
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_Elc_Sgn", ""); //原文sha256摘要的电子签名
        JDomExtUtils.addChildCDData(common, "MD5_Val", fileInfoNode.getMd5()); //MD5_Val
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public List<NoteReceivableInfo> parse(
            BankNoteReceivableRequest bankNoteReceivableRequest, String rsp) {
        List<NoteReceivableInfo> receivableInfos = bankNoteReceivableRequest.getNoteReceivableInfos();


        //金蝶前置机返回解析
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rsp);
        // A failed front-end processor response throws, so no record state is changed. Only a
        // successful one supplies the bank message parsed next.
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。",  "PledgeImpl_2", "ebg-note-banks-ccb-ccip",new Object [0]), frontResp.getResponseCode(), frontResp.getResponseMessage()));
        }
        rsp = frontResp.getBankMsg();

        //建行返回解析
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        if (!bankResp.isSuccess()) {
            // A bank-level failure does not throw. Every record is returned marked UNKNOWN with
            // the bank's code and message.
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            Element root = JDomExtUtils.string2Root(rsp, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            Element response = JDomExtUtils.getChildElement(body, "response");
            // The bank's batch number is copied onto every record in the request.
            String batchNo = response.getChildText("Btch_No");
            EBGNoteReceivableUtils.setNoteBatchNo(receivableInfos, batchNo); //设置批次号
            EBGNoteReceivableUtils.setPaymentState(receivableInfos, PaymentState.SUBMITED, bankResp.getResponseCode(), String.format(ResManager.loadKDString("提交银行成功%s。", "PledgeImpl_3", "ebg-note-banks-ccb-ccip",new Object [0]), bankResp.getResponseMessage()));
        }
        return receivableInfos;
    }
}
