/*
 * Stand-in for the HR data-base library's entity service factory, over the host's database
 * stand-in.
 */
package kd.hdtc.hrdbs.business.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryDatabase;
import kd.bos.orm.query.QFilter;

public class CommonEntityServiceFactory {
    public static IBaseEntityService getEntityService(String entityNumber) {
        return new IBaseEntityService() {
            @Override
            public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
                return MemoryDatabase.query(entityNumber, selectFields, filters);
            }

            @Override
            public void save(List<DynamicObject> rows) {
                rows.forEach(MemoryDatabase::save);
            }
        };
    }
}
