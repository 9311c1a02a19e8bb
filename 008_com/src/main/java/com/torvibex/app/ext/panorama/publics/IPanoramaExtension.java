package com.torvibex.app.ext.panorama.publics;

/**
 * Public interface of a mapping extension: an extension that shows panoramas and planar photos
 * in a panorama viewer.
 */
public interface IPanoramaExtension {

    /**
     * Return the name of the extension
     * @return the extension name
     */
    public String getExtensionName();

    /**
     * Return the panorama viewer of the extension
     * @return the viewer, or null if it could not be created
     */
    public IPanoramaViewer getPanoramaViewer();
}
