/*
 * Tests TransferConfigDataCommonMicroServiceImpl on RowDataBean trees parsed from JSON.
 * specialFieldPackaging fills each reference field's customValue with the key values of the row it
 * refers to. validationConversionData maps those key values back to target ids, using stored rows
 * or rows imported in the same batch. Unmatched rows are collected under their top-level rowPkId.
 * Nested rows sit in EntryProp fields whose value is a list of rows.
 */
package kd.hdtc.hrcc.mservice.transferConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Example;
import kd.bos.entity.EntityMetadataCache;
import kd.hdtc.hrcc.mservice.DemoData;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.mservice.HRMServiceResult;

class TransferConfigDataCommonMicroServiceImplTest {
    /**
     * One rule row with an org reference, plus an entry row whose nested org id matches no stored
     * org, as the placeholder check below shows.
     */
    private static final String ORG_ROWS = "[{'rowPkId':1,'fieldBeanList':[{'fieldName':'org','fieldType':'BasedataProp',"
        + "'fieldValue':1900000000301},{'fieldName':'entryentity','fieldType':'EntryProp','fieldValue':[{'rowPkId':11,"
        + "'fieldBeanList':[{'fieldName':'org','fieldType':'BasedataProp','fieldValue':1900000000399}]}]}]}]";
    /**
     * Rows as they come from a source system: source ids plus customValue keys. G09 exists only in
     * GROUP_ROWS, and ORG99 matches nothing, so row 2 is expected to fail.
     */
    private static final String CUSTOM_ROWS = "[{'rowPkId':1,'fieldBeanList':["
        + "{'fieldName':'org','fieldType':'BasedataProp','fieldValue':1800000000301,'customValue':{'number':'ORG01'}},"
        + "{'fieldName':'group','fieldType':'BasedataProp','fieldValue':1800000000409,'customValue':{'number':'G09'}},"
        + "{'fieldName':'entryentity','fieldType':'EntryProp','fieldValue':[{'rowPkId':11,'fieldBeanList':["
        + "{'fieldName':'org','fieldType':'BasedataProp','fieldValue':1800000000302,'customValue':{'number':'ORG02'}}]}]}]},"
        + "{'rowPkId':2,'fieldBeanList':["
        + "{'fieldName':'org','fieldType':'BasedataProp','fieldValue':1800000000399,'customValue':{'number':'ORG99'}}]}]";
    /**
     * Rows imported in the same batch, keyed by entity number. The rowPkId is the id a matched
     * reference is converted to.
     */
    private static final String GROUP_ROWS = "{'hrcs_group':[{'rowPkId':1900000000409,'fieldBeanList':"
        + "[{'fieldName':'number','fieldType':'TextProp','fieldValue':'G09'}]}]}";

    private final TransferConfigDataCommonMicroServiceImpl service = new TransferConfigDataCommonMicroServiceImpl();

    @BeforeAll
    static void load() {
        DemoData.load();
    }

    /**
     * Maps each field path to the base entity it refers to. Nested fields use the entry.field
     * form.
     */
    private static Map<String, String> relMap() {
        Map<String, String> fieldRelBaseEntityMap = new HashMap<>();
        fieldRelBaseEntityMap.put("org", "bos_org");
        fieldRelBaseEntityMap.put("group", "hrcs_group");
        fieldRelBaseEntityMap.put("entryentity.org", "bos_org");
        return fieldRelBaseEntityMap;
    }

    private static FieldBean field(RowDataBean row, int index) {
        return row.getFieldBeanList().get(index);
    }

    private static RowDataBean entryRow(RowDataBean row, int index) {
        // Returns the first nested row held in the EntryProp field at the given index.
        return (RowDataBean) ((List<?>) field(row, index).getFieldValue()).get(0);
    }

    @Test
    void specialFieldPackagingFillsKeyValuesAndPlaceholders() {
        List<RowDataBean> rows = JSON.parseArray(ORG_ROWS, RowDataBean.class);
        HRMServiceResult result = service.specialFieldPackaging("hrcs_rule", rows, relMap());
        assertTrue(result.isSuccess());
        // The org id is replaced by that org's key value, here number ORG01.
        assertEquals("{\"number\":\"ORG01\"}", JSON.toJSONString(field(rows.get(0), 0).getCustomValue()));
        // An unmatched nested reference still gets a customValue, with number mapped to null.
        Map<?, ?> placeholder = (Map<?, ?>) field(entryRow(rows.get(0), 1), 0).getCustomValue();
        assertTrue(placeholder.containsKey("number"));
        assertEquals(null, placeholder.get("number"));
        // An empty relation map is rejected with 'params is error'.
        assertEquals("params is error", service.specialFieldPackaging("hrcs_rule", rows, new HashMap<>()).getMessage());
        // Ids given as JSON strings are matched the same way as numbers.
        List<RowDataBean> textIdRows = JSON.parseArray(ORG_ROWS.replace("1900000000301", "'1900000000301'"), RowDataBean.class);
        service.specialFieldPackaging("hrcs_rule", textIdRows, relMap());
        assertEquals("{\"number\":\"ORG01\"}", JSON.toJSONString(field(textIdRows.get(0), 0).getCustomValue()));
    }

    @Test
    void validationConvertsMatchedReferencesAndReportsTheRest() {
        List<RowDataBean> rows = JSON.parseArray(CUSTOM_ROWS, RowDataBean.class);
        Map<String, List<RowDataBean>> imported = JSON.parseObject(GROUP_ROWS,
            new com.alibaba.fastjson.TypeReference<Map<String, List<RowDataBean>>>() { });
        HRMServiceResult result = service.validationConversionData("hrcs_rule", rows, imported, relMap());
        assertTrue(result.isSuccess());
        RowDataBean first = rows.get(0);
        // Stored org ORG01, batch-imported group G09 and nested org ORG02 are all converted to
        // target ids.
        assertEquals(1900000000301L, field(first, 0).getFieldValue());
        assertEquals(1900000000409L, field(first, 1).getFieldValue());
        assertEquals(1900000000302L, field(entryRow(first, 2), 0).getFieldValue());
        // Row 2's unmatched org keeps its source id, and row 2 is the only row reported.
        assertEquals(1800000000399L, field(rows.get(1), 0).getFieldValue());
        Map<?, ?> errors = (Map<?, ?>) ((Map<?, ?>) result.getReturnData()).get("errorRowDataMap");
        assertEquals(1, errors.size());
        assertTrue(JSON.toJSONString(errors.get(2)).contains("\"fieldName\":\"org\""));
    }

    @Test
    void validationMatchesStoredOrImportedRowsByKeyFieldsInOrder() {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("id", "LongProp");
        metadata.put("number", "TextProp");
        metadata.put("name", "TextProp");
        EntityMetadataCache.register("hrcs_grade", metadata);
        // hrcs_grade's register key fields are name and then number, so a grade matches only when
        // both agree.
        Example.saveRow("hrcc_confitem", JSON.parseObject("{'id':1900000000004,'number':'hrcs_grade','keyfields':'name,number'}"));
        Example.saveRow("hrcs_grade", JSON.parseObject("{'id':1900000000701,'number':'L1','name':'Senior'}"));
        // Row 1 matches stored rows (group G01 and grade L1/Senior). Row 2 matches rows imported
        // in this batch (G09 and L2/Junior). Row 3 refers to G77, which exists nowhere. Row 4
        // refers to hrcs_plain with an empty id key value.
        List<RowDataBean> rows = JSON.parseArray("["
            + "{'rowPkId':1,'fieldBeanList':[{'fieldName':'group','fieldValue':1,'customValue':{'number':'G01'}},"
            + "{'fieldName':'grade','fieldValue':1,'customValue':{'number':'L1','name':'Senior'}}]},"
            + "{'rowPkId':2,'fieldBeanList':[{'fieldName':'group','fieldValue':2,'customValue':{'number':'G09'}},"
            + "{'fieldName':'grade','fieldValue':2,'customValue':{'number':'L2','name':'Junior'}}]},"
            + "{'rowPkId':3,'fieldBeanList':[{'fieldName':'group','fieldValue':3,'customValue':{'number':'G77'}}]},"
            + "{'rowPkId':4,'fieldBeanList':[{'fieldName':'plain','fieldValue':4,'customValue':{'id':''}}]}]", RowDataBean.class);
        // Adds an hrcs_grade list to GROUP_ROWS by replacing its closing brackets in the JSON
        // text.
        Map<String, List<RowDataBean>> imported = JSON.parseObject(GROUP_ROWS.replace("}]}]}", "}]}],'hrcs_grade':"
            + "[{'rowPkId':1900000000702,'fieldBeanList':[{'fieldName':'number','fieldValue':'L2'},{'fieldName':'name','fieldValue':'Junior'}]}]}"),
            new com.alibaba.fastjson.TypeReference<Map<String, List<RowDataBean>>>() { });
        Map<String, String> fieldRelBaseEntityMap = relMap();
        fieldRelBaseEntityMap.put("grade", "hrcs_grade");
        fieldRelBaseEntityMap.put("plain", "hrcs_plain");
        HRMServiceResult result = service.validationConversionData("hrcs_rule", rows, imported, fieldRelBaseEntityMap);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(Arrays.asList(1900000000401L, 1900000000701L, 1900000000409L, 1900000000702L), Arrays.asList(
            field(rows.get(0), 0).getFieldValue(), field(rows.get(0), 1).getFieldValue(),
            field(rows.get(1), 0).getFieldValue(), field(rows.get(1), 1).getFieldValue()));
        Map<?, ?> errors = (Map<?, ?>) ((Map<?, ?>) result.getReturnData()).get("errorRowDataMap");
        // Only rows 3 and 4 are reported. Matched rows convert through either source.
        assertEquals(new HashSet<>(Arrays.asList(3, 4)), errors.keySet());
    }

    @Test
    void nestedErrorIsReportedUnderItsTopLevelRow() {
        // Changing the nested key to ORG98 leaves only the entry row unmatched.
        String rowsJson = CUSTOM_ROWS.replace("'ORG02'", "'ORG98'");
        List<RowDataBean> rows = JSON.parseArray(rowsJson, RowDataBean.class);
        HRMServiceResult result = service.validationConversionData("hrcs_rule", rows, new HashMap<>(), relMap());
        Map<?, ?> errors = (Map<?, ?>) ((Map<?, ?>) result.getReturnData()).get("errorRowDataMap");
        String rowErrors = JSON.toJSONString(errors.get(1));
        // The error is filed under top-level row 1, and entryRowPkId 11 names the nested row.
        assertTrue(rowErrors.contains("\"entryRowPkId\":11,\"errMsg\":\"org: the referenced data does not exist.\""), rowErrors);
        // ORG01 matches, yet the row's top-level org keeps its source id because a field inside
        // the row failed.
        assertEquals(1800000000301L, field(rows.get(0), 0).getFieldValue());
    }

    @Test
    void validationFailureCarriesTraceId() {
        List<RowDataBean> rows = JSON.parseArray(CUSTOM_ROWS, RowDataBean.class);
        // A null imported map makes validation fail, and the message begins with 'traceId='.
        HRMServiceResult result = service.validationConversionData("hrcs_rule", rows, null, relMap());
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("traceId="));
    }
}
