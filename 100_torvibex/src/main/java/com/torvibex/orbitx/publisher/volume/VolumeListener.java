/*
 * Declares a one-method callback through which a volume manager reports changed state.
 */
package com.torvibex.orbitx.publisher.volume;

public interface VolumeListener
{
    void changedVolume();
}
