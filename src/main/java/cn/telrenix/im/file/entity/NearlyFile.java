package cn.telrenix.im.file.entity;

import java.io.Serializable;

/** A file picked in ChooseFileActivity, handed back to the chat in the "result" list. */
public class NearlyFile implements Serializable {
    public String fileName;
    public long fileSize;
    public String fileType;
    public String path;

    public NearlyFile() {
    }

    public NearlyFile(String fileName, long fileSize, String fileType, String path) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.path = path;
    }
}
