package kd.ebg.note.banks.ccb.ccip.service.note.util;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

/**
 * Packs the Transaction_Header of a request: the transaction code, the request's sequence, the
 * customer id (bank parameter custid), the operator (bank parameter userid unless one is given)
 * and the message version.
 */
public class CommonPacker {

    public static Element packCommonHeader(String txCode, String sequence) {
        return packCommonHeader(txCode, sequence, "", "");
    }

    public static Element packCommonHeader(String txCode, String sequence, String operator, String version) {
        Element header = new Element("Transaction_Header");
        JDomExtUtils.addChildCDData(header, "Txn_Cd", txCode);
        JDomExtUtils.addChildCDData(header, "Rqs_Seq_No", sequence);
        JDomExtUtils.addChildCDData(header, "Cst_ID", RequestContextUtils.getBankParameterValue("custid"));
        JDomExtUtils.addChildCDData(header, "Opr_ID",
                StringUtils.isEmpty(operator) ? RequestContextUtils.getBankParameterValue("userid") : operator);
        JDomExtUtils.addChildCDData(header, "Vrsn_No", version);
        return header;
    }
}
