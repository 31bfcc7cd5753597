/*
 * Returns the data ids already recorded in hrcc_packetdata for one packet and one entity, so a
 * caller can tell which rows that packet already holds.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.configitem.ISysConfItemDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;

public class SysConfItemDomainServiceImpl implements ISysConfItemDomainService {
    @Override
    public Set<Object> getConfigItemSelectedIds(Object packetId, String entityNumber) {
        QFilter filter = new QFilter("packetid", "=", packetId);
        filter.and(new QFilter("entitynumber", "=", entityNumber));
        // Collecting into a set drops repeated dataid values. If no row matches, the result is an
        // empty set.
        return CommonEntityServiceFactory.getEntityService("hrcc_packetdata")
            .queryOriginalList("dataid", new QFilter[]{filter}).stream()
            .map(packetData -> packetData.get("dataid")).collect(Collectors.toSet());
    }
}
