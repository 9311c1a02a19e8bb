package com.torvibex.detection.util.mask;

/**
 * Listener of changes of the image masks of an extension (see
 * {@link MaskParameters#fireMaskListeners(String)}).
 */
public interface IMaskParametersListener {

    /**
     * The image masks of an extension have been changed.
     *
     * @param extensionName extension name
     */
    void changeMask(String extensionName);
}
