/*
 * Copies the stored attachments of the given rows into a local folder and returns one
 * AttachFileFieldInfoBean per file written. The bos_attachment rows are chosen by formid equal to
 * the entity number and interid among the row ids. Each file's bytes are read from the temp-file
 * cache at the row's url. The returned paths are relative to the folder, in the form
 * attach/<id>_<name>. The import uses these paths as keys to find each file among a packet's
 * entries.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IAttachDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;

public class AttachDomainServiceImpl implements IAttachDomainService {
    /**
     * Writes each bos_attachment content of the rows to attach/<id>_<name> in the folder.
     */
    @Override
    public List<AttachFileFieldInfoBean> attachPackage(List<Object> pkIds, String entityNumber, String folder) {
        QFilter filter = new QFilter("formid", "=", entityNumber);
        // interid holds the owning row's id, so only attachments of the passed rows match.
        filter.and(new QFilter("interid", "in", pkIds));
        List<AttachFileFieldInfoBean> attachFileFieldInfoBeanList = new ArrayList<>(10);
        for (DynamicObject attachment : CommonEntityServiceFactory.getEntityService("bos_attachment")
            .queryOriginalList("id,interid,name,url", new QFilter[]{filter})) {
            AttachFileFieldInfoBean attachFileFieldInfoBean = new AttachFileFieldInfoBean();
            attachFileFieldInfoBean.setAttachId(attachment.get("id"));
            attachFileFieldInfoBean.setPkId(attachment.get("interid"));
            attachFileFieldInfoBean.setEntityNumber(entityNumber);
            attachFileFieldInfoBean.setFileName((String) attachment.get("name"));
            // For example, attachment id 42 named a.pdf gives attach/42_a.pdf. The id prefix keeps
            // two files with the same name apart.
            attachFileFieldInfoBean.setFilePath("attach/" + attachment.get("id") + "_" + attachment.get("name"));
            Path target = Paths.get(folder, attachFileFieldInfoBean.getFilePath());
            try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream((String) attachment.get("url"))) {
                // The attach subfolder is created on first use; createDirectories does nothing if
                // it already exists.
                Files.createDirectories(target.getParent());
                // Files.copy without options throws FileAlreadyExistsException, an IOException, if
                // the target is already there. That exception is then reported as below.
                Files.copy(inputStream, target);
            } catch (IOException e) {
                // Any read or write failure stops the packing with a KDBizException carrying the
                // IO message.
                throw new KDBizException("attachment not packed: " + e.getMessage());
            }
            attachFileFieldInfoBeanList.add(attachFileFieldInfoBean);
        }
        return attachFileFieldInfoBeanList;
    }
}
