/*
 * Stand-in for the host platform's metadata cache: an entity's metadata is registered, or read
 * from metadata/<number>.json on the classpath.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>(16);

    public static void register(String number, Map<String, String> propertyTypes) {
        TYPES.put(number, new MainEntityType(number, propertyTypes));
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type != null) {
            return type;
        }
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new KDBizException("entity metadata not found: " + number);
            }
            register(number, JSON.parseObject(in, new TypeReference<LinkedHashMap<String, String>>() { }.getType()));
        } catch (IOException e) {
            throw new KDBizException("entity metadata not read: " + number);
        }
        return TYPES.get(number);
    }
}
