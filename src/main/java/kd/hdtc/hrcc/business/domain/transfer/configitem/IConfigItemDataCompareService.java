/*
 * Declares the packet comparison steps: parse a packet's rows, find matching stored rows, and mark
 * each parsed row new, changed or same.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.List;
import java.util.Map;

public interface IConfigItemDataCompareService {
    List<List<Map<String, Object>>> getTargetEntityData(Long itemId, String entityNumber,
        List<List<Map<String, Object>>> parseDataList);

    Map<String, Object> parseDataPacket(Long itemId, String entityNumber, String fileUrl);

    Map<String, Object> dataCompare(Map<String, Object> params);
}
