package com.torvibex.app.ext.panorama.publics;

/**
 * A listener told when the project of a panorama viewer changes (opened, replaced or closed).
 */
public interface IProjectListener {

    /**
     * The project of the viewer changed.
     * @param viewer the panorama viewer
     */
    public void changedProject(IPanoramaViewer viewer);
}
