/*
 * Queries the bank for the receipt outcome of bills submitted earlier, using function code
 * P1CPEQ510. pack sends one request built from the first record's draft type, insert date and
 * batch number. parse unwraps the front-end response and then the bank message, and matches each
 * returned BkPjxx_GRP row to a record by bill number and, for sub-range records, by range. A
 * matched row copies its reference, date and status codes onto the record and maps its transaction
 * status to a payment state. A set of row keys shared across all records keeps one row from
 * updating two records.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.payable.receive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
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
 * 企业商票核心专用-批量签收回执查询类	P1CPEQ510
 */
public class QueryReceiveImpl extends AbstractQueryNotePayableImpl {
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryReceiveImpl.class);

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
        LoginUtils.login();
        // Only element 0 is read below, so the request must hold at least one record; an empty
        // array throws ArrayIndexOutOfBoundsException at the first field lookup.
        NotePayableInfo[] notePayableInfos = bankNotePayableRequest.getNotePayableInfosAsArray();
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        // The header carries function code P1CPEQ510 and its own generated sequence, obtained by a
        // separate call from the one passed to the common entity on the next line.
        Element headr = CommonPacker.packCommonHeader("P1CPEQ510", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(), "", "0", "200");
        JDomUtils.addChild(body, common);
        root.addContent(headr);
        JDomExtUtils.addChildCDData(common, "ExgBill_Plc_Bl_CtCd", notePayableInfos[0].getDraftType());
        // Start and end of the query window both take the same formatted value of the first
        // record's insert time, and every record in the request shares that window.
        JDomExtUtils.addChildCDData(common, "Enqr_StDt", LocalDateUtil.formatDate(notePayableInfos[0].getInsertTime()));
        JDomExtUtils.addChildCDData(common, "QRY_END_DT", LocalDateUtil.formatDate(notePayableInfos[0].getInsertTime()));
        // The batch number sent is the first record's obssid, so the one query covers that batch
        // for all records here.
        JDomExtUtils.addChildCDData(common, "Btch_No", notePayableInfos[0].getObssid());
        // Serialized with the request context charset; parse decodes the bank reply with the same
        // charset.
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public List<NotePayableInfo> parse(BankNotePayableRequest bankNotePayableRequest, String rspStr) {
        List<NotePayableInfo> notePayableInfos = bankNotePayableRequest.getNotePayableInfoList();
        // The reply has two layers, with the front-end response wrapping the bank message; a
        // front-end failure throws a service exception with its code and message, and no record is
        // changed.
        CCBHCBankResponse rsp = CommonParser.getFrontResponse(rspStr);
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s。", "QueryReceiveImpl_0", "ebg-note-banks-ccb-ccip", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // From here rspStr holds the inner bank message, which both the bank status check and the
        // XML parse below read.
        rspStr = rsp.getBankMsg();
        //解析银行返回信息
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        if (!bankResp.isSuccess()) {
            // A bank-level failure marks every record UNKNOWN with the bank's code and message and
            // skips row matching, so this path never marks a record FAIL.
            EBGNotePayableUtils.setPaymentState(notePayableInfos, PaymentState.UNKNOWN, bankResp.getResponseCode(), bankResp.getResponseMessage());

        } else {
            Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
            Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
            //解析银行返回信息
            Element response = JDomExtUtils.getChildElement(body, "response");
            // Each BkPjxx_GRP child is one bill row; an empty list is only logged, and the records
            // are returned with their states untouched.
            List<Element> lists = response.getChildren("BkPjxx_GRP");
            if(lists.size() == 0){
                logger.info("返回的节点长度为0");
            }
            //过滤重复的相同的票
            List<String> noteIds = new ArrayList<>(1);
            // Records form the outer loop and rows the inner one, and noteIds lives across all
            // records, so when two records share a bill number and range, the earlier record in
            // list order takes the row and the later one finds it skipped.
            for (int i = 0; i < notePayableInfos.size(); i++) {
                NotePayableInfo info = notePayableInfos.get(i);
                for (Element list : lists) {
                    String billNo = JDomUtils.getChildTextTrim(list, "Bill_No");
                    String startNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_Strt_SN");
                    String endNo = JDomUtils.getChildTextTrim(list, "SbBll_Rng_End_SN");
                    String SignToAcpt_Psn_AccNo = JDomUtils.getChildTextTrim(list, "SignToAcpt_Psn_AccNo");
                    // The row key joins bill number, range start, range end and receiving account
                    // with underscores, e.g. bill 123, range 1 to 50, account 6222 gives
                    // 123_1_50_6222; rows that differ only in account stay distinct.
                    String seqNum = billNo + "_" +startNo+ "_" +endNo+ "_" + SignToAcpt_Psn_AccNo;
                    if(noteIds.size() > 0 && noteIds.contains(seqNum)){
                        continue;
                    }
                    // A key is stored only after the bill number, and for a sub-range record its
                    // range, match. Records that match no row keep their previous state.
                    if(!billNo.equals(info.getBillNo())){//过滤票号
                        continue;
                    }
                    // A record whose grdBag is empty or "0" is a whole bill and takes any row with
                    // its bill number; otherwise both range ends must match, e.g. a record
                    // covering 1 to 50 skips a row for 51 to 100.
                    if(!StringUtils.isEmpty(info.getGrdBag()) && !"0".equals(info.getGrdBag())
                            && !(startNo.equals(info.getStartNo()) && endNo.equals(info.getEndNo()))){//过滤子票区间
                        continue;
                    }
                    noteIds.add(seqNum);
                    String statusCode = JDomUtils.getChildTextTrim(list, "TRN_ST_CD");
                    String noteStatusCode = JDomUtils.getChildTextTrim(list, "EBill_Bl_StCd");
                    String circulationInd = JDomUtils.getChildTextTrim(list, "EBill_Bl_Crcl_IndCd");
                    logger.info("票号："+info.getBillNo()+"----statusCode:" +statusCode+ "----noteStatusCode:"+noteStatusCode);
                    // The row's platform date and transaction serial number, together with the
                    // circulation and note status codes, are written onto the record before the
                    // status mapping, so even an UNKNOWN outcome carries them.
                    String bankRefDate = JDomUtils.getChildTextTrim(list, "Pltfrm_Dt");
                    String bankRefKey = JDomUtils.getChildTextTrim(list, "TxnSrlNo");
                    //设置会计信息
                    info.setBankRefKey(bankRefKey);
                    info.setBankRefDate(bankRefDate);
                    info.setCirStatus(circulationInd);
                    info.setNoteStatus(noteStatusCode);
                    // TRN_ST_CD mapping: 14 is SUCCESS; 04, 00, 01, 02 and 10 are SUBMITED; 15 and
                    // 20 to 25 are FAIL; any other code is UNKNOWN with the circulation code in
                    // the message. When several distinct rows match the record, each is applied in
                    // turn and the last one decides.
                    if ("14".equals(statusCode)) {

                        // In every branch the bill number goes in the argument position where the
                        // bank-failure path passes the bank response code.
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.SUCCESS, billNo, ResManager.loadKDString("签收成功", "QueryReceiveImpl_1", "ebg-note-banks-ccb-ccip", new Object[0]));
                    } else if ("04".equals(statusCode)) {
                        // The message puts the circulation code in front of the localized pending
                        // text, e.g. circulation code C gives C待签收.
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.SUBMITED, billNo, String.format(ResManager.loadKDString("%1$s待签收", "QueryReceiveImpl_2", "ebg-note-banks-ccb-ccip", new Object[0]), circulationInd));
                    } else if ("20".equals(statusCode) || "21".equals(statusCode) || "22".equals(statusCode) || "23".equals(statusCode) || "24".equals(statusCode) || "25".equals(statusCode)) {
                        // For codes 20 to 25 the failure message is only the circulation code.
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.FAIL, billNo, circulationInd);
                        info.setNoteStatus(noteStatusCode);
                    } else if ("15".equals(statusCode)) {
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.FAIL, billNo, ResManager.loadKDString("签收方驳回", "QueryReceiveImpl_3", "ebg-note-banks-ccb-ccip", new Object[0]));
                    } else if ("02".equals(statusCode) || "01".equals(statusCode) || "00".equals(statusCode) || "10".equals(statusCode)) {
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.SUBMITED, billNo, ResManager.loadKDString("银行已接收", "QueryReceiveImpl_4", "ebg-note-banks-ccb-ccip", new Object[0]));
                    } else {
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.UNKNOWN, billNo, String.format(ResManager.loadKDString("提示收票状态未知%s。", "QueryReceiveImpl_5", "ebg-note-banks-ccb-ccip", new Object[0]), circulationInd));
                    }
                    }
            }
        }
        // Returns the same list taken from the request, with its records updated in place.
        return notePayableInfos;
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

}
