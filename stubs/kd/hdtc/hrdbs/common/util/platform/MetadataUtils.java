/*
 * Stand-in for the HR data-base library's metadata utilities, over the host's metadata cache.
 */
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataUtils {
    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * An entity with history versions has the properties boid and iscurrentversion.
     */
    public static boolean hisEntity(String entityNumber) {
        MainEntityType type = getMainEntityType(entityNumber);
        return type.findProperty("boid") != null && type.findProperty("iscurrentversion") != null;
    }
}
