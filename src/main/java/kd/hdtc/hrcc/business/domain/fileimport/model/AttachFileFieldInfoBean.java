package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 * An attachment in a packet: its bos_attachment id, the owning row and entity, the file name
 * and its path in the packet.
 */
public class AttachFileFieldInfoBean {
    private Object attachId;
    private Object pkId;
    private String entityNumber;
    private String fileName;
    private String filePath;

    public AttachFileFieldInfoBean() {
    }

    public Object getAttachId() {
        return attachId;
    }

    public void setAttachId(Object attachId) {
        this.attachId = attachId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
