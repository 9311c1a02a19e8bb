/*
 * Plugs mobile project files into the GL driver registry. register adds embedded CRS resources and
 * then this driver to DriverFactoryGL, and acceptsFile defers to the factory's extension check.
 * createView opens the project once per dataset, caches it as the dataset's data model, and
 * collects the layers of a view built for the viewer.
 */
package com.torvibex.orbitx.publisher.mobile;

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

public final class MobileProjectDriver implements DriverGL, Extension {

    @Override
    public final String getDescription() {
        return "Mobile mapping driver for opening resources";
    }

    @Override
    public final void register() throws Exception {
        // CRS resources are added before the driver joins the factory, so they exist by the time
        // files can reach it.
        CRSResources.addEmbeddedResources();
        DriverFactoryGL.addDriver(this);
    }

    @Override
    public final void unregister() throws Exception {
        DriverFactoryGL.removeDriver(this);
    }

    @Override
    public final boolean acceptsFile(String fileName) {
        return MobileProjectFactory.isMobileProjectResource(fileName);
    }

    @Override
    public final DataSetViewGL createView(DataSetGL ds, IMapViewer viewer) throws Exception {
        String fileName = ds.getFileName();
        if(MobileProjectFactory.isMobileProjectResource(fileName)) {
            // The dataset's data model holds the opened project, so only the first view of a
            // dataset opens the file and later views reuse it.
            MobileResource resourceProject = (MobileResource) ds.getDataModel();
            if(resourceProject==null) {
                Message.print("MobileProjectDriver", "Opening mobile project '"+fileName+"'");
                // The resource is built locally with id 0 and the file name as both name and file;
                // the project opens with empty configuration, no session and no mapping group id.
                Resource resource = new Resource();
                resource.id = 0L;
                resource.name = fileName;
                resource.file = fileName;
                MobileProject project = MobileProjectFactory.openResource(resource, fileName, new Properties(), null, null);
                resourceProject = MobileResource.createFromProject(null, project);
                resourceProject.open();
                ds.setDataModel(resourceProject);
            }
            DataSetViewGL dataSetViewGL = new DataSetViewGL(ds, viewer);
            MobileResourceView resourceLayer = new MobileResourceView(resourceProject, M3DView.createPlain((MapViewer) viewer), null, null, true, null, true);
            // Blocks until the view reports ready so its layer list is complete before being added
            // to the dataset view.
            resourceLayer.isReady().waitFor();
            dataSetViewGL.addLayers(resourceLayer.getViewLayers());
            Message.print("MobileProjectDriver", "Created view of mobile project '"+fileName+"'");
            return dataSetViewGL;
        }
        // Names without a mobile project extension get no view.
        return null;
    }
    
}
