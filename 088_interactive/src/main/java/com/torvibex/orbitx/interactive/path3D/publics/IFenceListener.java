package com.torvibex.orbitx.interactive.path3D.publics;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.FenceComponent;

/**
 * Told when the fence dataset of a {@link FenceComponent} has changed.
 */
public interface IFenceListener {

    /**
     * The fence dataset has changed.
     * @param component the fence component
     * @param dataSet the fence dataset (null when there is no fence)
     * @param changed true when a new fence was set, false when only the state changed
     */
    void changedDataSet(FenceComponent component, I_DataSet dataSet, boolean changed);
}
