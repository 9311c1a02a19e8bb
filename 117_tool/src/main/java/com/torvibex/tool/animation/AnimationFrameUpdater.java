package com.torvibex.tool.animation;

/**
 * Is updated on every frame of the {@link AnimationFrame} loop.
 */
public interface AnimationFrameUpdater {

    /**
     * Updates for a new frame.
     * @param elapsed the seconds since the previous frame.
     * @throws Exception if the update fails; the loop logs it and goes on.
     */
    void update(double elapsed) throws Exception;
}
