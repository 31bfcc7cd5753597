/*
 * Stand-in for the HR data-base library's entity service.
 */
package kd.hdtc.hrdbs.business.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseEntityService {
    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters);

    void save(List<DynamicObject> rows);
}
