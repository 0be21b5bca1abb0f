package kd.ebg.note.banks.ccb.ccip.service.note.util;

import org.jdom2.Element;

/**
 * Packs the entity of a request, which the caller adds under Transaction_Body and fills with the
 * transaction's fields.
 */
public class PackerUtil {

    /**
     * @param sequence the entity's own sequence
     * @param remark   a free remark, usually empty
     * @param pageNo   the page asked for, counted from 0
     * @param pageSize the rows a page
     */
    public static Element packComEntity(String sequence, String remark, String pageNo, String pageSize) {
        Element request = new Element("request");
        JDomExtUtils.addChildCDData(request, "Txn_Seq_No", sequence);
        JDomExtUtils.addChildCDData(request, "Rmrk", remark);
        JDomExtUtils.addChildCDData(request, "Pg_No", pageNo);
        JDomExtUtils.addChildCDData(request, "Pg_Sz", pageSize);
        return request;
    }
}
