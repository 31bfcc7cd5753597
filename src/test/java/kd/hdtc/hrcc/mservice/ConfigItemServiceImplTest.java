/*
 * Exercises ConfigItemServiceImpl against in-memory demo data. The tests cover key-field lookup,
 * packet export, import through temporary file URLs, parsing an exported file, finding target rows
 * by key fields, and comparing parsed rows with stored ones. Several tests feed the reply of
 * exportPacket into a later call, so they depend on its reply keys code, export_url, bizdataid,
 * multidata_list and relybd_list. Some tests register extra entities and save rows into the shared
 * metadata cache and memory database, and those stay in place for every later test.
 */
package kd.hdtc.hrcc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Example;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

class ConfigItemServiceImplTest {
    /**
     * Ids that the demo data is expected to hold: the hrcs_rule config item, a packet, and three
     * rule rows. The tests show that R03 is already recorded in PACKET.
     */
    private static final long RULE_ITEM = 1900000000001L;
    private static final long PACKET = 1900000000100L;
    private static final long R01 = 1900000000201L;
    private static final long R02 = 1900000000202L;
    private static final long R03 = 1900000000203L;

    @BeforeAll
    static void load() {
        // DemoData.load guards itself, so this class and the transfer test class can both call it
        // without loading the data twice.
        DemoData.load();
    }

    /**
     * Builds exportPacket parameters from an entity number, a packet id and the selected primary
     * keys, and returns the raw reply map. The tests pass null as the packet id to export without
     * a packet.
     */
    private static Map<String, Object> export(String entityNumber, Object packetId, long... ids) {
        Map<String, Object> paras = new HashMap<>();
        paras.put("entity_number", entityNumber);
        paras.put("packetId", packetId);
        paras.put("listSelectedRowList", DemoData.selection(ids));
        return new ConfigItemServiceImpl().exportPacket(paras);
    }

    /**
     * Turns alternating key and value arguments into a map; for example, params("a", 1, "b", 2)
     * gives {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException at the last key, and a
     * key that is not a String fails the cast.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * Builds one parsed field entry in the fieldName and fieldValue form that parseDataList rows
     * use.
     */
    private static Map<String, Object> field(String name, Object value) {
        return params("fieldName", name, "fieldValue", value);
    }

    @Test
    void keyFieldsComeFromRegisterThenNumberThenId() {
        // Each of the three entities shows one rule. hrcs_rule has register key fields, bos_org
        // falls back on its number property, and hrcs_plain has neither and gets id.
        Map<String, String> keyFields = new ConfigItemServiceImpl()
            .getEntityKeyFields(new HashSet<>(Arrays.asList("hrcs_rule", "bos_org", "hrcs_plain")));
        assertEquals(",number,org,", keyFields.get("hrcs_rule"));
        assertEquals(",number,", keyFields.get("bos_org"));
        assertEquals(",id,", keyFields.get("hrcs_plain"));
    }

    @Test
    void exportPacketsSelectionWithRelatedDataAndLeavesNoFiles() {
        // Temp files starting with hrcc- are counted before and after the export, so any such file
        // the export leaves behind fails the test.
        File[] tempBefore = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("hrcc-"));
        Map<String, Object> reply = export("hrcs_rule", PACKET, R01, R02, R03);
        assertEquals(0, reply.get("code"));
        // Three ids are selected, but R03 is already in PACKET, so bizdataid holds only R01 and
        // R02.
        assertEquals(new HashSet<>(Arrays.asList(R01, R02)), new HashSet<>((List<?>) reply.get("bizdataid")));
        assertTrue(((String) reply.get("export_url")).contains("tempfile/"));
        // The first multidata_list entry describes the hrcs_group rows that the exported rules
        // refer to, with their own export URL and selected_info.
        Map<?, ?> related = (Map<?, ?>) ((List<?>) reply.get("multidata_list")).get(0);
        assertEquals("hrcs_group", related.get("entity_number"));
        assertEquals("[{\"name\":\"薪酬组\",\"number\":\"G01\",\"id\":1900000000401}]", JSON.toJSONString(related.get("selected_info")));
        String relyBd = JSON.toJSONString(reply.get("relybd_list"));
        // relybd_list names each referenced base entity with its id list. It also lists the config
        // item rows themselves under hrcc_confitem.
        assertTrue(relyBd.contains("\"id_list\":[1900000000301,1900000000302],\"entity_number\":\"bos_org\""), relyBd);
        assertTrue(relyBd.contains("\"id_list\":[1900000000001,1900000000002],\"entity_number\":\"hrcc_confitem\""), relyBd);
        File[] tempAfter = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("hrcc-"));
        assertEquals(tempBefore.length, tempAfter.length);
        // A zip named 0_hrcs_group.zip must not be left in the working directory either.
        assertFalse(new File("0_hrcs_group.zip").exists());
    }

    @Test
    void exportListsIdsOfBaseDataReferredToByEveryExportedEntity() {
        // Registers two entities whose metadata marks references. hrcs_post refers to bos_org and
        // to hrcs_dept, and hrcs_dept in turn refers to bos_org. Both are saved as config items so
        // that they take part in export.
        EntityMetadataCache.register("hrcs_dept", JSON.parseObject("{'id':'LongProp','org':'BasedataProp:bos_org'}",
            new com.alibaba.fastjson.TypeReference<Map<String, String>>() { }));
        EntityMetadataCache.register("hrcs_post", JSON.parseObject("{'id':'LongProp','org':'BasedataProp:bos_org',"
            + "'dept':'BasedataProp:hrcs_dept'}", new com.alibaba.fastjson.TypeReference<Map<String, String>>() { }));
        Example.saveRow("hrcc_confitem", params("id", 1900000000005L, "number", "hrcs_post", "appid", "hrcs"));
        Example.saveRow("hrcc_confitem", params("id", 1900000000006L, "number", "hrcs_dept", "appid", "hrcs"));
        Example.saveRow("hrcs_dept", params("id", 1900000000501L, "org", 1900000000302L));
        Example.saveRow("hrcs_post", params("id", 1900000000601L, "org", 1900000000301L, "dept", 1900000000501L));
        String relyBd = JSON.toJSONString(export("hrcs_post", null, 1900000000601L).get("relybd_list"));
        // Exporting one post must report both orgs: org 301 directly from the post, and org 302
        // only through the referenced dept row.
        assertTrue(relyBd.contains("\"id_list\":[1900000000301,1900000000302],\"entity_number\":\"bos_org\""), relyBd);
    }

    @Test
    void exportRepliesToEmptyAlreadyPackedAndUnknownSelections() {
        // With no selection, the reply is code 1 with 'no data.'. A selection that is already
        // wholly in the packet gives code 0 with an empty export_url and no ids. An entity that is
        // not a config item gives code 1 with a message naming the entity.
        Map<String, Object> none = export("hrcs_rule", PACKET);
        assertEquals(1, none.get("code"));
        assertEquals("no data.", none.get("msg"));
        Map<String, Object> packed = export("hrcs_rule", PACKET, R03);
        assertEquals(0, packed.get("code"));
        assertEquals("", packed.get("export_url"));
        assertTrue(((List<?>) packed.get("bizdataid")).isEmpty());
        Map<String, Object> notItem = export("bos_org", PACKET, 1900000000301L);
        assertEquals(1, notItem.get("code"));
        assertEquals("config item does not exist: bos_org", notItem.get("msg"));
    }

    @Test
    void importPacketRestoresExportedRowsWithoutDoubling() {
        // Exports without a packet so both R01 and R02 go out. The URL of the related group file
        // is kept so it can be imported on its own.
        Map<String, Object> exported = export("hrcs_rule", null, R01, R02);
        String url = (String) exported.get("export_url");
        String groupUrl = (String) ((Map<?, ?>) ((List<?>) exported.get("multidata_list")).get(0)).get("export_url");
        // Overwrites R01 with a different name before the import, so the later checks prove that
        // import replaced the row instead of adding a second one.
        Example.saveRow("hrcs_rule", params("id", R01, "number", "R01", "name", params("zh_CN", "旧")));
        ConfigItemServiceImpl service = new ConfigItemServiceImpl();
        Map<String, Object> reply = service.importPacket(params("import_url", url));
        assertEquals(0, reply.get("code"));
        assertEquals(Arrays.asList(R01, R02), reply.get("bizdataid"));
        // The related group file imports separately and reports its single row id.
        assertEquals(Arrays.asList(1900000000401L), service.importPacket(params("import_url", groupUrl)).get("bizdataid"));
        // Importing the same URL a second time must still leave one R01 row and one attachment for
        // it.
        service.importPacket(params("import_url", url));
        List<DynamicObject> rows = MemoryDatabase.query("hrcs_rule", "id,name,org,group", new QFilter[]{new QFilter("number", "=", "R01")});
        assertEquals(1, rows.size());
        // Name, org and the attachment come back as they were exported.
        assertEquals("规则一", ((Map<?, ?>) rows.get(0).get("name")).get("zh_CN"));
        assertEquals(1900000000301L, rows.get(0).get("org"));
        assertEquals(1, MemoryDatabase.query("bos_attachment", "id", new QFilter[]{new QFilter("interid", "=", R01)}).size());
    }

    @Test
    void importKeepsZipNamedAttachmentAsItIs() throws IOException {
        // Saves an attachment of R02 whose own name ends in .zip. After export and import, the
        // stored URL must still give back the same bytes through the same cache.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        Example.saveRow("bos_attachment", params("id", 1900000000502L, "formid", "hrcs_rule", "interid", R02,
            "name", "forms.zip", "url", cache.saveAsUrl("forms.zip", new ByteArrayInputStream("forms".getBytes()), 60)));
        Map<String, Object> reply = new ConfigItemServiceImpl().importPacket(params("import_url", export("hrcs_rule", null, R02).get("export_url")));
        // Passing the message to assertEquals makes a failure show the service's error text.
        assertEquals(0, reply.get("code"), String.valueOf(reply.get("msg")));
        String url = (String) MemoryDatabase.query("bos_attachment", "url", new QFilter[]{new QFilter("id", "=", 1900000000502L)}).get(0).get("url");
        try (InputStream content = cache.getInputStream(url)) {
            assertEquals("forms", new Scanner(content).nextLine());
        }
    }

    @Test
    void importRepliesToEmptyAndMissingUrls() {
        ConfigItemServiceImpl service = new ConfigItemServiceImpl();
        // An empty import_url is reported as an empty parameter map. An unknown temp URL gives
        // code 1 and repeats the URL in the message.
        assertEquals("paramMap is empty.", service.importPacket(params("import_url", "")).get("msg"));
        Map<String, Object> missing = service.importPacket(params("import_url", "tempfile/none/x.zip"));
        assertEquals(1, missing.get("code"));
        assertEquals("temp file not found: tempfile/none/x.zip", missing.get("msg"));
    }

    @Test
    void parseUrlDataReadsExportedRows() {
        // Parses an exported R01 file back. Each row comes as a list of fieldName and fieldValue
        // pairs, starting with id and then number.
        String url = (String) export("hrcs_rule", null, R01).get("export_url");
        Map<String, Object> reply = new ConfigItemServiceImpl()
            .parseUrlData(params("itemId", RULE_ITEM, "entityNumber", "hrcs_rule", "fileUrl", url));
        assertEquals(Boolean.TRUE, reply.get("success"));
        Map<?, ?> data = (Map<?, ?>) reply.get("data");
        assertEquals("hrcs_rule", data.get("entityNumber"));
        String rows = JSON.toJSONString(data.get("parseDataList"));
        assertTrue(rows.startsWith("[[{\"fieldName\":\"id\",\"fieldValue\":1900000000201},{\"fieldName\":\"number\",\"fieldValue\":\"R01\"}"), rows);
    }

    @Test
    void getTargetEntityDataFindsRowsByKeyFields() {
        // Both rows have number R02 but different orgs. Only the row whose org matches the stored
        // row finds R02, and the other gets an empty list, so every key field must match.
        List<Object> parseDataList = Arrays.asList(
            Arrays.asList(field("number", "R02"), field("org", 1900000000302L)),
            Arrays.asList(field("number", "R02"), field("org", 1900000000301L)));
        Map<String, Object> reply = new ConfigItemServiceImpl().getTargetEntityData(
            params("itemId", RULE_ITEM, "entityNumber", "hrcs_rule", "parseDataList", parseDataList));
        List<?> data = (List<?>) reply.get("data");
        assertTrue(JSON.toJSONString(data.get(0)).startsWith("[{\"fieldName\":\"id\",\"fieldValue\":1900000000202}"));
        assertTrue(((List<?>) data.get(1)).isEmpty());
    }

    @Test
    void getTargetEntityDataTakesCurrentVersionOfHistoryEntity() {
        // A versioned entity: two rows share boid 1 and number H1, and only id 2 is flagged as the
        // current version.
        Map<String, String> metadata = new java.util.LinkedHashMap<>();
        metadata.put("id", "LongProp");
        metadata.put("number", "TextProp");
        metadata.put("boid", "LongProp");
        metadata.put("iscurrentversion", "CheckBoxProp");
        EntityMetadataCache.register("hrcs_his", metadata);
        for (long id = 1; id <= 2; id++) {
            Example.saveRow("hrcs_his", params("id", id, "number", "H1", "boid", 1L, "iscurrentversion", id == 2));
        }
        Map<String, Object> reply = new ConfigItemServiceImpl().getTargetEntityData(params("itemId", RULE_ITEM,
            "entityNumber", "hrcs_his", "parseDataList", Arrays.asList(Arrays.asList(field("number", "H1")))));
        // Lookup by number returns the current version, id 2, not the row saved first.
        assertTrue(JSON.toJSONString(reply.get("data")).startsWith("[[{\"fieldName\":\"id\",\"fieldValue\":2}"));
    }

    @Test
    void compareDataMarksSameChangedAndNewRows() {
        // A multi-language value is given as a list of locale entries in the same field form.
        List<Object> name = Arrays.asList(field("en_US", "Rule one"), field("zh_CN", "规则一"));
        // R01 matches its stored row field for field. R03's name differs from storage. R09 has no
        // stored row at all.
        List<Object> parseDataList = Arrays.asList(
            Arrays.asList(field("id", R01), field("number", "R01"), field("name", name),
                field("org", 1900000000301L), field("group", 1900000000401L)),
            Arrays.asList(field("id", R03), field("number", "R03"), field("name", name), field("org", 1900000000301L)),
            Arrays.asList(field("number", "R09"), field("org", 1900000000301L)));
        Map<String, Object> reply = new ConfigItemServiceImpl().compareData(
            params("itemId", RULE_ITEM, "entityNumber", "hrcs_rule", "parseDataList", parseDataList));
        // A new row carries no changedFields key, while a same row carries an empty list.
        assertEquals("[{\"changedFields\":[],\"status\":\"same\"},{\"changedFields\":[\"name\"],\"status\":\"changed\"},"
            + "{\"status\":\"new\"}]", JSON.toJSONString(reply.get("data")));
    }

    @Test
    void compareFindsRowsByMultiLanguageKeyField() {
        Map<String, String> metadata = new java.util.LinkedHashMap<>();
        metadata.put("id", "LongProp");
        metadata.put("number", "TextProp");
        metadata.put("name", "MuliLangTextProp");
        EntityMetadataCache.register("hrcs_level", metadata);
        // hrcs_level's register key fields are number and name, and name is multi-language. The
        // second row differs only in its en_US name, yet it is reported as new, so every language
        // value of a key field must agree.
        Example.saveRow("hrcc_confitem", params("id", 1900000000003L, "number", "hrcs_level", "keyfields", "number,name"));
        Example.saveRow("hrcs_level", params("id", 1L, "number", "L1", "name", params("zh_CN", "一级", "en_US", "Level one")));
        List<Object> parseDataList = Arrays.asList(
            Arrays.asList(field("id", 1L), field("number", "L1"),
                field("name", Arrays.asList(field("en_US", "Level one"), field("zh_CN", "一级")))),
            Arrays.asList(field("id", 1L), field("number", "L1"),
                field("name", Arrays.asList(field("en_US", "Level 1"), field("zh_CN", "一级")))));
        Map<String, Object> reply = new ConfigItemServiceImpl().compareData(
            params("itemId", 1900000000003L, "entityNumber", "hrcs_level", "parseDataList", parseDataList));
        assertEquals("[{\"changedFields\":[],\"status\":\"same\"},{\"status\":\"new\"}]", JSON.toJSONString(reply.get("data")));
    }

    @Test
    void missingOrUnknownItemsGiveTheirReplies() {
        ConfigItemServiceImpl service = new ConfigItemServiceImpl();
        // Item id 7 is not registered, and all three calls report the same text. With itemId
        // missing, each method answers differently: parseUrlData says 'params is err.',
        // getTargetEntityData returns an empty map, and compareData on an empty map says 'params
        // is empty.'.
        Map<String, Object> unknown = params("itemId", 7L, "entityNumber", "hrcs_rule", "parseDataList", Arrays.asList(),
            "fileUrl", "tempfile/none/x.zip");
        assertEquals("config item does not exist: 7", service.parseUrlData(unknown).get("errMessage"));
        assertEquals("config item does not exist: 7", service.getTargetEntityData(unknown).get("errMessage"));
        assertEquals("config item does not exist: 7", service.compareData(unknown).get("errMessage"));
        assertTrue(((String) service.parseUrlData(params("entityNumber", "hrcs_rule")).get("errMessage")).startsWith("params is err."));
        assertTrue(service.getTargetEntityData(params("entityNumber", "hrcs_rule")).isEmpty());
        assertEquals("params is empty.", service.compareData(new HashMap<>()).get("errMessage"));
    }
}
