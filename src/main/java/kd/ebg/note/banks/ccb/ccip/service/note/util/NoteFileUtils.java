package kd.ebg.note.banks.ccb.ccip.service.note.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.FrontChannel;

/**
 * Makes the upload file of a batch and uploads it through the front machine.
 */
public class NoteFileUtils {

    /**
     * The file with the MD5 (lower-case hex) of its content in the request's charset, the bytes
     * that the upload sends.
     */
    public FileInfoNode getFileInfoNodes(String fileContent, String fileName) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(fileContent.getBytes(RequestContextUtils.getCharset()));
            return new FileInfoNode(fileName, fileContent, HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException("MD5 of " + fileName + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Sends the file and returns the name the bank stored it under, which the batch request then
     * names. A refused upload throws.
     */
    public String uploadFile(FileInfoNode fileInfoNode) {
        String path = FrontChannel.UPLOAD_PATH + "?name=" + URLEncoder.encode(fileInfoNode.getFileName(), StandardCharsets.UTF_8);
        CCBHCBankResponse rsp = CommonParser.getFrontResponse(FrontChannel.send(path, fileInfoNode.getFileContent()));
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException("upload of " + fileInfoNode.getFileName() + " refused: "
                    + rsp.getResponseCode() + " " + rsp.getResponseMessage());
        }
        return rsp.getBankMsg();
    }
}
