/*
 * Requests discount calculations for a batch of notes and maps the bank's per-note results back
 * onto the request body. pack turns each NoteInfoDetail into one request group carrying its number
 * range, amount, due date and rate terms, and uses today's date as the application date. parse
 * unwraps the front-end response and then the bank message, replaces the body's detail list with
 * one entry per returned result group, and returns that same body. match picks this implementation
 * only for requests whose new-ECDS flag is "0".
 */
package kd.ebg.note.banks.ccb.ccip.service.news.info;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.note.banks.ccb.ccip.service.news.LoginUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CCBHCBankResponse;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonPacker;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.PackerUtil;
import kd.ebg.note.business.noteinfo.atomic.AbstractNoteInfoImpl;
import kd.ebg.note.business.noteinfo.bank.BankNoteInfoBody;
import kd.ebg.note.business.noteinfo.bank.BankNoteInfoRequest;
import kd.ebg.note.business.noteinfo.bank.EBBankNoteInfoResponse;
import kd.ebg.note.common.entity.biz.noteinfo.NoteInfoDetail;
import kd.ebg.note.common.entity.biz.noteinfo.NoteInfoRequest;

import org.jdom2.Element;

public class NoteInfoImpl extends AbstractNoteInfoImpl {


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The same transaction code is used in the header that pack builds.
        return "P1CPEN010";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public int getBatchSize() {
        // 不超过10条
        return 10;
    }



    @Override
    public String pack(BankNoteInfoRequest bankNoteInfoRequest) {
        // Logs in before any element is built, as the detail query does.
        LoginUtils.login();
        BankNoteInfoBody noteBody = bankNoteInfoRequest.getBody();
        List<NoteInfoDetail> details=noteBody.getDetails();
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        Element headr = CommonPacker.packCommonHeader("P1CPEN010", Sequence.genSequence());
        root.addContent(headr);
        // The page tag and size are fixed, so the whole batch is sent as a single request.
        Element common = PackerUtil.packComEntity(Sequence.genSequence(),"","0","200");
        JDomExtUtils.addChild(body, common);
        // The count must match the number of groups added below. For example, three details give
        // "3" followed by three Bkqqhptxss_GRP groups.
        JDomExtUtils.addChildCDData(common,"Txn_Tdnum",details.size()+"");
        JDomExtUtils.addChildCDData(common,"Bl_Txn_MsgRp_Src_Tp","100003");
        for(NoteInfoDetail detail:details) {
           Element group = JDomExtUtils.addChild(common, "Bkqqhptxss_GRP");
            JDomExtUtils.addChildCDData(group,"Bill_No",detail.getNoteNo());
            JDomExtUtils.addChildCDData(group,"SbBll_Rng_Strt_SN",detail.getStartNo());
            JDomExtUtils.addChildCDData(group,"SbBll_Rng_End_SN",detail.getEndNo());
            JDomExtUtils.addChildCDData(group,"Bl_Aply_Amt",detail.getAmount());
            JDomExtUtils.addChildCDData(group,"Bill_ExDat",detail.getDueDate());
            // Every group carries the same fixed business type code, whatever the detail holds.
            JDomExtUtils.addChildCDData(group,"Bl_Bsn_TpCd","BC08");
            JDomExtUtils.addChildCDData(group,"Bl_Dsct_IntRt",detail.getDiscountRatePer());
            JDomExtUtils.addChildCDData(group,"Buyr_IntPymt_Pct",detail.getIncreaseRate());
            JDomExtUtils.addChildCDData(group,"IntPymtPrt_Way",detail.getPayRateType());
           // The application date is the current date at packing time, not a value from the
           // request.
           JDomExtUtils.addChildCDData(group,"Bl_Dsct_Aply_Dt", LocalDateUtil.formatDate(LocalDate.now()));
        }
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankNoteInfoResponse parse(BankNoteInfoRequest bankNoteInfoRequest, String rspStr) {
        // The request's own body is reused as the response body, so the caller gets back the
        // object it sent.
        BankNoteInfoBody detailBody = bankNoteInfoRequest.getBody();

        CCBHCBankResponse rsp = CommonParser.getFrontResponse(rspStr);
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。", "AcceptImpl_2",
                            "ebg-note-banks-ccb-ccip", new Object[0]), rsp.getResponseCode(),
                            rsp.getResponseMessage()));
        }
        rspStr = rsp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        List<NoteInfoDetail> noteInfoDetails = new ArrayList<>(16);
        // The input details are replaced before the bank status is checked, so on a bank failure
        // the body comes back with an empty detail list.
        detailBody.setDetails(noteInfoDetails);
        EBBankNoteInfoResponse result = new EBBankNoteInfoResponse();
        result.setBody(detailBody);
        // A bank-level failure returns that empty result instead of throwing, while a front-end
        // failure throws.
        if (!bankResp.isSuccess()) {
            return result;
        }
        Element root =JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body=JDomExtUtils.getChildElement(root,"Transaction_Body");
        Element response=JDomExtUtils.getChildElement(body,"response");

        // Results come from Bkhptxss_GRP, which is a different element from the Bkqqhptxss_GRP
        // groups sent in pack.
        List<Element> bkhptxss_grp= response.getChildren("Bkhptxss_GRP");


            // Each returned group becomes a new detail holding only the fields read here. Request
            // fields such as the amount or due date are not copied across.
            for (Element info : bkhptxss_grp) {
                NoteInfoDetail temp = new NoteInfoDetail();
                temp.setNoteNo(info.getChildTextTrim("Bill_No"));
                //票号开始
                temp.setStartNo(info.getChildTextTrim("SbBll_Rng_Strt_SN"));
                //票号结束
                temp.setEndNo(info.getChildTextTrim("SbBll_Rng_End_SN"));
                //利息调整天数
                temp.setIntDaysAdjust(info.getChildTextTrim("Int_Adj_Dys"));
                //利息计算天数
                temp.setIntDays(info.getChildTextTrim("IntAr_Dys"));
                //扣除利息
                temp.setRecInt(info.getChildTextTrim("RecInt"));
                //实际贴现付款
                temp.setDiscountAmount(info.getChildTextTrim("ActCashPymt_Amt"));
                // Adding to the list already attached to the body is what makes these entries
                // visible in the returned result.
                noteInfoDetails.add(temp);
            }


        return result;
    }

    @Override
    public boolean match(NoteInfoRequest noteInfoRequest) {

        // A null flag or "1" makes this false; putting the literal first avoids calling equals on
        // a null flag.
        if("0".equals(noteInfoRequest.getBody().getIsNewECDS())){
            return true;
        }
        return false;
    }
}
