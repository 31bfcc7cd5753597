/*
 * Bundles, for the entity numbered entityNumber, the inputs that reference-field checks read. The
 * first four values are fixed at construction and held as given, not copied, so later changes to
 * those maps by the caller show through the getters. The key-field map is the only value set
 * afterwards. It stays null until setEntityKeyFieldsMap is called, so any reader of it must run
 * after that call.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;

/**
 * What validation and conversion of reference fields read: the stored records and imported rows
 * of each related entity, the field-to-entity map and the key fields of each entity.
 */
public class CommonMircoValidParam {
    private final String entityNumber;
    private final Map<String, List<DynamicObject>> relEntityDbF7DataMap;
    private final Map<String, List<RowDataBean>> relEntityRowDataListMap;
    private final Map<String, String> fieldRelBaseEntityMap;
    /**
     * Non-final, unlike the other fields: filled by the setter after construction.
     */
    private Map<String, String> entityKeyFieldsMap;

    public CommonMircoValidParam(String entityNumber, Map<String, List<DynamicObject>> relEntityDbF7DataMap,
        Map<String, List<RowDataBean>> relEntityRowDataListMap, Map<String, String> fieldRelBaseEntityMap) {
        this.entityNumber = entityNumber;
        this.relEntityDbF7DataMap = relEntityDbF7DataMap;
        this.relEntityRowDataListMap = relEntityRowDataListMap;
        this.fieldRelBaseEntityMap = fieldRelBaseEntityMap;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, List<DynamicObject>> getRelEntityDbF7DataMap() {
        return relEntityDbF7DataMap;
    }

    public Map<String, List<RowDataBean>> getRelEntityRowDataListMap() {
        return relEntityRowDataListMap;
    }

    public Map<String, String> getFieldRelBaseEntityMap() {
        return fieldRelBaseEntityMap;
    }

    public Map<String, String> getEntityKeyFieldsMap() {
        return entityKeyFieldsMap;
    }

    public void setEntityKeyFieldsMap(Map<String, String> entityKeyFieldsMap) {
        this.entityKeyFieldsMap = entityKeyFieldsMap;
    }
}
