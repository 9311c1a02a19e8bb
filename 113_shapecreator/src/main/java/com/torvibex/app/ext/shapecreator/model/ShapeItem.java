package com.torvibex.app.ext.shapecreator.model;

import com.torvibex.app.ext.shapecreator.manager.ShapeManager;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.message.Message;

import java.io.File;

/**
 * A shape of a location: its file, and the area it holds (the object of its model 1), read when
 * first asked.
 */
public final class ShapeItem {

    private final File shapeFile;
    private boolean read;
    private ModelDefinition modelDef;
    private SpatialInformationObject sio;
    private String crs;

    /**
     * @param shapeFile the shape file (".ovf")
     */
    public ShapeItem(File shapeFile) {
        this.shapeFile = shapeFile;
    }

    /** @return the shape file */
    public File getShapeFile() {
        return shapeFile;
    }

    /** @return the name of the shape (its file name without ".ovf") */
    public String getShortName() {
        return ShapeParameters.getShortName(shapeFile);
    }

    /** @return the name shown in the list: the name, marked when the file holds no shape */
    public String getLabel() {
        return getSIO() == null ? getShortName() + " (!)" : getShortName();
    }

    /** @return the model definition of the shape, or null when the file holds none */
    public ModelDefinition getModelDef() {
        read();
        return modelDef;
    }

    /** @return the object of the shape, or null when the file holds none */
    public SpatialInformationObject getSIO() {
        read();
        return sio;
    }

    /** @return the CRS of the shape file, or null */
    public String getCRS() {
        read();
        return crs;
    }

    /** @return the legend file of the shape, or null */
    public File getOlgFile() {
        return ShapeManager.getOlgFile(shapeFile);
    }

    /* Reads the shape from its file, once. */
    private void read() {
        if (read) {
            return;
        }
        read = true;
        try {
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            try {
                I_DataSet dataSet = client.openDataSet(shapeFile.getPath());
                if (dataSet != null) {
                    crs = dataSet.getDataSetDescription().getCRS();
                    Model model = dataSet.getModel(1L);
                    if (model != null && model.getObjectCount() > 0) {
                        modelDef = model.getDefinition();
                        sio = model.getObject(0).copy(true);
                    }
                    client.closeDataSet(shapeFile.getPath());
                }
            } finally {
                client.close();
            }
        } catch (Exception e) {
            Message.printError("ShapeItem", e, "Error while read shape '" + shapeFile + "'");
        }
    }
}
