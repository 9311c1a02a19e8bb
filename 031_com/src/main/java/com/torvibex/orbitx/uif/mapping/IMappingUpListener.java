package com.torvibex.orbitx.uif.mapping;

/**
 * Listener for the events that the {@link MappingManager} sends up to the user interface.
 */
public interface IMappingUpListener {

    /**
     * Called after a mapping project was closed.
     * @param projectName - the name of the project
     */
    void projectClosed(String projectName);

    /**
     * Called after the primary mapping extension changed.
     * @param newExtension - the name of the new primary extension
     */
    void primaryMappingExtensionChanged(String newExtension);
}
