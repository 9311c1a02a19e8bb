package com.torvibex.orbitx.dem.datatype;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.AbstractDataType;
import com.torvibex.tool.message.Message;

import java.util.Properties;

/*****************************************************************************************************************/
/*                                 DEMDataType                                                                   */
/*****************************************************************************************************************/

/**
 * The data type of a DEM: the DEM properties file at the location, read into memory when the data
 * type is created.
 */
public final class DEMDataType extends AbstractDataType {
    private DEM dem;

    /**
     * Reads the DEM of a location.
     *
     * @param location The location, whose path is the DEM properties file.
     * @param properties The application properties (the DEM needs none of them).
     * @throws Exception If the DEM cannot be read.
     */
    public DEMDataType(DataSetLocation location, Properties properties) throws Exception {
        super(location);
        Message.print("DEMDataType", "Reading DEM '" + location.getLocation() + "'");
        this.dem = DEMUtil.readFile(location.getLocation(), null, false);
        if (this.dem == null) {
            throw new RuntimeException("DEMDataType : Unable to read DEM '" + location.getLocation() + "'");
        }
    }

    /**
     * @return The DEM, or null once the data type is closed.
     */
    public final DEM getDEM() {
        return dem;
    }

    /**
     * Closes the DEM.
     */
    @Override
    public void closeGroup() throws Exception {
        if (dem != null) {
            dem.close();
            dem = null;
        }
        super.closeGroup();
    }
}
