package kd.ebg.note.banks.ccb.ccip.service.news;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.FrontChannel;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CCBHCBankResponse;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;

import org.jdom2.Element;

/**
 * Logs the front machine into the bank with the customer id and operator of the bank parameters
 * (custid, userid). Every class calls it before it packs a request.
 */
public class LoginUtils {

    public static void login() {
        Element root = new Element("Login");
        JDomExtUtils.addChildCDData(root, "Cst_ID", RequestContextUtils.getBankParameterValue("custid"));
        JDomExtUtils.addChildCDData(root, "Opr_ID", RequestContextUtils.getBankParameterValue("userid"));
        String rspStr = FrontChannel.send(FrontChannel.LOGIN_PATH, JDomExtUtils.root2String(root, RequestContextUtils.getCharset()));
        CCBHCBankResponse rsp = CommonParser.getFrontResponse(rspStr);
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("登录失败：%1$s %2$s。", "LoginUtils_0",
                    "ebg-note-banks-ccb-ccip", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
    }
}
