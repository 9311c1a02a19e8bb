/*
 * Connects vector resources to the GL driver registry. register adds this driver to
 * DriverFactoryGL, and acceptsFile passes the file name to VectorDataSet.isVectorResource.
 * createView opens the file as a VectorDataSet and builds a view holding one VectorLayer per
 * model.
 */
package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.dataset.factory.ADataSetFactory;
import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.core.rendergl.layer.DataSetViewGL;
import com.torvibex.orbit.core.rendergl.layer.DriverFactoryGL;
import com.torvibex.orbit.core.rendergl.layer.DriverGL;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.tool.extension.Extension;

import java.util.TreeMap;

public final class VectorDriver implements DriverGL, Extension {

    public final String getDescription() {
        return "Vector driver for opening resources";
    }

    public final void register() throws Exception {
        DriverFactoryGL.addDriver(this);
    }

    public final void unregister() throws Exception {
    }

    @Override
    public final boolean acceptsFile(String resourceFile) {

        if (VectorDataSet.isVectorResource(resourceFile)) {
            return true;
        }

        return false;
    }

    @Override
    public final DataSetViewGL createView(DataSetGL dataSetGL, IMapViewer mapViewer) throws Exception {

        if (VectorDataSet.isVectorResource(dataSetGL.getFileName())) {

            // The dataset factory is loaded by class name through reflection, so a class that is
            // not on the classpath fails here with ClassNotFoundException.
            ADataSetFactory dataSetFactory = (ADataSetFactory) Class.forName("com.torvibex.orbitx.publisher.dataset.DataSetFactory").newInstance();
            // The same map instance is handed to openResource and to every layer created below.
            TreeMap<String, Object> config = new TreeMap<String, Object>();

            // The resource is opened read-only, with a null user and a null password.
            VectorDataSet vectorDataSet = VectorDataSet.openResource(dataSetGL.getFileName(), null, null, true, dataSetFactory, config);

            DataSetViewGL dataSetViewGL = new DataSetViewGL(dataSetGL, mapViewer);

            for (VectorDataModel model : vectorDataSet.getModels()) {
                dataSetViewGL.addLayer(new VectorLayer(model, null, config));
            }

            return dataSetViewGL;
        }

        // A file name that is not a vector resource gets null.
        return null;
    }
}
