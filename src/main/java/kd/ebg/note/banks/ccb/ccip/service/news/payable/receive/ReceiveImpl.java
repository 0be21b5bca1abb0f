/*
 * Submits a batch receipt request under function code P1CPEN021, in two steps inside pack: the
 * records are written as a pipe-delimited text file and uploaded, and only then is the XML request
 * built around the string the upload returns and the file's MD5. parse reads the two-layer reply
 * and, on bank success, stores the bank's batch number on every record and marks all of them
 * SUBMITED. The final per-bill outcome is left to QueryReceiveImpl, named as the default query
 * class.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.payable.receive;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.ccb.ccip.service.news.LoginUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CCBHCBankResponse;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonPacker;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.banks.ccb.ccip.service.note.util.FileInfoNode;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.NoteFileUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.PackerUtil;
import kd.ebg.note.business.notePayable.atomic.AbstractNotePayableImpl;
import kd.ebg.note.business.notePayable.atomic.IQueryNotePayable;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.util.EBGNotePayableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.utils.PropertiesConstantsUtils;

import org.jdom2.Element;

/**
 * 企业商票核心专用-批量签收提示申请类	P1CPEN021
 */
public class ReceiveImpl extends AbstractNotePayableImpl {
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiveImpl.class);

    @Override
    public int getBatchSize() {
        // Batch size of 200 records; the number of records actually packed is reported in
        // Txn_Tdnum below.
        return 200;
    }

    @Override
    public Class<? extends IQueryNotePayable> defaultQueryClass() {
        // States submitted here are resolved later by QueryReceiveImpl, which matches returned
        // rows back to these records by bill number and range.
        return QueryReceiveImpl.class;
    }

    /**
     * 开发人员
     *
     * @return
     */
    @Override
    public String getDeveloper() {
        return null;
    }

    /**
     * 功能号
     *
     * @return
     */
    @Override
    public String getBizCode() {
        return null;
    }

    /**
     * 功能描述
     *
     * @return
     */
    @Override
    public String getBizDesc() {
        return null;
    }


    /**
     * 是否可合并批量查询
     *
     * @param notePayableInfo
     * @return
     */
    @Override
    public boolean match(NotePayableInfo notePayableInfo) {
        return false;
    }

    @Override
    public String pack(BankNotePayableRequest bankNotePayableRequest, String reqStr) {
        // The login helper runs before the file is written or uploaded.
        LoginUtils.login();
        NotePayableInfo[] notePayableInfos = bankNotePayableRequest.getNotePayableInfosAsArray();
        StringBuilder sBuffer = new StringBuilder();
        // The file starts with the text stored under property key ccb_receive, followed by one
        // line per record.
        sBuffer.append(PropertiesConstantsUtils.getValue("ccb_receive"));//写头
        for (int i = 0; i < notePayableInfos.length; i++) {
            // CRLF is written before each record, not after, so the file ends without a trailing
            // line break.
            sBuffer.append("\r\n");
            NotePayableInfo info = notePayableInfos[i];
            // Each line has twelve '|' separated fields starting with the zero-based index, e.g.
            // whole bill 123 at index 0 gives 0|123|0|0|amount|drawer account|drawer name|drawer
            // CNAPS|explanation|||.
            sBuffer.append(i).append('|');
            sBuffer.append(info.getBillNo()).append('|');
            String grdBag = info.getGrdBag();
            String startNo = "",endNo = "";
            // Whole bills (grdBag empty or "0") send range 0 to 0; sub-range records send their
            // own start and end, so both must be set when grdBag is not zero, since StringBuilder
            // writes a null as the text "null".
            if (StringUtils.isEmpty(grdBag) || "0".equals(grdBag)) {
                grdBag = "0";
                startNo = "0";
                endNo = "0";
            }else{
                startNo = info.getStartNo();
                endNo = info.getEndNo();
            }
            sBuffer.append(startNo).append('|');
            sBuffer.append(endNo).append('|');
            sBuffer.append(info.getAmount()).append('|');
            sBuffer.append(info.getDrawerAccNo()).append('|');
            sBuffer.append(info.getDrawerAccName()).append('|');
            sBuffer.append(info.getDrawerBankCnaps()).append('|');
            sBuffer.append(info.getExplanation()).append('|');
            sBuffer.append("").append('|');
            sBuffer.append("").append('|');
            sBuffer.append("");
        }
        String fileContent = sBuffer.toString();
        String datestr = DateUtil.formatDate(new Date());
        // The file name is "05", the formatted current date, "5", then the first record's bank
        // batch sequence id, e.g. date text D and id S give 05D5S.txt; an empty request fails here
        // on element 0.
        String fileName = "05" + datestr + "5" + notePayableInfos[0].getBankBatchSeqId() + ".txt";
        NoteFileUtils fileUtils = new NoteFileUtils();
        // The node carries the content, the name and the MD5 digest that is sent twice in the
        // request below.
        FileInfoNode fileInfoNode = fileUtils.getFileInfoNodes(fileContent, fileName);
        String message;
        try{
            logger.info("支付请求文件上传开始:文件名=" + fileInfoNode.getFileName());
            // The string returned by the upload goes into FILE_NAME, so the XML is built only
            // after a successful upload; any exception is wrapped in a service exception and
            // nothing is packed.
            message = fileUtils.uploadFile(fileInfoNode);
            logger.info("支付请求文件上传成功.文件内容：");
            logger.info(fileInfoNode.getFileContent());
        } catch (Exception e){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("生成支付请求文件上传文件失败。", "ReceiveImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]), e);
        }

        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element headr = CommonPacker.packCommonHeader("P1CPEN021", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomUtils.addChild(body, common);
        root.addContent(headr);
        Element file= JDomUtils.addChild(common,"FILE_LIST_PACK");
        // Exactly one file is listed per request.
        JDomUtils.addChild(file,"FILE_NUM","1");
        Element fileInfo = JDomUtils.addChild(file, "FILE_INFO");
        JDomExtUtils.addChildCDData(fileInfo, "FILE_NAME", message);//文件路径 注意是先生成文件 上传到cip 再调用此接口
        JDomExtUtils.addChildCDData(fileInfo, "Msg_Smy", fileInfoNode.getMd5());//MD5摘要信息
        JDomExtUtils.addChildCDData(common, "Btch_Txn_Tp", "0006");
        // The transaction count equals the number of records, which is also the number of data
        // lines in the file.
        JDomExtUtils.addChildCDData(common, "Txn_Tdnum", notePayableInfos.length + "");//交易笔数
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", notePayableInfos[0].getDraftType());
        JDomExtUtils.addChildCDData(common, "Bl_Rmtr_Unn_Id_No", "");
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_SgnSl_MtdCd", "PS01");
        JDomExtUtils.addChildCDData(common, "Bl_Prtc_Elc_Sgn", "");
        JDomExtUtils.addChildCDData(common, "MD5_Val", fileInfoNode.getMd5());
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public List<NotePayableInfo> parse(BankNotePayableRequest bankNotePayableRequest, String rspStr) {
        List<NotePayableInfo> notePayableInfos = bankNotePayableRequest.getNotePayableInfoList();
        CCBHCBankResponse rsp = CommonParser.getFrontResponse(rspStr);
        // A front-end failure throws with its code and message, and no record state changes.
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。", "ReceiveImpl_2", "ebg-note-banks-ccb-ccip", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        rspStr = rsp.getBankMsg();
        //解析银行返回信息
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        if (!bankResp.isSuccess()) {
            // A bank rejection marks every record UNKNOWN with the bank's code and message, and no
            // batch number is stored.
            EBGNotePayableUtils.setPaymentState(notePayableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());

        } else {
            Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            //解析银行返回信息
            Element response = JDomExtUtils.getChildElement(body, "response");
            // The bank's Btch_No is copied onto every record.
            String batchNo = response.getChildText("Btch_No");
            EBGNotePayableUtils.setBatchNo(notePayableInfos, batchNo);
            // Every record becomes SUBMITED with a message that starts with the bank's own
            // message; acceptance of the batch says nothing yet about each bill.
            EBGNotePayableUtils.setPaymentState(notePayableInfos, PaymentState.SUBMITED, bankResp.getResponseCode(), String.format(ResManager.loadKDString("%s提交银行成功。", "ReceiveImpl_3", "ebg-note-banks-ccb-ccip", new Object[0]), bankResp.getResponseMessage()));

        }
        // Returns the request's own list, updated in place.
        return notePayableInfos;
    }

}
