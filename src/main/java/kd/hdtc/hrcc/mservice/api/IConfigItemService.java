package kd.hdtc.hrcc.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * Config item micro service: key fields of entities, and parsing and comparing of packets.
 */
public interface IConfigItemService {
    Map<String, String> getEntityKeyFields(Set<String> entityNumberSet);

    Map<String, Object> getTargetEntityData(Map<String, Object> paramMap);

    Map<String, Object> parseUrlData(Map<String, Object> params);

    Map<String, Object> compareData(Map<String, Object> params);
}
