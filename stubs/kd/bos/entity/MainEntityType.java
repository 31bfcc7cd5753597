/*
 * Stand-in for the host platform's entity metadata: property name to type, where the type is
 * "LongProp", "BigIntProp", "BasedataProp:<entity number>" or, for any other text, a plain field.
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;

public class MainEntityType {
    private static final String BASEDATA_PREFIX = "BasedataProp:";
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>(16);

    public MainEntityType(String name, Map<String, String> propertyTypes) {
        this.name = name;
        propertyTypes.forEach((propName, type) -> properties.put(propName, createProperty(propName, type)));
    }

    private static IDataEntityProperty createProperty(String propName, String type) {
        if ("LongProp".equals(type)) {
            return new LongProp(propName);
        }
        if ("BigIntProp".equals(type)) {
            return new BigIntProp(propName);
        }
        if (type.startsWith(BASEDATA_PREFIX)) {
            return new BasedataProp(propName, type.substring(BASEDATA_PREFIX.length()));
        }
        return new FieldProp(propName);
    }

    public String getName() {
        return name;
    }

    public IDataEntityProperty findProperty(String propName) {
        return properties.get(propName);
    }

    public Collection<IDataEntityProperty> getProperties() {
        return properties.values();
    }
}
