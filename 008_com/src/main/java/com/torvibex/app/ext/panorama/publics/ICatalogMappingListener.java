package com.torvibex.app.ext.panorama.publics;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;

/**
 * A Listener used to manage changes in  the catalog
 */
public interface ICatalogMappingListener {

    /**
     * a run was modified in the catalog
     * @param currentViewer
     * @param runs
     */
    public void changeRuns(IPanoramaViewer currentViewer, ProjectDeclaration[] runs);


    /**
     * a run was removed in the catalog
     * @param currentViewer
     * @param runs
     */
    public void removeRuns(IPanoramaViewer currentViewer, ProjectDeclaration[] runs);

    /**
     * a run was archived
     * @param currentViewer
     * @param run
     */
    public void archive(IPanoramaViewer currentViewer, ProjectDeclaration run, boolean forceDeletion);

}
