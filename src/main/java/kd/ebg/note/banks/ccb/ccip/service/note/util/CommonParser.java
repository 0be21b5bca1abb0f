package kd.ebg.note.banks.ccb.ccip.service.note.util;

import kd.ebg.egf.common.context.RequestContextUtils;

import org.jdom2.Element;

/**
 * Reads the two layers of a reply.
 * <ul>
 * <li>The front machine's envelope: {@code Front_Response} with {@code Rsp_Cd} ("0000" is
 * success), {@code Rsp_Msg} and the bank's reply as the text of {@code Bank_Msg}.</li>
 * <li>The bank's reply: {@code Transaction}, whose {@code Transaction_Header} holds {@code Rsp_Cd}
 * ("000000" is success) and {@code Rsp_Msg}.</li>
 * </ul>
 * A reply that cannot be read counts as a failure of its layer.
 */
public class CommonParser {
    public static final String FRONT_SUCCESS = "0000";
    public static final String BANK_SUCCESS = "000000";
    public static final String UNREADABLE = "UNREADABLE";

    public static CCBHCBankResponse getFrontResponse(String rsp) {
        return read(rsp, null, FRONT_SUCCESS);
    }

    public static CCBHCBankResponse getBankPreResponse(String rsp) {
        return read(rsp, "Transaction_Header", BANK_SUCCESS);
    }

    private static CCBHCBankResponse read(String rsp, String headerName, String successCode) {
        Element status;
        try {
            Element root = JDomExtUtils.string2Root(rsp, RequestContextUtils.getCharset());
            status = headerName == null ? root : JDomExtUtils.getChildElement(root, headerName);
        } catch (RuntimeException e) {
            return new CCBHCBankResponse(false, UNREADABLE, e.getMessage(), null);
        }
        if (status == null) {
            return new CCBHCBankResponse(false, UNREADABLE, "no " + headerName, null);
        }
        String code = JDomExtUtils.getChildTextTrim(status, "Rsp_Cd");
        return new CCBHCBankResponse(successCode.equals(code), code,
                JDomExtUtils.getChildTextTrim(status, "Rsp_Msg"), JDomExtUtils.getChildText(status, "Bank_Msg"));
    }
}
