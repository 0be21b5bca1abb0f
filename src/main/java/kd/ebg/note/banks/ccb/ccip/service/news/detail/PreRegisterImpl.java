/*
 * Fetches note detail records in two stages and merges them into one response. doBiz first sends a
 * one-off query for acceptance agreement IDs, built by pack4ContractNo and read by
 * parse4ContractNo. For each ID it stores the ID in the running parameter "NoteContractNo" and
 * calls the inherited doBiz. pack puts that parameter into the request, and getRegisterDetails
 * stamps it on every Detail, so the parameter must be set before each delegated call. Every
 * response is unwrapped twice, first the front-end wrapper and then the bank message inside it,
 * and paging moves by an integer page tag until a page holds fewer than 200 records.
 */
package kd.ebg.note.banks.ccb.ccip.service.news.detail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.note.banks.ccb.ccip.service.news.LoginUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CCBHCBankResponse;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonPacker;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.PackerUtil;
import kd.ebg.note.business.noteDetail.atomic.AbstractNoteDetailImpl;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.business.noteDetail.bank.EBBankDetailResponse;
import kd.ebg.note.common.entity.biz.notedetail.Detail;
import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequest;

import org.jdom2.Element;

public class PreRegisterImpl extends AbstractNoteDetailImpl {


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
    public boolean match(NoteDetailRequest request) {
        return false;
    }

    @Override
    public String pack(BankNoteDetailRequest request,String pageTag) {
        LoginUtils.login();

        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        // The header and the common entity each get their own fresh sequence. The page tag from
        // paging goes in as the third argument, with "200" as the fourth; isLastPage treats fewer
        // than 200 records as the end, so these two values must stay in step.
        Element headr = CommonPacker.packCommonHeader("P1CPEQ573", Sequence.genSequence());
        Element common = PackerUtil.packComEntity(Sequence.genSequence(),"",pageTag,"200");
        JDomExtUtils.addChild(body, common);
        JDomExtUtils.addChildCDData(common,"Expy_IndCd","N");

		// Reads the agreement ID that doBiz stored just before the delegated call, so each detail
		// request is scoped to one agreement.
		JDomExtUtils.addChildCDData(common,"Bill_Acpt_Agrm_ID",RequestContextUtils.getRunningParam("NoteContractNo"));

        root.addContent(headr);
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }
    @Override
    public EBBankDetailResponse doBiz(BankNoteDetailRequest request){

        // The first round trip returns the agreement IDs. If the list is empty, the loop never
        // runs and an empty response is returned.
        String contractRequest=pack4ContractNo();
        String contractResponse= doBussiness(contractRequest);
        List<String> contractNos=parse4ContractNo(contractResponse);
        List<Detail> result=new ArrayList<>(16);

        for(String contractNo:contractNos){
            // This overwrites the previous agreement's value. After the loop the parameter still
            // holds the last ID.
            RequestContextUtils.setRunningParam("NoteContractNo",contractNo);
            EBBankDetailResponse response= super.doBiz(request);
            List<Detail> details= response.getDetails();
            result.addAll(details);

        }
        // Details from all agreements are concatenated in the order the agreement IDs were
        // returned.
        return new EBBankDetailResponse(result);
    }


    public String pack4ContractNo() {
        LoginUtils.login();
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        // Unlike pack, the page tag is fixed at "0" here, and doBiz sends this request only once.
        Element headr = CommonPacker.packCommonHeader("P1CPEQ572", Sequence.genSequence(),"","1");
        Element common = PackerUtil.packComEntity(Sequence.genSequence(),"","0","200");
        JDomExtUtils.addChild(body, common);
        JDomExtUtils.addChild(common,"Agnc_Acpt_Ind","");

        root.addContent(headr);
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }
    public List<String> parse4ContractNo(String rspStr){
        // Unwraps the front-end layer first; its bank message is what the bank status check and
        // the XML parsing below work on.
        CCBHCBankResponse rsp = CommonParser.getFrontResponse(rspStr);
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。", "AcceptImpl_2",
                            "ebg-note-banks-ccb-ccip",new Object[0]), rsp.getResponseCode(),
                            rsp.getResponseMessage()));
        }



        rspStr = rsp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        // A bank-level failure throws here, so a failed agreement lookup aborts the whole doBiz.
        // In parse, the same failure only yields an empty list.
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                    String.format( ResManager.loadKDString("查询协议号银行返回失败:%1$s,%2$s",
                            "PreRegisterImpl_0", "ebg-note-banks-ccb-ccip", new Object[0]), bankResp.getResponseCode(), bankResp.getResponseMessage()));
        }


        Element root =JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body=JDomExtUtils.getChildElement(root,"Transaction_Body");
        Element response=JDomExtUtils.getChildElement(body,"response");

        // Each Rslt_GRP yields one ID. Duplicates are not removed, so a repeated ID would be
        // queried and its details added twice.
        List<Element> groups=response.getChildren("Rslt_GRP");
        List<String> result=new ArrayList<>(16);
        for(Element node:groups){
            result.add(JDomExtUtils.getChildText(node,"Bill_Acpt_Agrm_ID"));
        }
        return  result;

    }

    public  List<Detail>  parse(BankNoteDetailRequest request,String rspStr){

        CCBHCBankResponse rsp = CommonParser.getFrontResponse(rspStr);
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。", "AcceptImpl_2",
                            "ebg-note-banks-ccb-ccip", new Object[0]), rsp.getResponseCode(),
                            rsp.getResponseMessage()));
        }
        rspStr = rsp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        // A bank-level failure on a detail page gives an empty list rather than an exception, so
        // that page adds no details.
        if (!bankResp.isSuccess()) {
            return new ArrayList<>(0);
        }


        Element root =JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body=JDomExtUtils.getChildElement(root,"Transaction_Body");
        Element response=JDomExtUtils.getChildElement(body,"response");

        List<Element> groups=response.getChildren("Rslt_GRP");

        return getRegisterDetails(groups,request.getAcnt());
    }

    public List<Detail> getRegisterDetails(List<Element> detailLists,BankAcnt acnt){
        List<Detail> result = new ArrayList<>(16);

        for(Element node:detailLists){
            //对账户过滤
            String applicationAccno=JDomExtUtils.getChildText(node,"Rmtr_AcNoInf");



            // Rows are kept when the drawer account is blank or equals the request account. For
            // example, with a request account "A", a row with "B" is dropped, while rows with "A"
            // or with no value are kept.
            if(StringUtils.isEmpty(applicationAccno)||acnt.getAccNo().equals(applicationAccno)) {


                Detail info = new Detail();

                info.setNoteNo(JDomExtUtils.getChildText(node,"Bl_Acpt_Agrm_Bl_No"));

                // The three dates are copied as the bank's text with no parsing or reformatting.
                String applicationDateStr=JDomExtUtils.getChildText(node,"IssuOfPpr_Dt");
                String startDate=JDomExtUtils.getChildText(node,"Bill_IssuOfPpr_Dt");
                String endDate=JDomExtUtils.getChildText(node,"Bill_ExDat");
                info.setApplicationDate(applicationDateStr);
                info.setIssueDate(startDate);
                info.setDueDate(endDate);

                // The draft type and, below, the note status are fixed codes set on every record,
                // not values read from the response.
                info.setDraftType("AC01");



                // The contract number and Reserved1 both carry the current agreement ID taken from
                // the running parameter.
                info.setContractNo(RequestContextUtils.getRunningParam("NoteContractNo"));


                info.setReserved1(RequestContextUtils.getRunningParam("NoteContractNo"));


                info.setPayeeAccName(JDomExtUtils.getChildText(node,"Bl_RcvPymtPs_AccNm"));
                info.setPayeeAccNo(JDomExtUtils.getChildText(node,"RcvPymtPs_AccNo"));
                info.setPayeeCnapsCode(JDomExtUtils.getChildText(node,"RPPDBnk_BrNo"));
                info.setDrawerAccName(JDomExtUtils.getChildText(node,"Bl_Rmtr_AccNm"));
                // The drawer account is the same field the filter above checked, so it is either
                // blank or the request's account.
                info.setDrawerAccNo(JDomExtUtils.getChildText(node,"Rmtr_AcNoInf"));
                info.setAcceptorAccName(JDomExtUtils.getChildText(node,"Bl_Acptr_AccNm"));

                info.setAmount(JDomExtUtils.getChildText(node,"ExgBill_Plc_Bl_Amt"));
                info.setNoteStatus("999999");

                //是否新版ECDS的标识  1是  0否
                info.setIsNewECDS("0");
                result.add(info);
            }
        }


        return result;
    }



    @Override
    public boolean isNeedPage() {
        return true;
    }

    @Override
    public boolean isLastPage(String rspStr, String pageTag){
        // Uses the same two-layer unwrapping as parse. A front-end failure throws, while a bank
        // failure just ends paging.
        CCBHCBankResponse rsp = CommonParser.getFrontResponse(rspStr);
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("金蝶前置机返回异常，%1$s %2$s。", "AcceptImpl_2",
                            "ebg-note-banks-ccb-ccip", new Object[0]), rsp.getResponseCode(),
                            rsp.getResponseMessage()));
        }



        rspStr = rsp.getBankMsg();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        if (!bankResp.isSuccess()) {
            return true;
        }


        Element root =JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body=JDomExtUtils.getChildElement(root,"Transaction_Body");

        //返回的记录条数，不足一页(200条)即为最后一页
      String num=  body.getChildTextTrim("EnqrRet_Rslt_Rcrd_Num");
      // A count that is present but not a number makes Integer.parseInt throw
      // NumberFormatException. For example, "137" ends paging, while "200" asks for another page.
      if(StringUtils.isNotEmpty(num)){
          int i=Integer.parseInt(num);

          if(i<200){
              return true;
          }else{
              return false;
          }
      }else{
            // A missing or empty count is treated as the last page.
            return true;
      }

    }
    @Override
    public String getNextPageTag(String rspStr, String pageTag) {
        // The page tag must be an integer string, so "0" becomes "1" and "3" becomes "4"; a
        // non-numeric tag throws NumberFormatException.
        int i =Integer.parseInt(pageTag);
        i++;
        return i+"";
    }




}
