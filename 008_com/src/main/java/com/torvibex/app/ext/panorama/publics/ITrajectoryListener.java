package com.torvibex.app.ext.panorama.publics;

import com.torvibex.tool.ui.component.ORangeSlider;

/**
 * A listener of the trajectory control panel, told when its time range slider changes.
 */
public interface ITrajectoryListener {

    /**
     * The time range slider changed.
     * @param slider the slider
     */
    public void changedSlider(ORangeSlider slider);
}
