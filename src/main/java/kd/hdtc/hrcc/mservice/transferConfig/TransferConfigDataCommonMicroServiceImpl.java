/*
 * Post-processes batch import rows whose fields point at records of other base-data entities.
 * specialFieldPackaging reads the referenced records and writes each reference field's key-field
 * values into its custom value. validationConversionData works the other way. It gathers those
 * custom values and queries matching records. It then records an error for every reference that
 * matches neither a stored record nor an imported row of the related entity. Finally it rewrites
 * the value of each error-free field to the matched id. Both paths walk entry and sub-entry fields
 * recursively, building dotted names such as "entryentity.org" that must match the keys of
 * fieldRelBaseEntityMap.
 */
package kd.hdtc.hrcc.mservice.transferConfig;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CommonMircoValidParam;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemMicroService;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.init.utils.TransferConfigItemHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * <p>描述: 特殊批导类型 通用组件微服务</p >
 */
public class TransferConfigDataCommonMicroServiceImpl implements ITransferConfPostMicroService {

    private static final Log LOG = LogFactory.getLog(TransferConfigDataCommonMicroServiceImpl.class);



    /**
     * Fills custom values for reference fields from stored base data. An empty row list or an
     * empty field-to-entity map fails at once. When no referenced ids are collected, the rows come
     * back unchanged as a success. Otherwise one query runs per referenced entity, and the rows
     * are changed in place and returned as the result data.
     */
    @Override
    public HRMServiceResult specialFieldPackaging(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, String> fieldRelBaseEntityMap) {
        if (ObjectUtils.isEmpty(fieldRelBaseEntityMap) || CollectionUtils.isEmpty(rowDataBeanList)) {
            return HRMServiceResult.fail("params is error");
        }
        LOG.info("specialFieldPackaging,is,start,entityNumber={},fieldRelBaseEntityMap={}",entityNumber,fieldRelBaseEntityMap);
        long startTime = System.currentTimeMillis();
        // 基础数据F7字段 关联基础数据实体下基础数据ID集合Map
        Map<String, List<Object>> entityIdMap = TransferConfigItemHelper.buildEntityIdValMap(rowDataBeanList, fieldRelBaseEntityMap);
        LOG.info("specialFieldPackaging,buildEntityIdValMap,entityNumber={},entityIdMap={}",entityNumber,entityIdMap);
        if (ObjectUtils.isEmpty(entityIdMap)) {
            return HRMServiceResult.success(rowDataBeanList);
        }
        HRMServiceResult result = new HRMServiceResult();
        // 基础数据F7字段关联实体的物理字段查询
        Map<String, String> entityKeyFieldsMap = queryEntityKeyFields(new HashSet<>(fieldRelBaseEntityMap.values()));
        // The key-field lists are fetched once for all related entities and shared by every pass
        // of this loop. Each pass handles one entity and touches only fields mapped to it, so a
        // row with fields pointing at several entities is filled over several passes.
        for (Map.Entry<String, List<Object>> entry : entityIdMap.entrySet()) {
            String baseEntityNumber = entry.getKey();
            List<Object> baseDataIdList = entry.getValue();
            // 基础数据F7字段关联实体下的基础数据集合
            Map<Object, DynamicObject> baseDataIdVsDynMap = queryBaseEntityData(baseEntityNumber, baseDataIdList, entityKeyFieldsMap.get(baseEntityNumber));
            // 遍历构建基础数据F7字段的自定义值
            buildFieldCustomValue(rowDataBeanList,fieldRelBaseEntityMap,entityKeyFieldsMap,baseEntityNumber,baseDataIdVsDynMap,null);
        }
        // The returned data is the caller's own list, changed in place by the passes above.
        result.setReturnData(rowDataBeanList);
        LOG.info("specialFieldPackaging,is,end,entityNumber={},fieldRelBaseEntityMap={},cost={}ms",entityNumber,fieldRelBaseEntityMap,System.currentTimeMillis() - startTime);
        return result;
    }

    /**
     * Recursive walker. entryFieldNumber is null at the top level and a dotted prefix inside
     * entries. An entry "entryentity" holding a sub-entry "subentry" gives the prefix
     * "entryentity.subentry.", so a field "org" inside it is looked up as
     * "entryentity.subentry.org". The same baseEntityNumber and query result are passed down
     * unchanged.
     */
    private void buildFieldCustomValue(List<RowDataBean> rowDataBeanList,Map<String, String> fieldRelBaseEntityMap,
        Map<String, String> entityKeyFieldsMap, String baseEntityNumber,
        Map<Object, DynamicObject> baseDataIdVsDynMap, String entryFieldNumber) {
        for (RowDataBean rowDataBean : rowDataBeanList) {
            for (FieldBean fieldBean : rowDataBean.getFieldBeanList()) {
                String fieldName = fieldBean.getFieldName();
                // A field named "boid" is never treated as a reference, even if the map names it.
                if (StringUtils.equals("boid", fieldName)) {
                    continue;
                }
                String fieldType = fieldBean.getFieldType();
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)
                    || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    List<RowDataBean> microRowDataBeanList = ConfItemUtils.getMicroRowDataBeanList(fieldBean.getFieldValue());
                    String fullFieldName = StringUtils.isEmpty(entryFieldNumber) ? fieldBean.getFieldName() + "."
                        : entryFieldNumber + fieldBean.getFieldName() + ".";
                    buildFieldCustomValue(microRowDataBeanList,fieldRelBaseEntityMap,entityKeyFieldsMap,baseEntityNumber,baseDataIdVsDynMap,fullFieldName);
                    continue;
                }
                String baseEntityFieldNumber = fieldName;
                if (StringUtils.isNotEmpty(entryFieldNumber)) {
                    baseEntityFieldNumber = entryFieldNumber + fieldName;
                }
                String fieldEntityNumber = fieldRelBaseEntityMap.get(baseEntityFieldNumber);
                // Fields mapped to another entity are left for the pass that handles that entity,
                // so each field's custom value is written by one pass only.
                if (StringUtils.isEmpty(fieldEntityNumber) || !StringUtils.equals(baseEntityNumber, fieldEntityNumber)) {
                    continue;
                }
                Object fieldValue = fieldBean.getFieldValue();
                // The query map is keyed by each record's id in string form, so a value given as
                // text or as a number finds the same record.
                DynamicObject baseEntityDataDyn = baseDataIdVsDynMap.get(String.valueOf(fieldValue));
                String keyFields = entityKeyFieldsMap.get(fieldEntityNumber);
                // A LinkedHashMap keeps the key fields in the order keyFields lists them.
                LinkedHashMap<String, Object> keyFieldValueMap = new LinkedHashMap<>(16);
                // 当前基础数据在数据库中不存在 customValue为空
                if (baseEntityDataDyn == null) {
                    buildNullKeyFieldValue(fieldBean, fieldEntityNumber, keyFields, keyFieldValueMap);
                    continue;
                }
                // keyFields is a comma-separated list that may start with a comma, so empty pieces
                // from split are skipped. With ",number,name," the map becomes {number: ..., name:
                // ...}, read from the stored record.
                for (String keyField : keyFields.split(",")) {
                    if (StringUtils.isEmpty(keyField)) {
                        continue;
                    }
                    keyFieldValueMap.put(keyField,baseEntityDataDyn.get(keyField));
                }
                fieldBean.setCustomValue(keyFieldValueMap);
            }
        }
    }

    /**
     * Builds a placeholder custom value for a reference whose record was not found. Only key
     * fields that exist in the entity's metadata are added. Each starts as null, and long or
     * big-int fields get 0L instead. So for ",id,number," with a LongProp id, the result is {id:
     * 0, number: null}. Names not found on the entity are left out.
     */
    private void buildNullKeyFieldValue(FieldBean fieldBean, String fieldEntityNumber, String keyFields,
        LinkedHashMap<String, Object> keyFieldValueMap) {
        MainEntityType baseMainType = MetadataUtils.getMainEntityType(fieldEntityNumber);
        for (String keyField : keyFields.split(",")) {
            if (StringUtils.isEmpty(keyField)) {
                continue;
            }
            IDataEntityProperty property = baseMainType.findProperty(keyField);
            if (property != null) {
                keyFieldValueMap.put(keyField, null);
                if (property instanceof LongProp || property instanceof BigIntProp) {
                    keyFieldValueMap.put(keyField, 0L);
                }
            }
        }
        fieldBean.setCustomValue(keyFieldValueMap);
    }

    /**
     * 查询实体下的基础数据
     *
     * @param entityNumber
     * @param entityIdList
     * @param keyFields
     *
     * @return
     */
    private Map<Object, DynamicObject> queryBaseEntityData(String entityNumber, List<Object> entityIdList, String keyFields) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        // keyFields is read in the form ",a,b," with a leading and trailing comma. If id is not
        // already in it, ",id" is put in front, so ",number," becomes ",id,number,". The substring
        // below then yields "id,number" as the select list. id must be selected because the result
        // map is keyed by it.
        if (!keyFields.contains(",id,")) {
            keyFields = ",id" + keyFields;
        }
        String selectFields = keyFields.substring(1, keyFields.length() - 1);
        IDataEntityProperty idProperty = mainEntityType.findProperty("id");
        Set<Object> idValueSet = new HashSet<>(16);
        // Ids arrive as plain objects. When the entity's id is a LongProp, each is parsed from its
        // string form to Long so the "in" filter matches the column type; for example, "1001"
        // becomes 1001L. A non-numeric value makes parseLong throw. For other id types the values
        // are used as given.
        if (idProperty instanceof LongProp) {
            entityIdList.forEach(value -> idValueSet.add(Long.parseLong(value.toString())));
        } else {
            idValueSet.addAll(entityIdList);
        }
        QFilter qFilter = new QFilter("id", "in", idValueSet);
        // For entities with history versions, only the current version of each record is read, and
        // boid is selected as well.
        boolean isHisEntity = MetadataUtils.hisEntity(entityNumber);
        if (isHisEntity) {
            selectFields += ",boid";
            qFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        }
        List<DynamicObject> baseDynList = entityService.queryOriginalList(selectFields, new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(baseDynList)) {
            return new HashMap<>();
        }
        // Records are keyed by their id in string form, and when two share an id the first is
        // kept. An empty result gives a new empty map, so every lookup misses and the caller takes
        // the placeholder path.
        return baseDynList.stream().collect(Collectors.toMap(dyn -> String.valueOf(dyn.get("id")), dyn -> dyn,
            (firstDyn, secondDyn) -> firstDyn));
    }

    /**
     * Validates reference fields by their custom values and converts them to ids. The steps run in
     * a fixed order: collect custom values per related entity, query matching records, and
     * validate every row. Errors are then grouped by row pk id, and only rows without errors are
     * converted. Empty input returns a plain success without work. Any exception becomes a failed
     * result holding the request's trace id and the message.
     */
    @Override
    public HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, List<RowDataBean>> relEntityRowDataListMap, Map<String, String> fieldRelBaseEntityMap) {
        if (CollectionUtils.isEmpty(rowDataBeanList) || ObjectUtils.isEmpty(fieldRelBaseEntityMap)) {
            return HRMServiceResult.success();
        }
        LOG.info("validationConversionData,is,start,entityNumber={},fieldRelBaseEntityMap={}",entityNumber,fieldRelBaseEntityMap);
        long startTime = System.currentTimeMillis();
        HRMServiceResult result;
        try {
            // 基础数据F7字段关联实体的物理字段查询
            Map<String, String> entityKeyFieldsMap = queryEntityKeyFields(new HashSet<>(fieldRelBaseEntityMap.values()));
            LOG.info("validationConversionData,queryEntityKeyFields,entityNumber={},entityKeyFieldsMap={}",entityNumber,entityKeyFieldsMap);
            // Maps related entity number to key field name to the set of distinct values seen
            // across all rows, for example {"e1": {"number": {"A01", "A02"}}}.
            Map<String, LinkedHashMap<String, Set<Object>>> fieldCustomValueMap = new HashMap<>(16);
            buildFieldCustomValueMap(rowDataBeanList, fieldRelBaseEntityMap, null, fieldCustomValueMap);
            /*
             * 整理基础数据表关联的F7字段的数据库中的值
             */
            Map<String, List<DynamicObject>> relEntityF7DataMap = getRelEntityDataMap(entityKeyFieldsMap, fieldCustomValueMap);
            List<TransferFieldErrPromptBo> errPromptBoList = new ArrayList<>(10);
            CommonMircoValidParam commonMircoValidParam =new CommonMircoValidParam(entityNumber,relEntityF7DataMap,
                relEntityRowDataListMap,fieldRelBaseEntityMap);
            // The key-field map is set on the parameter object after construction. validRelF7Data
            // and idRelF7FieldValueConversion both read it from there, so this step must come
            // before them.
            commonMircoValidParam.setEntityKeyFieldsMap(entityKeyFieldsMap);
            validRelF7Data(commonMircoValidParam,rowDataBeanList,errPromptBoList,null,null);

            /*
             * 按照行数据id分组 批导id对应 错误详情列表的映射
             */
            Map<Object, List<TransferFieldErrPromptBo>> errorRowDataMap = errPromptBoList.stream().collect(Collectors.groupingBy(TransferFieldErrPromptBo::getRowPkId));
            /*
             * 错误的行数据信息（批导id集合）
             */
            idRelF7FieldValueConversion(rowDataBeanList,errorRowDataMap.keySet(),commonMircoValidParam,null);
            // The rows passed here are already converted where error-free. The grouped errors come
            // with them, and that map's key set is the same one used to skip rows during
            // conversion.
            result = buildReturnData(rowDataBeanList, errorRowDataMap);
        } catch (Exception e) {
            // Only the exception message and trace id reach the caller; the exception itself goes
            // to the error log.
            String traceId = RequestContext.get().getTraceId();
            String errMsg = "traceId=" + traceId + ",errorMsg=" + e.getMessage();
            result = HRMServiceResult.fail(errMsg);
            LOG.error("entityNumber={},e={}",entityNumber,e);
        }
        LOG.info("validationConversionData,end,entityNumber={},fieldRelBaseEntityMap={},cost={}ms",entityNumber,fieldRelBaseEntityMap,System.currentTimeMillis() - startTime);
        return result;
    }


    /**
     * 根据被关联实体中校验和自定义值，去被关联实体中取值给当前字段
     * @param rowDataBoList
     * @param failRowPkIdSet
     * @param commonMircoValidParam
     * @param prefixNumber
     */
    private void idRelF7FieldValueConversion(List<RowDataBean> rowDataBoList, Set<Object> failRowPkIdSet,
        CommonMircoValidParam commonMircoValidParam, String prefixNumber) {
        Map<String, List<DynamicObject>> relEntityDbF7DataMap = commonMircoValidParam.getRelEntityDbF7DataMap();
        Map<String, String> fieldRelBaseEntityMap = commonMircoValidParam.getFieldRelBaseEntityMap();
        Map<String, List<RowDataBean>> relEntityRowDataListMap = commonMircoValidParam.getRelEntityRowDataListMap();
        Map<String, String> entityKeyFieldsMap = commonMircoValidParam.getEntityKeyFieldsMap();

        for (RowDataBean rowDataBean : rowDataBoList) {
            // Rows whose pk id is in the failed set are left unchanged. The same set is passed
            // into nested entries, where it is checked against the nested rows' own pk ids.
            if (failRowPkIdSet.contains(rowDataBean.getRowPkId())) {
                continue;
            }
            for (FieldBean fieldBean : rowDataBean.getFieldBeanList()) {
                // The dotted name is built the same way as during validation, so "entryentity."
                // plus "org" matches the map key "entryentity.org".
                String newFieldNumber = StringUtils.isNotEmpty(prefixNumber) ? prefixNumber + fieldBean.getFieldName() : fieldBean.getFieldName();
                if (StringUtils.equals(fieldBean.getFieldType(), EntityPropertyTypeEnum.ENTRY_PROP.getByType())
                    || StringUtils.equals(fieldBean.getFieldType(), EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType())) {
                    List<RowDataBean> entryRowDataBeanList = ConfItemUtils.getMicroRowDataBeanList(fieldBean.getFieldValue());
                    idRelF7FieldValueConversion(entryRowDataBeanList,failRowPkIdSet,commonMircoValidParam,newFieldNumber + ".");
                    continue;
                }
                String relF7EntityNumber = fieldRelBaseEntityMap.get(newFieldNumber);
                if (StringUtils.isEmpty(relF7EntityNumber)) {
                    continue;
                }
                if (ObjectUtils.isEmpty(fieldBean.getCustomValue())) {
                    continue;
                }
                // The custom value is cast to a fastjson JSONObject here, so any other Map type
                // would throw ClassCastException.
                JSONObject customValue = (JSONObject)fieldBean.getCustomValue();
                String keyFields = entityKeyFieldsMap.get(relF7EntityNumber);
                // The lookup key joins the key-field values with no separator, in keyFields order,
                // skipping empty ones. With keyFields ",number,name," and custom value {number:
                // "A01", name: "HR"}, the key is "A01HR".
                StringBuilder relEntityKeyFieldValueSb = buildCustomValueSb(customValue, keyFields);
                String keyFieldValue = relEntityKeyFieldValueSb.toString();
                // Both lookup maps are rebuilt for every reference field. One comes from the
                // related entity's imported rows, the other from the stored records queried
                // earlier.
                Map<Object, RowDataBean> relSubEntityRowDataMap = getRelSubEntityDataMap(relEntityRowDataListMap, relF7EntityNumber, keyFields);
                Map<Object, DynamicObject> relEntityDbF7DynMap = getRelEntityF7DynMap(relEntityDbF7DataMap, relF7EntityNumber, keyFields);
                RowDataBean relEntityF7RowDataBean = relSubEntityRowDataMap.get(keyFieldValue);
                DynamicObject relF7Dyn = relEntityDbF7DynMap.get(keyFieldValue);
                // A stored record wins: its id replaces the field value. The pk id of a matching
                // imported row is used only when no stored record matches. With no match either
                // way, the field value stays as it was.
                Object relF7Value = relF7Dyn != null ? relF7Dyn.get("id") : null;
                if (relF7Value != null) {
                    fieldBean.setFieldValue(relF7Value);
                } else if (relEntityF7RowDataBean != null) {
                    fieldBean.setFieldValue(relEntityF7RowDataBean.getRowPkId());
                }
            }
        }
    }

    /**
     * Returns an empty builder when either input is empty. Null or empty values are skipped, so
     * {number: "A01", name: ""} gives "A01".
     */
    private StringBuilder buildCustomValueSb(JSONObject customValue, String keyFields) {
        StringBuilder relEntityKeyFieldValueSb = new StringBuilder();
        if (ObjectUtils.isEmpty(customValue) || StringUtils.isEmpty(keyFields)) {
            return relEntityKeyFieldValueSb;
        }
        for (String keyField : keyFields.split(",")) {
            if (StringUtils.isEmpty(keyField)) {
                continue;
            }
            Object value = customValue.get(keyField);
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            relEntityKeyFieldValueSb.append(value);
        }
        return relEntityKeyFieldValueSb;
    }

    /**
     * Indexes the stored records of one entity by the same kind of joined key, built in keyFields
     * order. A later record with the same key replaces an earlier one. Absent or empty data gives
     * an empty map.
     */
    private Map<Object, DynamicObject> getRelEntityF7DynMap(Map<String, List<DynamicObject>> relEntityF7DataMap, String relF7EntityNumber, String keyFields) {
        if (ObjectUtils.isEmpty(relEntityF7DataMap)) {
            return new HashMap<>();
        }
        List<DynamicObject> relEntityF7DynList = relEntityF7DataMap.get(relF7EntityNumber);
        if (CollectionUtils.isEmpty(relEntityF7DynList)) {
            return new HashMap<>();
        }
        Map<Object, DynamicObject> retMap = new HashMap<>(16);
        for (DynamicObject f7Dyn : relEntityF7DynList) {
            StringBuilder relEntityKeyFieldValueSb = new StringBuilder();
            buildEntityKeyFieldsValue(keyFields, f7Dyn, relEntityKeyFieldValueSb);
            retMap.put(relEntityKeyFieldValueSb.toString(), f7Dyn);
        }
        return retMap;
    }

    /**
     * Indexes the imported rows of one entity by a key built from their fields. For each key field
     * in keyFields order, the field of that name appends its value, so the key matches one built
     * from a custom value. A later row with the same key replaces an earlier one.
     */
    private Map<Object, RowDataBean> getRelSubEntityDataMap(Map<String, List<RowDataBean>> relEntityRowDataListMap, String relF7EntityNumber, String keyFields) {
        if (ObjectUtils.isEmpty(relEntityRowDataListMap)) {
            return new HashMap<>();
        }
        List<RowDataBean> relSubEntityRowDataList = relEntityRowDataListMap.get(relF7EntityNumber);
        if (CollectionUtils.isEmpty(relSubEntityRowDataList)) {
            return new HashMap<>();
        }
        Map<Object, RowDataBean> retMap = new HashMap<>(16);
        for (RowDataBean rowDataBean : relSubEntityRowDataList) {
            StringBuilder relEntityKeyFieldValueSb = new StringBuilder();
            for (String keyField : keyFields.split(",")) {
                for (FieldBean fieldBean : rowDataBean.getFieldBeanList()) {
                    buildFieldBeanKeyFieldsValue(keyField, relEntityKeyFieldValueSb, fieldBean);
                }
            }
            retMap.put(relEntityKeyFieldValueSb.toString(), rowDataBean);
        }
        return retMap;
    }

    /**
     * 批导数据 校验
     * 批导校验使用
     * 规则
     * 已有F7字段则以其他字段作为联合唯一校验
     *      如果没有批导页面没有D7对应的被关联实体下的基础数据，则以被关联实体下的其他字段组合作为联合唯一性校验的值
     * 无F7字段则
     *      如果没有批导页面没有对应的被关联实体下的基础数据，则以被关联实体下的其他字段作为联合唯一性校验的值
     * 实体中所有字段无法唯一校验时 以id作为联合唯一性校验的值
     * @param commonMircoValidParam
     * @param rowDataBoList
     * @param errPromptBoList
     * @param prefixNumber
     */
    private void validRelF7Data(CommonMircoValidParam commonMircoValidParam, List<RowDataBean> rowDataBoList
        , List<TransferFieldErrPromptBo> errPromptBoList, String prefixNumber, RowDataBean entityRowDataBean) {
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return;
        }
        Map<String, String> fieldRelBaseEntityMap = commonMircoValidParam.getFieldRelBaseEntityMap();
        Map<String, List<RowDataBean>> relEntityRowDataListMap = commonMircoValidParam.getRelEntityRowDataListMap();
        Map<String, List<DynamicObject>> relEntityF7DataMap = commonMircoValidParam.getRelEntityDbF7DataMap();
        Map<String, String> entityKeyFieldsMap = commonMircoValidParam.getEntityKeyFieldsMap();

        for (RowDataBean rowDataBean : rowDataBoList) {
            // 第一层行数据
            if (StringUtils.isEmpty(prefixNumber)) {
                // At the top level prefixNumber is empty, so each row becomes the owning row.
                // Inside entries the row passed down is kept, so an error found in a nested row is
                // reported with its top-level row as well as the nested row and field.
                entityRowDataBean = rowDataBean;
            }
            for (FieldBean fieldBean : rowDataBean.getFieldBeanList()) {
                String newFieldNumber = StringUtils.isNotEmpty(prefixNumber) ? prefixNumber + fieldBean.getFieldName() : fieldBean.getFieldName();
                if (StringUtils.equals(fieldBean.getFieldType(), EntityPropertyTypeEnum.ENTRY_PROP.getByType())
                    || StringUtils.equals(fieldBean.getFieldType(), EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType())) {
                    List<RowDataBean> microRowDataBeanList = ConfItemUtils.getMicroRowDataBeanList(fieldBean.getFieldValue());
                    validRelF7Data(commonMircoValidParam,microRowDataBeanList,errPromptBoList,newFieldNumber + ".", entityRowDataBean);
                    continue;
                }
                String fieldRelEntityNumber = fieldRelBaseEntityMap.get(newFieldNumber);
                if (StringUtils.isEmpty(fieldRelEntityNumber)) {
                    continue;
                }
                /*
                 * 1、校验 关联的F7字段在数据库中是否存在已经存在(在关联实体里面值存在直接通过)
                 */
                Object customValue = fieldBean.getCustomValue();
                // A field with no custom value, or one that is not a Map, is not checked and never
                // produces an error.
                if (ObjectUtils.isEmpty(customValue) || !(customValue instanceof Map)) {
                    continue;
                }
                List<DynamicObject> relEntityF7DataDynList = relEntityF7DataMap.get(fieldRelEntityNumber);
                List<RowDataBean> relSubEntityRowDataBeanList = relEntityRowDataListMap.get(fieldRelEntityNumber);
                String keyFields = entityKeyFieldsMap.get(fieldRelEntityNumber);
                // Like the conversion key, this key joins the custom value's key-field values in
                // keyFields order.
                StringBuilder customValueSb = buildCustomValueSb((JSONObject)customValue, keyFields);
                // Cases depend on which sources hold data for the related entity. With neither
                // stored records nor imported rows, the field is an error. With only one source,
                // the field passes if its value is one of that source's ids or its key is among
                // that source's keys. With both present, the field passes if it does so for either.
                if (CollectionUtils.isEmpty(relEntityF7DataDynList) && CollectionUtils.isEmpty(relSubEntityRowDataBeanList)) {
                    errPromptBoList.add(generatedErrPrompt(commonMircoValidParam.getEntityNumber(), entityRowDataBean, rowDataBean, fieldBean));
                } else if (CollectionUtils.isNotEmpty(relEntityF7DataDynList) && CollectionUtils.isEmpty(relSubEntityRowDataBeanList)) {
                    // If the field value already equals a stored id such as 1001L, the field
                    // passes. Otherwise its key, such as "A01", must equal some record's key built
                    // from keyFields. contains uses equals, so the id's type must match.
                    Set<Object> f7IdSet = relEntityF7DataDynList.stream().map(dyn -> dyn.get("id")).collect(Collectors.toSet());
                    if (f7IdSet.contains(fieldBean.getFieldValue())) {
                        continue;
                    }
                    Set<String> relEntityKeyFieldValueSet = getRelF7KeyFieldValueSet(relEntityF7DataDynList, keyFields);
                    if (!relEntityKeyFieldValueSet.contains(customValueSb.toString())) {
                        errPromptBoList.add(generatedErrPrompt(commonMircoValidParam.getEntityNumber(), entityRowDataBean, rowDataBean, fieldBean));
                    }
                } else if (CollectionUtils.isEmpty(relEntityF7DataDynList) && CollectionUtils.isNotEmpty(relSubEntityRowDataBeanList)){
                    // Here the imported rows' pk ids take the place of ids, and keys come from
                    // each row's fields in keyFields order.
                    Set<Object> f7IdSet = relSubEntityRowDataBeanList.stream().map(RowDataBean::getRowPkId).collect(Collectors.toSet());
                    if (f7IdSet.contains(fieldBean.getFieldValue())) {
                        continue;
                    }
                    Set<String> relEntityKeyFieldValueSet = getRelSubRowFieldKeySet(relSubEntityRowDataBeanList, keyFields);
                    if (!relEntityKeyFieldValueSet.contains(customValueSb.toString())) {
                        errPromptBoList.add(generatedErrPrompt(commonMircoValidParam.getEntityNumber(), entityRowDataBean, rowDataBean, fieldBean));
                    }
                } else {
                    Set<Object> f7IdSet = relEntityF7DataDynList.stream().map(dyn -> dyn.get("id")).collect(Collectors.toSet());
                    relSubEntityRowDataBeanList.forEach(relSubRowDataBean -> f7IdSet.add(relSubRowDataBean.getRowPkId()));
                    if (f7IdSet.contains(fieldBean.getFieldValue())) {
                        continue;
                    }
                    Set<String> relEntityKeyFieldValueSet = getRelF7KeyFieldValueSet(relEntityF7DataDynList, keyFields);
                    relEntityKeyFieldValueSet.addAll(getRelSubRowFieldKeySet(relSubEntityRowDataBeanList, keyFields));
                    if (!relEntityKeyFieldValueSet.contains(customValueSb.toString())) {
                        errPromptBoList.add(generatedErrPrompt(commonMircoValidParam.getEntityNumber(), entityRowDataBean, rowDataBean, fieldBean));
                    }
                }
            }
        }
    }

    /**
     * Builds the set of keys of imported rows, in keyFields order as getRelSubEntityDataMap does;
     * duplicate keys collapse.
     */
    private Set<String> getRelSubRowFieldKeySet(List<RowDataBean> relSubEntityRowDataBeanList, String keyFields) {
        Set<String> relEntityKeyFieldValueSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(relSubEntityRowDataBeanList)) {
            return relEntityKeyFieldValueSet;
        }
        for (RowDataBean dataBean : relSubEntityRowDataBeanList) {
            StringBuilder relEntityKeyFieldValueSb = new StringBuilder();
            List<FieldBean> fieldBeanList = dataBean.getFieldBeanList();
            for (String keyField : keyFields.split(",")) {
                for (FieldBean relSubFieldBean : fieldBeanList) {
                    buildFieldBeanKeyFieldsValue(keyField, relEntityKeyFieldValueSb, relSubFieldBean);
                }
            }
            relEntityKeyFieldValueSet.add(relEntityKeyFieldValueSb.toString());
        }
        return relEntityKeyFieldValueSet;
    }

    /**
     * Appends one field's value when its name equals a key field and the value is not empty. A
     * field that is not a key field adds nothing.
     */
    private void buildFieldBeanKeyFieldsValue(String keyFields, StringBuilder relEntityKeyFieldValueSb, FieldBean relSubFieldBean) {
        String fieldName = relSubFieldBean.getFieldName();
        for (String keyField : keyFields.split(",")) {
            if (!StringUtils.equals(fieldName, keyField) || ObjectUtils.isEmpty(relSubFieldBean.getFieldValue())) {
                continue;
            }
            relEntityKeyFieldValueSb.append(relSubFieldBean.getFieldValue());
        }
    }

    /**
     * Joins all non-empty values of the custom value with no separator, so {number: "A01", name:
     * null} gives "A01".
     */
    private StringBuilder getCustomValue(JSONObject customValue) {
        StringBuilder customValueSb = new StringBuilder();
        if (ObjectUtils.isEmpty(customValue)) {
            return customValueSb;
        }
        for (Object value : customValue.values()) {
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            customValueSb.append(value);
        }
        return customValueSb;
    }

    /**
     * Collects stored-record keys built in keyFields order; the set is used only to test whether a
     * field's key exists.
     */
    private Set<String> getRelF7KeyFieldValueSet(List<DynamicObject> relEntityF7DataDynList, String keyFields) {
        Set<String> relEntityKeyFieldValueSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(relEntityF7DataDynList)) {
            return relEntityKeyFieldValueSet;
        }
        for (DynamicObject relEntityDyn : relEntityF7DataDynList) {
            StringBuilder relEntityKeyFieldValueSb = new StringBuilder();
            buildEntityKeyFieldsValue(keyFields, relEntityDyn, relEntityKeyFieldValueSb);
            relEntityKeyFieldValueSet.add(relEntityKeyFieldValueSb.toString());
        }
        return relEntityKeyFieldValueSet;
    }

    /**
     * Reads each named field from the record and appends its non-empty value with no separator.
     * Empty names from the leading comma are skipped.
     */
    private void buildEntityKeyFieldsValue(String keyFields, DynamicObject relEntityDyn, StringBuilder relEntityKeyFieldValueSb) {
        for (String keyField : keyFields.split(",")) {
            if (StringUtils.isEmpty(keyField)) {
                continue;
            }
            Object value = relEntityDyn.get(keyField);
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            relEntityKeyFieldValueSb.append(value);
        }
    }

    /**
     * Runs one query per related entity found in the custom values. Each uses the filter from
     * buildQueryRelEntityDataFilter and selects id plus the key fields, with the same ",id" rule
     * as queryBaseEntityData. An entity with no matching record gets no entry, which
     * validRelF7Data treats as having no stored data. With no key fields at all, the result is
     * empty.
     */
    private Map<String, List<DynamicObject>> getRelEntityDataMap(Map<String, String> entityKeyFieldsMap, Map<String, LinkedHashMap<String, Set<Object>>> fieldCustomValueMap) {
        Map<String, List<DynamicObject>> relEntityDataMap = new HashMap<>(16);

        if (ObjectUtils.isEmpty(entityKeyFieldsMap)) {
            return relEntityDataMap;
        }
        for (Map.Entry<String, LinkedHashMap<String, Set<Object>>> entry : fieldCustomValueMap.entrySet()) {
            // entityF7DataMap记录需要对应的entityNumber
            String relEntityNumber = entry.getKey();
            QFilter relEntityFilter = buildQueryRelEntityDataFilter(entry);
            String keyFields = entityKeyFieldsMap.get(relEntityNumber);
            if (!keyFields.contains(",id,")) {
                keyFields = ",id" + keyFields;
            }
            IBaseEntityService relEntityService = CommonEntityServiceFactory.getEntityService(relEntityNumber);
            List<DynamicObject> relEntityDataDynList = relEntityService.queryOriginalList(keyFields.substring(1, keyFields.length() - 1), new QFilter[]{relEntityFilter});
            if (CollectionUtils.isEmpty(relEntityDataDynList)) {
                continue;
            }
            // putIfAbsent and addAll keep one list per entity. Each entity appears once in
            // fieldCustomValueMap, so each list is filled by one query.
            relEntityDataMap.putIfAbsent(relEntityNumber, new ArrayList<>(10));
            relEntityDataMap.get(relEntityNumber).addAll(relEntityDataDynList);
        }
        return relEntityDataMap;
    }


    /**
     * 构造查询关联基础数据实体中的数据的查询条件
     * @param entry
     * @return
     */
    private QFilter buildQueryRelEntityDataFilter(Map.Entry<String, LinkedHashMap<String, Set<Object>>> entry) {
        // Combines "id in ids" by or with an and-chain of "field in values" for every other key
        // field that has values. For example, {id: {1001}, number: {"A01"}, name: {"HR"}} gives id
        // in (1001) or (number in ("A01") and name in ("HR")). Empty sets are ignored, and if all
        // are empty the result is null. Each set pools values from every row, so the query can
        // return more records than any one row refers to; the later key comparison decides per
        // field.
        LinkedHashMap<String, Set<Object>> keyFieldVsValueSetMap = entry.getValue();
        QFilter idFilter = null;
        QFilter notIdFilter = null;
        for (Map.Entry<String, Set<Object>> keyFieldEntry : keyFieldVsValueSetMap.entrySet()) {
            String relEntityFieldName = keyFieldEntry.getKey();
            Set<Object> relEntityFieldValueSet = keyFieldEntry.getValue();
            // id字段和其他字段
            if (StringUtils.equals("id", relEntityFieldName) && CollectionUtils.isNotEmpty(relEntityFieldValueSet)) {
                idFilter = new QFilter("id", "in", relEntityFieldValueSet);
                continue;
            }
            if (CollectionUtils.isNotEmpty(relEntityFieldValueSet)) {
                if (notIdFilter == null) {
                    notIdFilter = new QFilter(relEntityFieldName, "in", relEntityFieldValueSet);
                    continue;
                }
                notIdFilter.and(new QFilter(relEntityFieldName, "in", relEntityFieldValueSet));
            }
        }
        if (idFilter != null && notIdFilter != null) {
            idFilter.or(notIdFilter);
        } else {
            idFilter = idFilter == null ? notIdFilter : idFilter;
        }
        return idFilter;
    }

    /**
     * 构造基础数据表关联的F7字段的自定义值
     * @param rowDataBoList
     * @param fieldRelBaseEntityMap
     * @param prefixNumber
     * @param fieldCustomValueMap
     */
    private void buildFieldCustomValueMap(List<RowDataBean> rowDataBoList, Map<String, String> fieldRelBaseEntityMap,
        String prefixNumber, Map<String, LinkedHashMap<String, Set<Object>>> fieldCustomValueMap) {
        // Walks rows and nested entries with the same dotted naming as validation; rows without
        // fields are skipped.
        for (RowDataBean rowDataBean : rowDataBoList) {
            List<FieldBean> fieldBeanList = rowDataBean.getFieldBeanList();
            if (CollectionUtils.isEmpty(fieldBeanList)) {
                continue;
            }
            for (FieldBean fieldBean : fieldBeanList) {
                String fieldName = fieldBean.getFieldName();
                String fieldType = fieldBean.getFieldType();
                String newFieldNumber = StringUtils.isNotEmpty(prefixNumber) ? prefixNumber + fieldName : fieldName;
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType) || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    List<RowDataBean> entryRowDataBeanList = ConfItemUtils.getMicroRowDataBeanList(fieldBean.getFieldValue());
                    buildFieldCustomValueMap(entryRowDataBeanList,fieldRelBaseEntityMap,newFieldNumber + ".",fieldCustomValueMap);
                    continue;
                }
                String fieldRelEntityNumber = fieldRelBaseEntityMap.get(newFieldNumber);
                if (ObjectUtils.isEmpty(fieldBean.getCustomValue()) || StringUtils.isEmpty(fieldRelEntityNumber)) {
                    continue;
                }
                // rebuildCustomValue returns the field's own custom value map, so the long
                // conversion there also changes what validation and conversion read later.
                Map<String, Object> customValue = rebuildCustomValue(fieldBean,fieldRelEntityNumber);
                // The per-entity map is created once, and values from every row are merged into
                // it.
                fieldCustomValueMap.putIfAbsent(fieldRelEntityNumber, new LinkedHashMap<>(16));
                /*
                 * 构造数据（构造的时候相同keyField的值整合）
                 */
                LinkedHashMap<String, Set<Object>> relEntityFieldNameVsValueSetMap = fieldCustomValueMap.get(fieldRelEntityNumber);
                buildFieldCustomValue(customValue, relEntityFieldNameVsValueSetMap);
            }
        }
    }

    /**
     * Adds each key field's value to that field's set, so "A01" seen in two rows is stored once; a
     * null value is added too.
     */
    private void buildFieldCustomValue(Map<String, Object> customValue, LinkedHashMap<String, Set<Object>> relEntityFieldNameVsValueSetMap) {
        for (Map.Entry<String, Object> entry : customValue.entrySet()) {
            String relEntityFieldName = entry.getKey();
            // 构造逻辑
            relEntityFieldNameVsValueSetMap.putIfAbsent(relEntityFieldName, new HashSet<>(16));
            Set<Object> valueSet = relEntityFieldNameVsValueSetMap.get(relEntityFieldName);
            valueSet.add(entry.getValue());
        }
    }

    /**
     * 根据字段类型给字段值赋值适当的类型
     * @param fieldBean
     * @param fieldRelEntityNumber
     * @return
     */
    private Map<String, Object> rebuildCustomValue(FieldBean fieldBean, String fieldRelEntityNumber) {
        // Converts the non-empty values of the related entity's LongProp fields to Long in place,
        // so "in" filters and id comparisons see the right type; for example, "1001" becomes
        // 1001L. Other values are kept as they are.
        if (ObjectUtils.isEmpty(fieldBean)) {
            return new HashMap<>();
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(fieldRelEntityNumber);
        @SuppressWarnings("unchecked")
        Map<String, Object> customValue = (Map<String, Object>)fieldBean.getCustomValue();
        for (Map.Entry<String, Object> entry : customValue.entrySet()) {
            String relEntityFieldName = entry.getKey();
            Object relEntityFieldValue = entry.getValue();
            // 如果字段类型为long,确保字段值的正确性
            IDataEntityProperty property = mainEntityType.findProperty(relEntityFieldName);
            if (property instanceof LongProp && !(relEntityFieldValue instanceof Long) && !ObjectUtils.isEmpty(relEntityFieldValue)) {
                entry.setValue(Long.parseLong(relEntityFieldValue.toString()));
            }
        }
        return customValue;
    }

    /**
     * The key fields of the entities, as ",a,b,".
     */
    private Map<String, String> queryEntityKeyFields(Set<String> entityNumberSet) {
        return ServiceFactory.getService(IConfigItemMicroService.class).getEntityKeyFields(entityNumberSet);
    }

    /**
     * The error of a reference field whose data does not exist, reported under the top-level
     * row's pk id.
     */
    private TransferFieldErrPromptBo generatedErrPrompt(String entityNumber, RowDataBean entityRowDataBean,
        RowDataBean rowDataBean, FieldBean fieldBean) {
        TransferFieldErrPromptBo errPromptBo = new TransferFieldErrPromptBo();
        errPromptBo.setRowPkId(entityRowDataBean.getRowPkId());
        errPromptBo.setEntityNumber(entityNumber);
        errPromptBo.setEntryRowPkId(rowDataBean.getRowPkId());
        errPromptBo.setFieldName(fieldBean.getFieldName());
        errPromptBo.setErrMsg(fieldBean.getFieldName() + ": the referenced data does not exist.");
        return errPromptBo;
    }

    /**
     * A success whose data holds the rows and their errors by row pk id.
     */
    private HRMServiceResult buildReturnData(List<RowDataBean> rowDataBeanList,
        Map<Object, List<TransferFieldErrPromptBo>> errorRowDataMap) {
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("rowDataBeanList", rowDataBeanList);
        returnData.put("errorRowDataMap", errorRowDataMap);
        return HRMServiceResult.success(returnData);
    }

}
