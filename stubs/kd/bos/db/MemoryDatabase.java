/*
 * Stand-in for the host platform's database: in memory, one table per entity number. Saving
 * types each value by its property and replaces a stored row with the same id.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;

public class MemoryDatabase {
    /**
     * Saved rows live only in this static map, so they last only while the JVM runs, unlike the
     * platform's database, which keeps them after the process ends.
     */
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>(16);

    public static synchronized void save(DynamicObject row) {
        MainEntityType type = row.getDataEntityType();
        DynamicObject stored = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = row.get(property.getName());
            if (value != null && (property instanceof LongProp || property instanceof BigIntProp
                || property instanceof BasedataProp)) {
                value = Long.valueOf(value.toString());
            }
            stored.set(property.getName(), value);
        }
        TABLES.computeIfAbsent(type.getName(), number -> new LinkedHashMap<>(16)).put(stored.get("id"), stored);
    }

    /**
     * Copies of the rows that pass every filter, holding the selected fields.
     */
    public static synchronized List<DynamicObject> query(String entityNumber, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<DynamicObject> result = new ArrayList<>(16);
        for (DynamicObject row : TABLES.getOrDefault(entityNumber, Collections.emptyMap()).values()) {
            if (!Arrays.stream(filters).allMatch(filter -> filter == null || filter.matches(row))) {
                continue;
            }
            DynamicObject copy = new DynamicObject(type);
            for (String field : selectFields.split(",")) {
                copy.set(field.trim(), row.get(field.trim()));
            }
            result.add(copy);
        }
        return result;
    }
}
