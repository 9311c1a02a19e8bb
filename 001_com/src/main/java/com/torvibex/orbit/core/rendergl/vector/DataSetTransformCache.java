/*
 * Caches spatial objects converted into one target CRS, keyed by object id, with entries that
 * expire after the given number of seconds. Changing the target CRS empties the cache, because
 * every stored object was converted for the previous target.
 */
package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cache.ExpireCache;

public class DataSetTransformCache {
    private ExpireCache<String, SpatialObject> cache;
    private String targetCRS = null;

    public DataSetTransformCache(String crs, double seconds) throws Exception {
        cache = new ExpireCache<>(seconds, false);
        setTargetCRS(crs);
    }

    public void setTargetCRS(String crs) {
        if (targetCRS == null || !Strings.equals(targetCRS, crs)) {
            targetCRS = crs;
            cache.clear();
        }
    }

    public SpatialObject get(SpatialInformationObject sio, String currentCRS) {
        // Check cache
        SpatialObject retVal;
        // The key holds only the object id and not currentCRS, so a cache hit returns the object
        // as it was converted from whichever source CRS was passed on the first lookup.
        String key = Numbers.longToUniqueString(sio.getObjectId());

        retVal = cache.get(key);

        if (retVal != null)
            return retVal;

        retVal = sio.getSpatialObject();
        if (retVal != null) {
            retVal = retVal.transformCRS(currentCRS, targetCRS);
            cache.set(key, retVal);
        }

        return retVal;
    }
}
