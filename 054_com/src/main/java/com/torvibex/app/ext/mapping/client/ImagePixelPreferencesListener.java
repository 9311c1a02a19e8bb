package com.torvibex.app.ext.mapping.client;

/**
 * Listener told when a preference of the image pixels (annotations and segmentations) changed.
 */
public interface ImagePixelPreferencesListener {

    /**
     * An image pixel preference changed.
     * @param property the preference name, e.g. "ShowImagePixels", "ImagePixelColor",
     *        "ShowSegmentations", "SegmentationColor" or "SegmentationTransparency"
     */
    void imagePixelPreferenceChanged(String property);
}
