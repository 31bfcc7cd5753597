/*
 * Maps each requested entity number to a comma-wrapped list of the fields that identify its rows.
 * First, one query reads the registered config items. Then each entity still unmapped falls back
 * on its own metadata. Because of this order, register key fields always take precedence over the
 * number or id default.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemMicroService;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class ConfigItemMicroServiceImpl implements IConfigItemMicroService {
    /**
     * The register's key fields of a config item; else number where the entity has a number
     * property; else id.
     */
    @Override
    public Map<String, String> getEntityKeyFields(Set<String> entityNumberSet) {
        Map<String, String> entityKeyFieldsMap = new HashMap<>(16);
        for (DynamicObject confItem : ConfItemUtils.queryConfItems(new QFilter("number", "in", entityNumberSet))) {
            // Stripping the outer commas and then wrapping again gives one form. For example,
            // 'number,org,' becomes ',number,org,', so callers can search for ',field,' without
            // hitting part of a longer field name.
            String keyFields = StringUtils.strip((String) confItem.get("keyfields"), ",");
            // A blank keyfields value puts nothing in the map here, so that entity is handled by
            // the fallback loop below.
            if (StringUtils.isNotEmpty(keyFields)) {
                entityKeyFieldsMap.put((String) confItem.get("number"), "," + keyFields + ",");
            }
        }
        for (String entityNumber : entityNumberSet) {
            // computeIfAbsent leaves register results untouched. An entity with no number
            // property, such as hrcs_plain in the tests, gets ',id,'.
            entityKeyFieldsMap.computeIfAbsent(entityNumber, number ->
                MetadataUtils.getMainEntityType(number).findProperty("number") != null ? ",number," : ",id,");
        }
        return entityKeyFieldsMap;
    }
}
