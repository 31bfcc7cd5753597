package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.Set;

public interface ISysConfItemDomainService {
    /**
     * The ids of the entity's rows already chosen in the packet.
     */
    Set<Object> getConfigItemSelectedIds(Object packetId, String entityNumber);
}
