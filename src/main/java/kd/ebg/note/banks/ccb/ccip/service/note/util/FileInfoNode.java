package kd.ebg.note.banks.ccb.ccip.service.note.util;

/**
 * An upload file: its name, its content and the MD5 of the content.
 */
public class FileInfoNode {
    private final String fileName;
    private final String fileContent;
    private final String md5;

    public FileInfoNode(String fileName, String fileContent, String md5) {
        this.fileName = fileName;
        this.fileContent = fileContent;
        this.md5 = md5;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public String getMd5() {
        return md5;
    }
}
