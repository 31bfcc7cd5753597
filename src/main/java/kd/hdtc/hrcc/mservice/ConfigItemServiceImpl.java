/*
 * Exposes packet export, packet import, target-data lookup, packet parsing and data comparison as
 * map-in, map-out operations, and formats results and failures into reply maps keyed by
 * code/msg/dev_msg or success/errMessage/data. Export runs as a chain: selected row ids are
 * filtered against the packet's existing selections, loaded as MainEntityBo trees, given
 * attachments, written to JSON and zipped per entity, uploaded to the temp-file cache, then
 * summarised as related base-data id lists. The current entity's upload URL travels through the
 * instance field curConfItemUrl, so getMulDataMapList must run before exportPacket reads it. The
 * other operations mostly check their parameters and delegate to domain services.
 */
package kd.hdtc.hrcc.mservice;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IAttachDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDataCompareService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemMicroService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.ISysConfItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfigItemDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.common.util.CommonUtils;
import kd.hdtc.hrcc.mservice.api.IConfigItemService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class ConfigItemServiceImpl implements IConfigItemService {
    private static final Log LOG = LogFactory.getLog(ConfigItemServiceImpl.class);
    /**
     * Written only by getMulDataMapList when it reaches the entity being exported, and read
     * afterwards by exportPacket as export_url; it is not reset between calls, so a later export
     * on the same instance that never reaches that branch would report the earlier URL.
     */
    private String curConfItemUrl;
    /**
     * Captured once when the instance is built; assemblyRelConfItemDataMap uses it to pick the
     * localized name value.
     */
    private final Lang curLang = RequestContext.get().getLang();
    private final IConfigItemMicroService configItemMicroService = ServiceFactory.getService(IConfigItemMicroService.class);
    private final IConfigItemDataCompareService configItemDataCompareService = ServiceFactory.getService(IConfigItemDataCompareService.class);
    private final IAttachDomainService attachDomainService = ServiceFactory.createInstance(IAttachDomainService.class);
    private final ISysConfItemDomainService sysConfItemDomainService = ServiceFactory.getService(ISysConfItemDomainService.class);
    /**
     * Reply keys shared by getTargetEntityData, parseUrlData, buildErrDataMap and compareData.
     */
    private static final String SUCCESS_KEY = "success";
    private static final String ERR_MESSAGE_KEY = "errMessage";

    /**
     * Exports the selected rows of paras["entity_number"]; a missing entity number gives an empty
     * map, before the timing block starts.
     */
    public Map<String, Object> exportPacket(Map<String, Object> paras)
    {
        Map<String,Object> retMap = new HashMap<>(8);
        if(paras.get("entity_number") == null){
            return retMap;
        }
        // A fresh domain service per call; it supplies the entity data tree and the HR
        // configuration item data used below.
        ConfigItemDomainServiceImpl impl = new ConfigItemDomainServiceImpl();
        long startTime = 0;
        try {
            startTime = System.currentTimeMillis();
            String entityNumber = (String)paras.get("entity_number");
            LOG.info("ConfigItemServiceImpl.exportPacket,entityNumber={},paras={}",
                    entityNumber,SerializationUtils.toJsonString(paras));
            @SuppressWarnings("unchecked")
            List<ListSelectedRow> listSelectedRows =
                    (List<ListSelectedRow>)paras.get("listSelectedRowList");
            // An empty or missing selection fills retMap with code 1 and "no data.", which the
            // non-empty check turns into an immediate return.
            retMap = getNoSelectDataRetMap(retMap,listSelectedRows);
            if(!ObjectUtils.isEmpty(retMap)){
                return retMap;
            }
            List<Object> idList = listSelectedRows.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            // This call also removes, in place, ids already chosen in the packet, so the emptiness
            // test that follows checks what remains; for example, selecting ids [5,6] when 5 and 6
            // are both already in the packet leads to the empty success reply.
            TransferDataParamBo transferDataParamBo = initTransferDataParamBo(paras, entityNumber, idList);
            if (CollectionUtils.isEmpty(idList)) {
                LOG.info("ConfigItemServiceImpl.exportPacket,entityNumber={}",entityNumber);
                buildEmptyRetMap(retMap);
                return retMap;
            }
            List<MainEntityBo> mainEntityBoList = new ArrayList<>(10);
            // packedAttach must run before getMulDataMapList, because attachments are packaged
            // under the same per-entity directory that is zipped later.
            List<MainEntityBo> confItemDataList = impl.getConfItemData(transferDataParamBo,mainEntityBoList,0);
            packedAttach(confItemDataList);
            List<String> allConfItemEntityNumList = new ArrayList<>(10);

            LOG.info("exportPacket,confItemData.size={}",confItemDataList.size());
            // Entity numbers of every loaded entity, not only the selected one, are used to look
            // up HR configuration item data.
            confItemDataList.forEach(mainEntityBo
                -> allConfItemEntityNumList.add(mainEntityBo.getEntityNumber()));
            List<HrConfItemDataBo> hrConfItemItselfBoList = impl.getHrConfItemItselfData(allConfItemEntityNumList);
            List<SysConfItemBo> allSysConfItemList = new ArrayList<>(10);
            confItemDataList.forEach(mainEntityBo
                -> allSysConfItemList.addAll(mainEntityBo.getSysConfItemBoList()));
            // Computed before getMulDataMapList, which deletes the local files but leaves the
            // in-memory tree unchanged.
            List<Object> curConfItemIdList = getCurConfItemSelectDataIdList(entityNumber,confItemDataList);
            LOG.info("exportPacket,entityNumber={},curConfItemIdList.size={}",
                entityNumber,curConfItemIdList.size());
            // Side effect: sets curConfItemUrl, which is put into the reply as export_url below.
            List<Map<String,Object>> mulDataMapList = getMulDataMapList(confItemDataList,entityNumber);
            List<Map<String,Object>> relDataBaseMapList = getRelSysConfItemLy(allSysConfItemList);
            // Appends HR configuration item entries to the same list as the system base-data
            // entries, so relybd_list carries both kinds in one shape.
            handleHrConfItemRelData(hrConfItemItselfBoList,relDataBaseMapList);
            retMap.put("code", 0);
            retMap.put("msg", "");
            retMap.put("dev_msg", "");
            retMap.put("relybd_list", relDataBaseMapList);
            retMap.put("multidata_list",mulDataMapList);
            retMap.put("bizdataid",curConfItemIdList);
            retMap.put("export_url", curConfItemUrl);
        } catch (KDBizException kdBizException) {
            ErrorCode errorCode = kdBizException.getErrorCode();
            retMap.put("code",1);
            LOG.info("kdBizException.errorCode", kdBizException.getErrorCode());
            LOG.error("ConfigItemServiceImpl.exportPacket kdBizException", kdBizException);
            // Only the CONFIG_ITEM_NOT_EXIST code uses the error code's own message; every other
            // business error falls back to the exception message.
            if (errorCode != null && "CONFIG_ITEM_NOT_EXIST".equals(errorCode.getCode())) {
                retMap.put("msg", errorCode.getMessage());
                return retMap;
            } else {
                retMap.put("msg", kdBizException.getMessage());
                return retMap;
            }
        }  catch (Exception exception) {
            retMap.put("code", 1);
            retMap.put("msg", "importPacket is Exception."+exception.getMessage());
            retMap.put("dev_msg", CommonUtils.getStackTrace(exception));
            LOG.error("ConfigItemServiceImpl.exportPacket is exception",exception);
            return retMap;
        } finally{
            LOG.info("exportPacket end,cost={},retMap={}",
                (System.currentTimeMillis()-startTime),SerializationUtils.toJsonString(retMap));
        }
        return retMap;
    }

    /**
     * Success reply for a selection with nothing left to export: code 0, no ids and an empty
     * export URL.
     */
    private void buildEmptyRetMap(Map<String, Object> retMap) {
        retMap.put("code", 0);
        retMap.put("msg", "");
        retMap.put("dev_msg", "");
        retMap.put("bizdataid",new ArrayList<>());
        retMap.put("export_url","");
    }

    /**
     * Returns null when paras is empty or idList is null; exportPacket reaches it only after
     * confirming the selection is non-empty.
     */
    private TransferDataParamBo initTransferDataParamBo(Map<String, Object> paras, String entityNumber, List<Object> idList) {
        if(ObjectUtils.isEmpty(paras) || idList == null){
            return null;
        }
        //当前方案已经被勾选的数据,排除
        Set<Object> curEntitySelectIdSet = sysConfItemDomainService.getConfigItemSelectedIds(paras.get("packetId"),entityNumber);
        // Mutates the caller's list, so after this line exportPacket's idList no longer holds ids
        // the packet already contains.
        idList.removeAll(curEntitySelectIdSet);
        // Selects rows of entityNumber whose "id" matches the remaining ids, using the "in"
        // comparison.
        TransferDataParamBo transferDataParamBo = new TransferDataParamBo(entityNumber, entityNumber, "id", "");
        transferDataParamBo.setCp("in");
        transferDataParamBo.setFieldValueList(idList);
        transferDataParamBo.setDataPacketId(paras.get("packetId"));
        transferDataParamBo.setDataPacketNumber((String)paras.get("packetNumber"));
        transferDataParamBo.setDataPacketName((String)paras.get("packetName"));
        return transferDataParamBo;
    }

    /**
     * Returns the ids of the exported entity's rows, or an empty list when there is no data or no
     * entity number.
     */
    private List<Object> getCurConfItemSelectDataIdList(String entityNumber, List<MainEntityBo> confItemDataList){
        List<Object> curConfItemIdList = new ArrayList<>(10);
        if(CollectionUtils.isEmpty(confItemDataList)||StringUtils.isEmpty(entityNumber)){
            return curConfItemIdList;
        }
        // Only the first MainEntityBo whose entity number matches is used; other entities in the
        // tree add nothing.
        confItemDataList.stream()
                .filter(mainEntityBo -> mainEntityBo.getEntityNumber().equals(entityNumber))
                .findFirst()
                .ifPresent(mainEntityBo -> {
                    // History entities report boId and other entities pkId; each passes through a
                    // set first, so rows sharing an id add it once and the order is not kept.
                    if(MetadataUtils.hisEntity(entityNumber)){
                        curConfItemIdList.addAll(mainEntityBo.getRowDataBoList().stream()
                                            .map(RowDataBo::getBoId)
                                            .collect(Collectors.toSet()));
                    }else{
                        curConfItemIdList.addAll(mainEntityBo.getRowDataBoList().stream()
                                .map(RowDataBo::getPkId)
                                .collect(Collectors.toSet()));
                    }
                });
        return curConfItemIdList;
    }


    /**
     * For each entity that supports attachments, collects every row's pkId and stores the returned
     * attachment field info on that entity.
     */
    private void packedAttach(List<MainEntityBo> confItemDataList) {
        confItemDataList.forEach(mainEntityBo -> {
            List<Object> pkIds = new ArrayList<>();
            List<RowDataBo> rowDataBoList = mainEntityBo.getRowDataBoList();
            rowDataBoList.forEach(rowDataBo -> pkIds.add(rowDataBo.getPkId()));
            if(mainEntityBo.getSupportAttach()){
                List<AttachFileFieldInfoBean> attachFileFieldInfoBeanList =
                        attachDomainService.attachPackage(pkIds,
                                mainEntityBo.getEntityNumber(), mainEntityBo.getConfItemZipFilePath());
                mainEntityBo.setAttachFileFieldInfoBeanList(attachFileFieldInfoBeanList);
            }
        });
    }

    /**
     * 处理当前方案同时也是关联方案的关联方案基础资料、关联方案单据数据
     * @param hrConfItemItselfBoList
     * @param relDataBaseMapList
     */
    private void handleHrConfItemRelData(List<HrConfItemDataBo> hrConfItemItselfBoList, List<Map<String, Object>> relDataBaseMapList) {
        // Nothing is appended when there is no HR configuration item data.
        if(CollectionUtils.isEmpty(hrConfItemItselfBoList)){
            return;
        }
        // Each item becomes an entity_number/id_list map, the same shape getRelSysConfItemLy
        // produces.
        for (HrConfItemDataBo hrConfItemDataBo : hrConfItemItselfBoList) {
            Map<String,Object> confItemMap = new HashMap<>(16);
            confItemMap.put("entity_number", hrConfItemDataBo.getEntityNumber());
            confItemMap.put("id_list", hrConfItemDataBo.getIdList());
            relDataBaseMapList.add(confItemMap);
        }
    }

    /**
     * Returns the map it was given; it is filled with code 1 only when the selection is null or
     * empty, which is how the caller tells the two cases apart.
     */
    private Map<String, Object> getNoSelectDataRetMap(Map<String, Object> retMap,List<ListSelectedRow> listSelectedRows) {
        if(CollectionUtils.isEmpty(listSelectedRows)){
            retMap.put("code", 1);
            retMap.put("msg", "no data.");
            retMap.put("dev_msg", "");
            return retMap ;
        }
        return retMap;
    }

    /**
     * 获取关联系统基础资料信息
     * @param allSysConfItemList 所有单据中的关联基础资料及关联方案数据的关联表达式结果集合
     * @return 关联系统基础资料
     */
    private List<Map<String, Object>> getRelSysConfItemLy(List<SysConfItemBo> allSysConfItemList) {
        // An empty or null input gives an empty list, not null.
        List<Map<String,Object>> relDataBaseMapList = new ArrayList<>(16);
        if(ObjectUtils.isEmpty(allSysConfItemList)){
            return relDataBaseMapList;
        }
        // Groups by entity number; on duplicates the merge joins the id sets into a new set, so
        // with entity A given {1,2} and then {3} the result for A is [1,2,3].
        Map<String,Set<Object>> relSysDataMap =  allSysConfItemList.stream()
                .collect(Collectors.toMap(SysConfItemBo::getConfItemEntityNumber, SysConfItemBo::getIdValSet,
                    (idSet1, idSet2) -> Stream.concat(idSet1.stream(), idSet2.stream()).collect(Collectors.toCollection(LinkedHashSet::new))));
        for (Map.Entry<String, Set<Object>> sysDataEntry : relSysDataMap.entrySet()) {
            Map<String, Object> sysConfItemMap = new HashMap<>(16);
            sysConfItemMap.put("entity_number", sysDataEntry.getKey());
            sysConfItemMap.put("id_list", new ArrayList<>(sysDataEntry.getValue()));
            relDataBaseMapList.add(sysConfItemMap);
        }
        return relDataBaseMapList;
    }

    //获取多选的方案数据
    public List<Map<String, Object>> getMulDataMapList(List<MainEntityBo> confItemDataList, String curEntityNumber) {
        // One summary entry is produced per related entity; the exported entity itself adds none
        // and instead sets curConfItemUrl.
        List<Map<String, Object>> mulDataMapList = new ArrayList<>(16);
        for (MainEntityBo mainEntityBo : confItemDataList) {
            String appId = mainEntityBo.getAppId();
            String confItemEntityNumber = mainEntityBo.getEntityNumber();
            Map<String, Object> mulDataMap = new HashMap<>(16);
            // These handles are assigned inside the try so the finally block can delete whatever
            // was created before a failure.
            File confItemTempFile = null;
            File repeatTempZipFile = null;
            String confItemEntityFilePath = mainEntityBo.getConfItemZipFilePath();
            File confItemEntityDir = null;
            String parentDirName = "";
            try {
                // The same zip file path is used for the JSON file, the attachments written
                // earlier and the zip source directory.
                confItemEntityDir = FileUtils.checkAndCreateDir(confItemEntityFilePath);
                parentDirName = confItemEntityDir.getParentFile().getAbsolutePath();
                String confItemFileJsonName = appId + "-" + confItemEntityNumber + ".json";
                // The JSON file is named appId-entityNumber.json, for example app1-hrcs_item.json,
                // and holds the whole MainEntityBo serialized by fastjson.
                confItemTempFile = FileUtils.createFile(confItemEntityFilePath, confItemFileJsonName);
                FileUtils.writeStr2File(confItemEntityFilePath,confItemFileJsonName
                    ,JSON.toJSONString(mainEntityBo));
                // Zips the entity directory into its parent directory under the entity number; the
                // returned full path is the file uploaded or re-compressed below.
                String zipFileFullPath = FileUtils.dirToZip(confItemEntityFilePath,
                        confItemEntityDir.getParentFile().getAbsolutePath(), confItemEntityNumber,
                    true);
                logZipFileName(confItemEntityDir);
                String tempFileUrl;
                // Related entities are compressed again into a file named 0_<entityNumber>.zip
                // before upload; the exported entity uploads its zip as-is.
                if(!curEntityNumber.equals(confItemEntityNumber)){
                    String repeatTempZipFileName = "0_" + confItemEntityNumber+".zip";
                    repeatTempZipFile = FileUtils.createFile(parentDirName, repeatTempZipFileName);
                    FileUtils.compressToZip(zipFileFullPath,repeatTempZipFile.getAbsolutePath());
                    LOG.info("getMulDataMapList,repeat,compressfile:{},filename:{},exists:{}",
                        repeatTempZipFile.getAbsolutePath(),repeatTempZipFile.getName(),repeatTempZipFile.exists());
                    tempFileUrl = uploadTempServer(repeatTempZipFile.getName(),repeatTempZipFile.getAbsolutePath());
                    LOG.info("getMulDataMapList, repeat compress file: {}, url={}",
                        repeatTempZipFile.getAbsolutePath(),tempFileUrl);
                }else{
                    //当前方案直接上传压缩包，记录导出地址
                    tempFileUrl = uploadTempServer(confItemEntityNumber+".zip",
                        zipFileFullPath);
                    LOG.info("getMulDataMapList,confItemEntityNumber={},curConfItemUrl={}",confItemEntityNumber, tempFileUrl);
                    // Stores the URL for exportPacket; the continue skips the selected_info
                    // summary for this entity, but the finally block still deletes its local
                    // files.
                    this.curConfItemUrl = tempFileUrl;
                    LOG.info("getMulDataMapList,curConfItemUrl={}",this.curConfItemUrl);
                    continue;
                }
                // Each related row is reduced to its id, number and localized name for
                // selected_info.
                List<RowDataBo> rowDataBoList = mainEntityBo.getRowDataBoList();
                List<Map<String, Object>> retDataMapList = new ArrayList<>(rowDataBoList.size());
                for (RowDataBo rowDataBo : rowDataBoList) {
                    List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                    Map<String,Object> dataMap = new HashMap<>(8);
                    assemblyRelConfItemDataMap(fieldBoList, dataMap);
                    retDataMapList.add(dataMap);
                }
                mulDataMap.put("entity_number", confItemEntityNumber);
                mulDataMap.put("export_url",tempFileUrl);
                mulDataMap.put("selected_info",retDataMapList);
                mulDataMapList.add(mulDataMap);
            } catch (Exception e) {
                LOG.error("ConfigItemServiceImpl.getMulDataMapList is exception.",e);
                throw new KDBizException(e.getMessage());
            } finally{
                deleteLocalTempFile(confItemEntityDir,confItemTempFile);
            }

        }
        return mulDataMapList;
    }

    /**
     * Diagnostic only: logs the names of the directory's entries and of one level of sub-entries,
     * with no effect on the export.
     */
    private void logZipFileName(File confItemEntityDir) {
        if(confItemEntityDir!=null&& confItemEntityDir.exists()){
            File[] files = confItemEntityDir.listFiles();
            if(files!=null){
                List<String> fileNameList = new ArrayList<>(10);
                for (File file : files) {
                    fileNameList.add(file.getName());
                    if(file.isDirectory()){
                        File[] subFiles = file.listFiles();
                        for (File subFile : subFiles) {
                            fileNameList.add(subFile.getName());
                        }
                    }
                }
                LOG.info("confItemEntityDir.of,filenamelist={}",fileNameList);
            }
        }
    }

    /**
     * Reads the whole file into memory, stores it in the platform temp-file cache and returns an
     * absolute URL.
     */
    private String uploadTempServer(String filename,String zipFileFullPath) throws IOException{
        LOG.info("uploadTempServer,filename={}, zipFileFullPath={}",filename,zipFileFullPath);
        byte[] zipBytes =Files.readAllBytes(Paths.get(zipFileFullPath));
        String tempFileUrl;
        // The buffer is sized to the full content, and marking at the start with that read limit
        // lets a reader reset to the beginning at any point without losing the mark.
        try(InputStream inputStream =  new BufferedInputStream(new ByteArrayInputStream(zipBytes), zipBytes.length)){
            LOG.info("uploadTempServer,filename={}",filename);
            inputStream.mark(zipBytes.length);
            tempFileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, inputStream, 2*60*60);
        }
        // A relative cache result such as "tempfile/x" is turned into an absolute one by prefixing
        // the domain context URL and a slash; URLs already containing "http" stay as they are.
        if(tempFileUrl.startsWith("tempfile")&&!tempFileUrl.contains("http")){
            tempFileUrl = UrlService.getDomainContextUrl()+"/"+tempFileUrl;
        }
        LOG.info("uploadTempServer,filename={}, url={}",filename,tempFileUrl);
        return tempFileUrl;
    }


    /**
     * Deletes the JSON file and then the entity directory and its parent, which is where dirToZip
     * was told to write the zip.
     */
    private void deleteLocalTempFile(File confItemEntityFile, File confItemTempFile) {
        if(confItemTempFile!=null){
            FileUtils.deleteLocalFile(confItemTempFile);
        }
        if(confItemEntityFile!=null){
            FileUtils.deleteLocalFile(confItemEntityFile);
            FileUtils.deleteLocalFile(confItemEntityFile.getParentFile());
        }
    }

    /**
     * Copies the id and number values as they are; the name value is expected to be a list of
     * per-language FieldBo entries.
     */
    private void assemblyRelConfItemDataMap(List<FieldBo> fieldBoList, Map<String,Object> dataMap) {
        for (FieldBo fieldBo : fieldBoList) {
            String fieldName = fieldBo.getFieldName();
            if("id".equals(fieldName)){
                dataMap.put("id",fieldBo.getFieldValue());
                continue;
            }
            if("number".equals(fieldName)){
                dataMap.put("number",fieldBo.getFieldValue());
                continue;
            }
            // Picks the entry whose field name equals curLang's string form; when none matches the
            // name is "", and when the value is null no name key is written.
            if("name".equals(fieldName)){
                Object fieldValue = fieldBo.getFieldValue();
                if(fieldValue !=null){
                    @SuppressWarnings("unchecked")
                    List<FieldBo> mulNameFieldBoList = (List<FieldBo>)fieldValue;
                    List<Object> mulNameList = mulNameFieldBoList.stream()
                                    .filter(bo -> curLang.toString().equals(bo.getFieldName()))
                            .map(FieldBo::getFieldValue).collect(Collectors.toList());
                    dataMap.put("name",
                            CollectionUtils.isNotEmpty(mulNameList)?mulNameList.get(0):"");
                }
            }
        }
    }

    /**
     * 传输包导入
     */
    public Map<String,Object> importPacket(Map<String,Object> paramMap){
        // Returns code 1 with "paramMap is empty." when import_url is missing or empty; otherwise
        // the domain service's map is returned as is.
        Map<String,Object> retMap = new HashMap<>(16);
        LOG.info("importPacket,paras,paramMap={}",SerializationUtils.toJsonString(paramMap));
        long start = System.currentTimeMillis();
        ConfigItemDomainServiceImpl impl = new ConfigItemDomainServiceImpl();
        try {
            Object importUrlObj = paramMap.get("import_url");
            if(ObjectUtils.isEmpty(paramMap)||ObjectUtils.isEmpty(importUrlObj)){
                retMap.put("code", 1);
                retMap.put("msg", "paramMap is empty.");
                return retMap;
            }
            // The whole import is delegated, and retMap is replaced by the domain result, so its
            // keys are whatever that service returns.
            retMap = impl.handleConfItemImportData(importUrlObj.toString());
        }catch (Exception exception){
            LOG.error("ConfigItemServiceImpl.importPacket,is,Exception",exception);
            retMap.put("code", 1);
            retMap.put("msg", StringUtils.isEmpty(exception.getMessage())?
                "importPacket is Exception.":exception.getMessage());
            retMap.put("dev_msg", CommonUtils.getStackTrace(exception));
            return retMap;
        } finally{
            LOG.info("ConfigItemServiceImpl.importPacket,is,end.cast={}ms",System.currentTimeMillis()-start);
        }
        return retMap;
    }
    /**
     * Straight delegation to the micro service; no checks or mapping are done here.
     */
    @Override
    public Map<String, String> getEntityKeyFields(Set<String> entityNumberSet) {
        return this.configItemMicroService.getEntityKeyFields(entityNumberSet);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String,Object> getTargetEntityData(Map<String, Object> paramMap) {
        Map<String,Object> retMap = new HashMap<>(16);
        long startTime = System.currentTimeMillis();
        // Read before the emptiness check so it can be logged and used in error codes.
        Object confItemId = paramMap.get("itemId");
        LOG.info("获取目标实体数据开始，itemId={}",confItemId);
        try{
            // A missing itemId or parseDataList returns an empty map with no success key at all.
            if(ObjectUtils.isEmpty(paramMap)||paramMap.get("itemId")==null||paramMap.get("parseDataList")==null){
                return retMap;
            }
            String entityNumber = (String)paramMap.get("entityNumber");
            List<List<Map<String,Object>>> parseDataList = (List<List<Map<String, Object>>>) paramMap.get("parseDataList");
            // itemId is cast directly, so the caller must pass it as a Long; a different type
            // fails here and is rethrown by the generic catch.
            List<List<Map<String,Object>>> confItemDataList = this.configItemDataCompareService.getTargetEntityData((Long) confItemId, entityNumber,parseDataList);
            LOG.info("获取目标实体数据返回，itemId={},confItemDataList.size={}",paramMap.get("itemId"),confItemDataList.size());
            retMap.put(SUCCESS_KEY,true);
            retMap.put("data",confItemDataList);
        }catch (KDBizException bizException){
            buildErrDataMap(retMap, confItemId, bizException);
            return retMap;
        }catch (Exception e){
            LOG.error("获取目标实体数据错误,itemId="+paramMap.get("itemId"),e);
            throw new KDBizException(e, new ErrorCode("getTargetEntityData.error.itemId."+ paramMap.get("itemId"), e.getMessage()));
        } finally{
            LOG.info("传输包解析结束,itemId={},cost={}ms",paramMap.get("itemId"),System.currentTimeMillis()-startTime);
        }
        return retMap;
    }

    @Override
    public Map<String, Object> parseUrlData(Map<String, Object> params) {
        Map<String,Object> retMap = new HashMap<>(16);
        Object confItemId = params.get("itemId");
        LOG.info("传输包解析开始，itemId={}",confItemId);
        long startTime = System.currentTimeMillis();
        try{
            // Unlike getTargetEntityData, bad parameters produce an explicit failure reply with
            // data set to null.
            if(ObjectUtils.isEmpty(params)||ObjectUtils.isEmpty(confItemId)){
                retMap.put(SUCCESS_KEY,Boolean.FALSE);
                retMap.put(ERR_MESSAGE_KEY,"params is err."+"params="+params);
                retMap.put("data",null);
                return retMap;
            }else{
                // success is preset to true here, and buildErrDataMap overwrites it if parsing
                // throws a business error.
                retMap.put(SUCCESS_KEY,Boolean.TRUE);
                retMap.put(ERR_MESSAGE_KEY,null);
            }
            String entityNumber = (String)params.get("entityNumber");
            // itemId is parsed through its string form, so both 42L and "42" become 42; a
            // non-numeric value throws and is wrapped by the generic catch.
            Map<String,Object> dataMap = this.configItemDataCompareService.parseDataPacket(
                Long.parseLong(confItemId.toString()),entityNumber,(String) params.get("fileUrl"));
            retMap.put("data",dataMap);
        }catch (KDBizException bizException){
            buildErrDataMap(retMap, confItemId, bizException);
            return retMap;
        }catch (Exception e){
            LOG.error("传输包解析错误,itemId="+params.get("itemId"),e);
            throw new KDBizException(e,new ErrorCode("parseUrlData.error."+ params.get("itemId"), e.getMessage()));
        } finally{
            LOG.info("传输包解析结束,itemId={},cost={}ms",params.get("itemId"),System.currentTimeMillis()-startTime);
        }
        return retMap;
    }

    /**
     * Builds the failure reply for a business exception; data is always an empty map here, not
     * null.
     */
    private void buildErrDataMap(Map<String, Object> retMap, Object confItemId, KDBizException bizException) {
        ErrorCode errorCode = bizException.getErrorCode();
        // When the error code is exactly "confItemId." plus the item id, for example confItemId.42
        // for item 42, only the message is shown; otherwise the full throwable text is returned.
        if (StringUtils.equals(errorCode.getCode(), "confItemId." + confItemId)) {
            retMap.put(SUCCESS_KEY, Boolean.FALSE);
            retMap.put(ERR_MESSAGE_KEY, bizException.getMessage());
        } else {
            retMap.put(SUCCESS_KEY, Boolean.FALSE);
            retMap.put(ERR_MESSAGE_KEY, ThrowableUtils.toString(bizException));
        }
        retMap.put("data", new HashMap<>());
    }

    /**
     * Only an empty parameter map is rejected here; the comparison and its reply format belong
     * entirely to the compare service.
     */
    @Override
    public Map<String, Object> compareData(Map<String, Object> params) {
        Map<String,Object> retMap = new HashMap<>(16);
        if(ObjectUtils.isEmpty(params)){
            retMap.put(SUCCESS_KEY,Boolean.FALSE);
            retMap.put(ERR_MESSAGE_KEY,"params is empty.");
            retMap.put("data",null);
            return retMap;
        }
        return this.configItemDataCompareService.dataCompare(params);
    }


}
