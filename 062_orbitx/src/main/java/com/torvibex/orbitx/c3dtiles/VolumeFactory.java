package com.torvibex.orbitx.c3dtiles;

import com.torvibex.tool.datakey.DataKey;

/**
 * Creates the bounding volumes of tiles.
 */
public final class VolumeFactory {

    private VolumeFactory() {
    }

    /**
     * Create the volume of a "boundingVolume" document: a box, a region or a sphere.
     * @param boundingVolume the document
     * @return the volume, or null when it has none of these
     */
    public static Volume create(DataKey boundingVolume) {
        if (boundingVolume == null) {
            return null;
        }
        Volume volume = VolumeBox.checkVolume(boundingVolume);
        if (volume == null) {
            volume = VolumeRegion.checkVolume(boundingVolume);
        }
        if (volume == null) {
            volume = VolumeSphere.checkVolume(boundingVolume);
        }
        return volume;
    }
}
