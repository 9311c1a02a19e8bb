package com.torvibex.orbitx.publisher.generic;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.core.rendergl.layer.DataSetViewGL;
import com.torvibex.orbit.core.rendergl.layer.DriverFactoryGL;
import com.torvibex.orbit.core.rendergl.layer.DriverGL;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.resource.CRSResources;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.message.Message;

import java.util.Properties;

/**
 * Driver opening generic resources as dataset views.
 */
public final class GenericProjectDriver implements DriverGL, Extension {

    /**
     * Obtain information about the class.
     *
     * @return The driver description.
     */
    @Override
    public final String getDescription() {
        return "Generic driver for opening resources";
    }

    /**
     * Adding this driver to DriverFactoryGL is what makes acceptsFile and createView reachable for
     * datasets.
     */
    @Override
    public final void register() throws Exception {
        CRSResources.addEmbeddedResources();
        DriverFactoryGL.addDriver(this);
    }

    @Override
    public final void unregister() throws Exception {
        DriverFactoryGL.removeDriver(this);
    }

    /**
     * Accepts the dataset or not.
     *
     * @param dataSetName String name of the dadtaset file.
     * @return True or false if the dataset is accepted.
     */
    @Override
    public final boolean acceptsFile(String dataSetName) {
        // This is the same test createView makes, so any name accepted here also passes the check
        // there.
        return GenericProjectFactory.isGenericResource(dataSetName);
    }

    /**
     * Create the view of the resource.
     *
     * @param dataSetGL Synchronized dataset.
     * @param viewer    Viewer reference.
     * @return The view environment.
     * @throws Exception An exception if needed.
     */
    @Override
    public final DataSetViewGL createView(DataSetGL dataSetGL, IMapViewer viewer)
            throws Exception {
        String fileName = dataSetGL.getFileName();
        if (GenericProjectFactory.isGenericResource(fileName)) {
            // The data model is cached on the dataset: the first view opens the project and stores
            // it, and later views reuse it without reopening.
            GenericResource genericResource = (GenericResource) dataSetGL.getDataModel();
            if (genericResource == null) {
                Message.print("GenericProjectDriver",
                        "Opening generic project '" + fileName + "'");
                Resource resource = new Resource();
                // Built without a server session, with id 0 and the file name as both name and
                // file. With a null session, a .ogp group loads no child projects.
                resource.id = 0L;
                resource.name = fileName;
                resource.file = fileName;
                GenericProject project = GenericProjectFactory
                        .openResource(resource, fileName, new Properties(), null, null);
                // Opened with empty options and no link filter.
                genericResource = GenericResource.createFromProject(null, project, false, false);
                genericResource.open();
                dataSetGL.setDataModel(genericResource);
            }
            DataSetViewGL view = new DataSetViewGL(dataSetGL, viewer);
            GenericResourceView obliqueView = new GenericResourceView(genericResource,
                    M3DView.createPlain((MapViewer) viewer), null, false);
            // Blocks until the view is ready so getViewLayers returns its full set of layers.
            obliqueView.isReady().waitFor();
            view.addLayers(obliqueView.getViewLayers());
            Message.print("GenericProjectDriver",
                    "Created view of generic project '" + fileName + "'");
            return view;
        }
        // Null means the file name is not one this driver handles.
        return null;
    }

}
