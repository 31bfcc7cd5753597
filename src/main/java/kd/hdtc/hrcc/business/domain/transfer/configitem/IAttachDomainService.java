package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.List;

import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;

public interface IAttachDomainService {
    /**
     * Writes the attachments of the rows into the folder and describes each file.
     */
    List<AttachFileFieldInfoBean> attachPackage(List<Object> pkIds, String entityNumber, String folder);
}
