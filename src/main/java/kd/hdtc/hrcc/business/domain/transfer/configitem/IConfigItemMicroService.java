package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.Map;
import java.util.Set;

public interface IConfigItemMicroService {
    /**
     * Each entity number to its key fields, as ",a,b,".
     */
    Map<String, String> getEntityKeyFields(Set<String> entityNumberSet);
}
