/*
 * Stand-in for the HR platform's transfer helper.
 */
package kd.hr.hbp.business.init.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;

public class TransferConfigItemHelper {
    /**
     * Maps each related entity to the non-empty values of the fields that fieldRelBaseEntityMap
     * maps to it; fields inside entries are named "entry.field".
     */
    public static Map<String, List<Object>> buildEntityIdValMap(List<RowDataBean> rowDataBeanList,
        Map<String, String> fieldRelBaseEntityMap) {
        Map<String, List<Object>> entityIdValMap = new HashMap<>(16);
        collectIdValues(rowDataBeanList, fieldRelBaseEntityMap, "", entityIdValMap);
        return entityIdValMap;
    }

    private static void collectIdValues(List<RowDataBean> rowDataBeanList, Map<String, String> fieldRelBaseEntityMap,
        String prefix, Map<String, List<Object>> entityIdValMap) {
        for (RowDataBean rowDataBean : rowDataBeanList) {
            for (FieldBean fieldBean : rowDataBean.getFieldBeanList()) {
                Object fieldValue = fieldBean.getFieldValue();
                String fieldName = prefix + fieldBean.getFieldName();
                if ("EntryProp".equals(fieldBean.getFieldType()) || "SubEntryProp".equals(fieldBean.getFieldType())) {
                    List<RowDataBean> entryRows = JSON.parseArray(JSON.toJSONString(fieldValue), RowDataBean.class);
                    if (entryRows != null) {
                        collectIdValues(entryRows, fieldRelBaseEntityMap, fieldName + ".", entityIdValMap);
                    }
                    continue;
                }
                String entityNumber = fieldRelBaseEntityMap.get(fieldName);
                if (entityNumber != null && fieldValue != null && !"".equals(fieldValue)) {
                    entityIdValMap.computeIfAbsent(entityNumber, number -> new ArrayList<>(16)).add(fieldValue);
                }
            }
        }
    }
}
