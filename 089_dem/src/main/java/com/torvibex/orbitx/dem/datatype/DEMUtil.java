/*
 * Names the keys read from a DEM properties file and picks the reader for that file: the streaming
 * DEMReader when streamableDEM is true, otherwise the in-memory DEMBuffered. Both readers receive
 * the same path and the same optional view bounds.
 */
package com.torvibex.orbitx.dem.datatype;

import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbitx.dem.stream.DEMReader;

/*****************************************************************************************************************/
/*                                 DEMUtil                                                                       */
/*****************************************************************************************************************/

public class DEMUtil
{
    public static final String HEIGHT_RASTER_FILE = "height.raster.file";
    public static final String CRS = "crs";
    public static final String Z_SCALE = "z.scale";

    public static final String HEIGHT_VALUE_MIN = "height.value.min";
    public static final String HEIGHT_VALUE_MAX = "height.value.max";
    public static final String HEIGHT_GROUND = "height.ground";
    public static final String MISSING_SAMPLEVALUE = "missing.samplevalue";
    public static final String LOCAL_HEIGHT_OFFSET = "local.height.offset";

    /**
     * Either branch may return null, as DEMBuffered does for a missing properties file or a view
     * that misses the raster.
     */
    public static DEM readFile(String filePath, CRSSpatialBounds viewBounds, boolean streamableDEM) throws Exception {
        if(streamableDEM) {
            final DEM dem = DEMReader.readFile(filePath, viewBounds);
            return dem;
        } else {
            final DEMBuffered dem = DEMBuffered.readBufferedFile(filePath, viewBounds);
            return dem;
        }
    }
}
