package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.datakey.DataKey;

/**
 * Makes the tile format of a service whose format class is loaded by name.
 */
public interface TileFormatFactory {

    /**
     * @param sourceID the source: the OTM file name.
     * @param sourceTitle the format name.
     * @param dataKey the configuration.
     * @param definitions the server URLs.
     * @return the tile format, or null when it cannot be made.
     * @throws Exception on error.
     */
    TileFormat createTileFormat(String sourceID, String sourceTitle, DataKey dataKey, String[] definitions)
            throws Exception;
}
