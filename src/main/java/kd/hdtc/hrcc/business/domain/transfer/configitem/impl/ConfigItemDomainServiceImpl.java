/*
 * Builds the export content of config item entities, and writes an imported packet back into
 * storage. getConfItemData queries the rows a TransferDataParamBo selects, wraps them in a
 * MainEntityBo, and walks the base-data references of those rows. A referenced entity listed in
 * the register is exported by a recursive call; any other is recorded by id in a SysConfItemBo.
 * The shared mainEntityBoList both collects the results and ends the recursion, since an entity
 * already in it is not loaded again. handleConfItemImportData works in reverse for one packet: it
 * rebuilds each row from its FieldBo list, saves the rows, then saves one attachment row per
 * packed file.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * Loads config item data as MainEntityBo trees for export, and saves an imported packet.
 */
public class ConfigItemDomainServiceImpl {
    /**
     * The platform attachment entity. Here formid is set to the owning entity number and interid
     * to the owning row's id.
     */
    private static final String ATTACHMENT_ENTITY = "bos_attachment";

    /**
     * Loads the rows that the param selects into a MainEntityBo added to mainEntityBoList; a
     * referenced entity that is a config item is loaded the same way, once, and any other
     * referenced entity is kept as a SysConfItemBo.
     */
    public List<MainEntityBo> getConfItemData(TransferDataParamBo transferDataParamBo, List<MainEntityBo> mainEntityBoList,
        int level) {
        // Throws KDBizException unless the register lists the param's conf item number. The
        // register row supplies the app id and the attachment flag.
        DynamicObject confItem = getConfItem(transferDataParamBo.getConfItemNumber());
        String entityNumber = transferDataParamBo.getEntityNumber();
        MainEntityType entityType = MetadataUtils.getMainEntityType(entityNumber);
        String cp = transferDataParamBo.getCp();
        // With cp "in", the value list is the filter value; any other operator uses the single
        // value, e.g. cp "=" with fieldValue 7.
        QFilter filter = new QFilter(transferDataParamBo.getFieldName(), cp,
            "in".equals(cp) ? transferDataParamBo.getFieldValueList() : transferDataParamBo.getFieldValue());
        List<DynamicObject> rows = CommonEntityServiceFactory.getEntityService(entityNumber)
            .queryOriginalList(ConfItemUtils.getAllFields(entityType), new QFilter[]{filter});
        MainEntityBo mainEntityBo = new MainEntityBo();
        mainEntityBo.setEntityNumber(entityNumber);
        mainEntityBo.setAppId((String) confItem.get("appid"));
        // Boolean.TRUE.equals treats a null or missing flag as false.
        mainEntityBo.setSupportAttach(Boolean.TRUE.equals(confItem.get("supportattach")));
        // A fresh folder per entity, since the export deletes the entity folder and its parent.
        mainEntityBo.setConfItemZipFilePath(Paths.get(System.getProperty("java.io.tmpdir"),
            "hrcc-" + UUID.randomUUID(), entityNumber).toString());
        // The entity is added before its references are walked. A reference back to this entity
        // then finds it in the list and does not load it again.
        mainEntityBoList.add(mainEntityBo);
        boolean hisEntity = MetadataUtils.hisEntity(entityNumber);
        Map<String, Set<Object>> relEntityIdMap = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            RowDataBo rowDataBo = new RowDataBo();
            rowDataBo.setPkId(row.get("id"));
            // Only an entity with history has a boid to carry; for other entities, boId stays
            // null.
            if (hisEntity) {
                rowDataBo.setBoId(row.get("boid"));
            }
            rowDataBo.setFieldBoList(ConfItemUtils.buildFieldBoList(entityType, row));
            mainEntityBo.getRowDataBoList().add(rowDataBo);
            for (IDataEntityProperty property : entityType.getProperties()) {
                Object value = row.get(property.getName());
                // Only base-data properties with a value are collected, keyed by the referenced
                // entity number. The LinkedHashSet drops repeats and keeps first-seen order, e.g.
                // values 5, 5 and 9 give {5, 9}.
                if (property instanceof BasedataProp && value != null) {
                    relEntityIdMap.computeIfAbsent(((BasedataProp) property).getBaseEntityNumber(),
                        number -> new LinkedHashSet<>(16)).add(value);
                }
            }
        }
        for (Map.Entry<String, Set<Object>> entry : relEntityIdMap.entrySet()) {
            String relEntityNumber = entry.getKey();
            // An entity missing from the register becomes a SysConfItemBo holding only the ids;
            // its rows are not loaded.
            if (ConfItemUtils.queryConfItems(new QFilter("number", "=", relEntityNumber)).isEmpty()) {
                mainEntityBo.getSysConfItemBoList().add(new SysConfItemBo(relEntityNumber, entry.getValue()));
            } else if (mainEntityBoList.stream().noneMatch(bo -> relEntityNumber.equals(bo.getEntityNumber()))) {
                // The recursive call selects the related entity's rows with cp "in" over the
                // values collected for it, one level deeper.
                TransferDataParamBo relParamBo = new TransferDataParamBo(relEntityNumber, relEntityNumber, "id", "");
                relParamBo.setCp("in");
                relParamBo.setFieldValueList(new ArrayList<>(entry.getValue()));
                getConfItemData(relParamBo, mainEntityBoList, level + 1);
            }
        }
        // Returns the same list that was passed in, now holding every entity reached.
        return mainEntityBoList;
    }

    /**
     * The register's own rows of the entities, as one HrConfItemDataBo.
     */
    public List<HrConfItemDataBo> getHrConfItemItselfData(List<String> entityNumbers) {
        List<Object> idList = ConfItemUtils.queryConfItems(new QFilter("number", "in", entityNumbers)).stream()
            .map(confItem -> confItem.get("id")).collect(Collectors.toList());
        // When no register row matches, the result is an empty list rather than a bo with no ids.
        if (idList.isEmpty()) {
            return new ArrayList<>();
        }
        // Wrapped in a new ArrayList because singletonList cannot be added to.
        return new ArrayList<>(Collections.singletonList(new HrConfItemDataBo(ConfItemUtils.CONF_ITEM_ENTITY, idList)));
    }

    /**
     * Saves the rows and attachments of the packet at importUrl, replacing stored rows with the
     * same id.
     */
    public Map<String, Object> handleConfItemImportData(String importUrl) {
        Map<String, byte[]> files = new HashMap<>(16);
        // files receives every packet entry by its path; the attachment loop below reads its bytes
        // from this map.
        MainEntityBo mainEntityBo = ConfItemUtils.readDataPacket(importUrl, files);
        String entityNumber = mainEntityBo.getEntityNumber();
        // Only the check matters here: an entity missing from the register stops the import with
        // KDBizException before anything is saved.
        getConfItem(entityNumber);
        MainEntityType entityType = MetadataUtils.getMainEntityType(entityNumber);
        List<DynamicObject> rows = new ArrayList<>(16);
        List<Object> idList = new ArrayList<>(16);
        for (RowDataBo rowDataBo : mainEntityBo.getRowDataBoList()) {
            DynamicObject row = new DynamicObject(entityType);
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                // A field name the entity type does not have is skipped rather than set.
                if (entityType.findProperty(fieldBo.getFieldName()) != null) {
                    row.set(fieldBo.getFieldName(), toStoredValue(fieldBo.getFieldValue()));
                }
            }
            rows.add(row);
            // bizdataid in the reply lists the packet's pkIds in row order.
            idList.add(rowDataBo.getPkId());
        }
        // All rows go in one save call, before any attachment row is built.
        CommonEntityServiceFactory.getEntityService(entityNumber).save(rows);
        MainEntityType attachmentType = MetadataUtils.getMainEntityType(ATTACHMENT_ENTITY);
        List<DynamicObject> attachments = new ArrayList<>(16);
        for (AttachFileFieldInfoBean attachFileFieldInfoBean : mainEntityBo.getAttachFileFieldInfoBeanList()) {
            // Each file's bytes are looked up by its packet path (attach/<id>_<name>) and put into
            // the temp-file cache with 2*60*60 = 7200.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(attachFileFieldInfoBean.getFileName(),
                new ByteArrayInputStream(files.get(attachFileFieldInfoBean.getFilePath())), 2 * 60 * 60);
            DynamicObject attachment = new DynamicObject(attachmentType);
            // The packet's attachment id and owning pkId are kept, so each attachment row points
            // at the imported row it was packed from.
            attachment.set("id", attachFileFieldInfoBean.getAttachId());
            attachment.set("formid", entityNumber);
            attachment.set("interid", attachFileFieldInfoBean.getPkId());
            attachment.set("name", attachFileFieldInfoBean.getFileName());
            attachment.set("url", url);
            attachments.add(attachment);
        }
        CommonEntityServiceFactory.getEntityService(ATTACHMENT_ENTITY).save(attachments);
        Map<String, Object> retMap = new HashMap<>(8);
        // code 0 with empty msg and dev_msg is the success reply; failures leave this method as
        // exceptions instead.
        retMap.put("code", 0);
        retMap.put("msg", "");
        retMap.put("dev_msg", "");
        retMap.put("bizdataid", idList);
        return retMap;
    }

    /**
     * A multi-language value, a list of FieldBo(language, text), becomes a map of language to
     * text.
     */
    private Object toStoredValue(Object fieldValue) {
        // An Object-typed fieldValue holding a list is parsed by fastjson as a JSONArray, so only
        // a multi-language value takes the branch below.
        if (!(fieldValue instanceof JSONArray)) {
            return fieldValue;
        }
        // A LinkedHashMap keeps the list's language order. For example, [{fieldName: en,
        // fieldValue: Name}] becomes {en=Name}.
        Map<String, Object> mulLangMap = new LinkedHashMap<>(4);
        ((JSONArray) fieldValue).toJavaList(FieldBo.class)
            .forEach(fieldBo -> mulLangMap.put(fieldBo.getFieldName(), fieldBo.getFieldValue()));
        return mulLangMap;
    }

    private DynamicObject getConfItem(String entityNumber) {
        List<DynamicObject> confItems = ConfItemUtils.queryConfItems(new QFilter("number", "=", entityNumber));
        if (confItems.isEmpty()) {
            throw new KDBizException(new ErrorCode("CONFIG_ITEM_NOT_EXIST", "config item does not exist: " + entityNumber));
        }
        // When several register rows share the number, the first one returned is used.
        return confItems.get(0);
    }
}
