/*
 * Holds one entity's packet content: entity number, app id, attachment flag, local folder path,
 * and three lists. The lists start empty and non-null, so callers may add to them right after
 * construction, as getConfItemData does with rows and SysConfItemBo entries. Getters hand out the
 * live list rather than a copy, and a setter replaces the list object. The no-arg constructor and
 * setters let fastjson fill an instance from a packet's JSON, as readDataPacket does.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.ArrayList;
import java.util.List;

import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;

/**
 * The rows of one config item entity in a packet, with the base data they refer to, the
 * attachments and the local folder that is zipped.
 */
public class MainEntityBo {
    private String entityNumber;
    private String appId;
    /**
     * False by default; the export sets it from the register row's supportattach flag.
     */
    private boolean supportAttach;
    /**
     * A local path under java.io.tmpdir, set per entity by getConfItemData.
     */
    private String confItemZipFilePath;
    private List<RowDataBo> rowDataBoList = new ArrayList<>(16);
    private List<SysConfItemBo> sysConfItemBoList = new ArrayList<>(16);
    private List<AttachFileFieldInfoBean> attachFileFieldInfoBeanList = new ArrayList<>(16);

    public MainEntityBo() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean getSupportAttach() {
        return supportAttach;
    }

    public void setSupportAttach(boolean supportAttach) {
        this.supportAttach = supportAttach;
    }

    public String getConfItemZipFilePath() {
        return confItemZipFilePath;
    }

    public void setConfItemZipFilePath(String confItemZipFilePath) {
        this.confItemZipFilePath = confItemZipFilePath;
    }

    public List<RowDataBo> getRowDataBoList() {
        return rowDataBoList;
    }

    public void setRowDataBoList(List<RowDataBo> rowDataBoList) {
        this.rowDataBoList = rowDataBoList;
    }

    public List<SysConfItemBo> getSysConfItemBoList() {
        return sysConfItemBoList;
    }

    public void setSysConfItemBoList(List<SysConfItemBo> sysConfItemBoList) {
        this.sysConfItemBoList = sysConfItemBoList;
    }

    public List<AttachFileFieldInfoBean> getAttachFileFieldInfoBeanList() {
        return attachFileFieldInfoBeanList;
    }

    public void setAttachFileFieldInfoBeanList(List<AttachFileFieldInfoBean> attachFileFieldInfoBeanList) {
        this.attachFileFieldInfoBeanList = attachFileFieldInfoBeanList;
    }
}
