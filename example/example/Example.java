/*
 * Does the host platform's part: registers the input's metadata, saves its rows and attachments,
 * then calls the services and prints each reply as one JSON line.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Input is read and every row and attachment saved before the first call, since the services query
 * what load stores.
 */
public class Example {
    public static void main(String[] args) throws IOException {
        JSONObject input = load(args[0]);
        // Calls run in file order, and each reply is printed as one line in that same order.
        for (Object call : input.getJSONArray("calls")) {
            System.out.println(invoke((JSONObject) call));
        }
    }

    /**
     * Registers the metadata and saves the rows and attachments of the input file.
     */
    public static JSONObject load(String path) throws IOException {
        // Feature.OrderedField keeps each JSON object's key order. Metadata properties are
        // registered, and entities' rows saved, in the order the file lists them.
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8),
            Feature.OrderedField);
        // Metadata is registered before any row is saved, because saveRow looks each entity's type
        // up by number. Each entity's properties become a name-to-string map in file order.
        input.getJSONObject("metadata").forEach((number, properties) -> EntityMetadataCache.register(number,
            ((JSONObject) properties).toJavaObject(new TypeReference<LinkedHashMap<String, String>>() { })));
        input.getJSONObject("data").forEach((number, rows) -> {
            for (Object row : (JSONArray) rows) {
                saveRow(number, (JSONObject) row);
            }
        });
        // The attachments key is optional. A missing key gives null, and the loop condition then
        // runs no iteration.
        JSONArray attachments = input.getJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.size(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            // The content's UTF-8 bytes go into the temp-file cache under the attachment's name,
            // with the same 7200 (2*60*60) the import passes. The returned url is what the
            // attachment row keeps.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(attachment.getString("name"),
                new ByteArrayInputStream(attachment.getString("content").getBytes(StandardCharsets.UTF_8)), 7200);
            JSONObject row = new JSONObject();
            // A random non-negative id: the UUID's high 64 bits with the sign bit masked off. For
            // example, a high word of 0x8000000000000001 becomes 1.
            row.put("id", UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            // formid, interid, name and url are the fields the attachment packing queries. formid
            // and interid tie the file to an entity and one of its rows.
            row.put("formid", attachment.getString("entity"));
            row.put("interid", attachment.get("pkId"));
            row.put("name", attachment.getString("name"));
            row.put("url", url);
            saveRow("bos_attachment", row);
        }
        return input;
    }

    /**
     * Saves one row of the entity from its field values.
     */
    public static void saveRow(String number, Map<String, Object> values) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        DynamicObject row = new DynamicObject(type);
        // Each key of values is set as the field of the same name, in the map's iteration order.
        values.forEach(row::set);
        MemoryDatabase.save(row);
    }

    /**
     * Calls the method on a new instance of the service, each argument turned into the
     * parameter's type; the reply as JSON, or the message of what the call threw.
     */
    public static String invoke(JSONObject call) {
        try {
            // A missing class or missing no-arg constructor ends in the
            // ReflectiveOperationException branch and is returned as text.
            Object service = Class.forName(call.getString("service")).getDeclaredConstructor().newInstance();
            JSONArray args = call.getJSONArray("args");
            Method method = null;
            // getMethods includes inherited public methods. A match is by name and argument count
            // only, and when several match, the last one the loop sees is kept.
            for (Method candidate : service.getClass().getMethods()) {
                if (candidate.getName().equals(call.getString("method")) && candidate.getParameterCount() == args.size()) {
                    method = candidate;
                }
            }
            if (method == null) {
                return "no method " + call.getString("method");
            }
            // Generic parameter types let TypeUtils.cast convert nested JSON. For example, an
            // array of arrays of objects becomes List<List<Map<String, Object>>>.
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = TypeUtils.cast(args.get(i), types[i], ParserConfig.getGlobalInstance());
                // The host's list hands its selection in as ListSelectedRow objects.
                if (values[i] instanceof Map && ((Map<?, ?>) values[i]).get("listSelectedRowList") != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> paras = (Map<String, Object>) values[i];
                    // The selection is written to JSON text and parsed back as ListSelectedRow
                    // objects. The result replaces the value in the same map that is passed to the
                    // method.
                    paras.put("listSelectedRowList",
                        JSON.parseArray(JSON.toJSONString(paras.get("listSelectedRowList")), ListSelectedRow.class));
                }
            }
            // WriteNonStringKeyAsString writes non-string map keys quoted, e.g. a key 1 becomes
            // "1", so every reply line is a JSON object with string keys.
            return JSON.toJSONString(method.invoke(service, values), SerializerFeature.WriteNonStringKeyAsString);
        } catch (InvocationTargetException e) {
            // The method's own exception arrives wrapped; the message of its cause, such as a
            // KDBizException text, is returned.
            return e.getCause().getMessage();
        } catch (ReflectiveOperationException e) {
            // Other reflective failures return the exception's class name and message.
            return e.toString();
        }
    }
}
