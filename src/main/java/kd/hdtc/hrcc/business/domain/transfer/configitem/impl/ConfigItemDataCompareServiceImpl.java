/*
 * Compares a packet's rows with this environment's rows of the same entity. parseDataPacket reads
 * the packet and flattens its rows into lists of {fieldName, fieldValue} maps. dataCompare takes
 * such lists back, gets one stored row per parsed row from getTargetEntityData, and marks each
 * parsed row from the field-by-field difference. Every row list, parsed or stored, goes through
 * toRowList, a JSON write and read, so both sides hold the same JSON-derived types before
 * Objects.equals compares them. Each entry point first checks, directly or through
 * getTargetEntityData, that the register has a row with the given item id.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDataCompareService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemMicroService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * Parses packets into rows of {fieldName, fieldValue} maps, finds this environment's rows with
 * the same key-field values, and compares the two.
 */
public class ConfigItemDataCompareServiceImpl implements IConfigItemDataCompareService {
    /**
     * One type token for the list-of-rows shape, reused by every toRowList call.
     */
    private static final TypeReference<List<List<Map<String, Object>>>> ROW_LIST_TYPE =
        new TypeReference<List<List<Map<String, Object>>>>() { };
    /**
     * The shared instance from ServiceFactory, resolved when this service is constructed; it
     * supplies each entity's key fields.
     */
    private final IConfigItemMicroService configItemMicroService = ServiceFactory.getService(IConfigItemMicroService.class);

    @Override
    public Map<String, Object> parseDataPacket(Long itemId, String entityNumber, String fileUrl) {
        // Throws KDBizException before the packet is read if the item id is not in the register.
        checkConfItem(itemId);
        // The file map is not kept: only the packet's JSON is compared, not its attachments.
        MainEntityBo mainEntityBo = ConfItemUtils.readDataPacket(fileUrl, new HashMap<>(16));
        // Each element is one row's FieldBo list. toRowList turns each FieldBo into a map, e.g.
        // [[{fieldName: number, fieldValue: A01}]].
        List<Object> fieldBoLists = mainEntityBo.getRowDataBoList().stream()
            .map(rowDataBo -> rowDataBo.getFieldBoList()).collect(Collectors.toList());
        Map<String, Object> dataMap = new HashMap<>(4);
        // The entity number reported is the packet's own, not the entityNumber argument.
        dataMap.put("entityNumber", mainEntityBo.getEntityNumber());
        dataMap.put("parseDataList", toRowList(fieldBoLists));
        return dataMap;
    }

    /**
     * For each parsed row, the current row here with the same key-field values, or an empty
     * list.
     */
    @Override
    public List<List<Map<String, Object>>> getTargetEntityData(Long itemId, String entityNumber,
        List<List<Map<String, Object>>> parseDataList) {
        checkConfItem(itemId);
        String keyFields = configItemMicroService.getEntityKeyFields(Collections.singleton(entityNumber)).get(entityNumber);
        MainEntityType entityType = MetadataUtils.getMainEntityType(entityNumber);
        boolean hisEntity = MetadataUtils.hisEntity(entityNumber);
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        // The key fields come as ",a,b,", so splitting gives empty pieces that this filter drops.
        // For example, ",number,name," gives [number, name].
        List<String> keyFieldList = Arrays.stream(keyFields.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        // For an entity with history, only the current version of each record is read; otherwise
        // every stored row is read.
        QFilter[] filters = hisEntity ? new QFilter[]{new QFilter("iscurrentversion", "=", Boolean.TRUE)} : new QFilter[0];
        // Stored rows as export writes them, read back from JSON as the parsed rows are.
        List<List<Map<String, Object>>> storedRows = toRowList(entityService.queryOriginalList(ConfItemUtils.getAllFields(entityType),
            filters).stream().map(row -> ConfItemUtils.buildFieldBoList(entityType, row)).collect(Collectors.toList()));
        // The value maps are built once here rather than once per parsed row.
        List<Map<String, Object>> storedValueMaps = storedRows.stream().map(this::toValueMap).collect(Collectors.toList());
        List<Object> targetRows = new ArrayList<>(parseDataList.size());
        for (List<Map<String, Object>> parseRow : toRowList(parseDataList)) {
            Map<String, Object> parseValueMap = toValueMap(parseRow);
            // A linear search: the first stored row whose key fields all equal the parsed row's is
            // taken. With no key fields, allMatch holds on an empty stream, so the first stored
            // row matches.
            int index = IntStream.range(0, storedRows.size()).filter(i -> keyFieldList.stream().allMatch(
                keyField -> Objects.equals(parseValueMap.get(keyField), storedValueMaps.get(i).get(keyField))))
                .findFirst().orElse(-1);
            // An empty list marks "no match" and keeps the result aligned index by index with
            // parseDataList, which dataCompare relies on.
            targetRows.add(index < 0 ? new ArrayList<>() : storedRows.get(index));
        }
        return toRowList(targetRows);
    }

    /**
     * Marks each parsed row new, changed (with the fields that differ) or same.
     */
    @Override
    public Map<String, Object> dataCompare(Map<String, Object> params) {
        Map<String, Object> retMap = new HashMap<>(8);
        try {
            Object itemId = params.get("itemId");
            String entityNumber = (String) params.get("entityNumber");
            // Incoming params hold generic JSON values; toRowList gives them the same shape and
            // value types as the stored rows.
            List<List<Map<String, Object>>> parseDataList = toRowList(params.get("parseDataList"));
            List<List<Map<String, Object>>> targetDataList = getTargetEntityData(
                itemId == null ? null : Long.valueOf(itemId.toString()), entityNumber, parseDataList);
            List<Map<String, Object>> compareList = new ArrayList<>(parseDataList.size());
            for (int i = 0; i < parseDataList.size(); i++) {
                Map<String, Object> parseValueMap = toValueMap(parseDataList.get(i));
                Map<String, Object> targetValueMap = toValueMap(targetDataList.get(i));
                // Only the parsed row's field names are checked, so a field present only in the
                // stored row is not reported.
                List<String> changedFields = parseValueMap.keySet().stream()
                    .filter(name -> !Objects.equals(parseValueMap.get(name), targetValueMap.get(name)))
                    .collect(Collectors.toList());
                Map<String, Object> compareMap = new HashMap<>(4);
                // An empty target map means no stored row matched; the row is new and
                // changedFields is omitted.
                if (targetValueMap.isEmpty()) {
                    compareMap.put("status", "new");
                } else {
                    // For example, parsed {number: A, name: X} against stored {number: A, name: Y}
                    // gives status changed with changedFields [name].
                    compareMap.put("status", changedFields.isEmpty() ? "same" : "changed");
                    compareMap.put("changedFields", changedFields);
                }
                compareList.add(compareMap);
            }
            retMap.put("success", Boolean.TRUE);
            retMap.put("errMessage", null);
            retMap.put("data", compareList);
        } catch (KDBizException bizException) {
            retMap.put("success", Boolean.FALSE);
            retMap.put("errMessage", bizException.getMessage());
            retMap.put("data", null);
        }
        return retMap;
    }

    /**
     * Rows read back from JSON text, so that both sides of a comparison are in one form.
     */
    private List<List<Map<String, Object>>> toRowList(Object rows) {
        // The round trip evens out value types. For example, a stored Long 5 is read back as
        // Integer 5, like a 5 parsed from a packet, so Objects.equals sees the two as equal.
        return JSON.parseObject(JSON.toJSONString(rows), ROW_LIST_TYPE);
    }

    private Map<String, Object> toValueMap(List<Map<String, Object>> row) {
        Map<String, Object> valueMap = new HashMap<>(16);
        // If two fields share a name, the later one overwrites the earlier.
        row.forEach(field -> valueMap.put((String) field.get("fieldName"), field.get("fieldValue")));
        return valueMap;
    }

    private void checkConfItem(Long itemId) {
        // The register is queried by primary id here, while getConfItem in the domain service
        // queries by number.
        if (ConfItemUtils.queryConfItems(new QFilter("id", "=", itemId)).isEmpty()) {
            throw new KDBizException(new ErrorCode("confItemId." + itemId, "config item does not exist: " + itemId));
        }
    }
}
