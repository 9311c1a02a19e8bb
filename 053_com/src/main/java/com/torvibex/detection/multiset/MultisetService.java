package com.torvibex.detection.multiset;

import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.tool.csv.CSVExport;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * Base services of the multiset detection projects: the names of the project files, the models
 * of the spatial attributes and the writing of a vector dataset.
 */
public final class MultisetService {

    private MultisetService() {
    }

    /**
     * Get the name of the project dataset file of a detection.
     *
     * @param detectionName detection name (data type)
     * @return file name, for example "Points.ovf"
     */
    public static String getProjectFileName(String detectionName) {
        return detectionName + ".ovf";
    }

    /**
     * Get the attribute set of the spatial attributes dataset: the feature index, the type, the
     * names of the detector attributes and the color, in this order.
     *
     * @return attribute set definition
     */
    public static AttributeSetDefinition getSpatialAttributesAttributeSetDefinition() {
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(new AttributeDefinition("INDEX", null, 4, null));
        set.add(new AttributeDefinition("TYPE", null, 8, null));
        set.add(new AttributeDefinition("ATTRIBUTES", null, 8, null));
        set.add(new AttributeDefinition("COLOR", null, 8, null));
        return set;
    }

    /**
     * Create an empty 3D model of a given geometry.
     */
    private static Model createModel(long id, int spatialObjectType, int spatialGeometry, String userName,
                                     AttributeSetDefinition attributeSet) {
        ModelDefinition definition = ModelDefinition.create(id, ModelDefinition.DEFAULT_MODEL_NAME,
                CoordinateModel.CM_3D, spatialObjectType, spatialGeometry, new AttributeSetDefinition[]{attributeSet});
        definition.setUserName(userName);
        return Model.create(definition);
    }

    /**
     * Create an empty point model with the given attributes.
     *
     * @param attributeSet attribute set definition
     * @return model
     */
    public static Model getPointModel(AttributeSetDefinition attributeSet) {
        return createModel(1, 1, ModelDefinition.POINT, "Model Point", attributeSet);
    }

    /**
     * Create an empty line model with the given attributes.
     *
     * @param attributeSet attribute set definition
     * @return model
     */
    public static Model getLineModel(AttributeSetDefinition attributeSet) {
        return createModel(2, 5, ModelDefinition.LINE, "Model Line", attributeSet);
    }

    /**
     * Create an empty area model with the given attributes.
     *
     * @param attributeSet attribute set definition
     * @return model
     */
    public static Model getAreaModel(AttributeSetDefinition attributeSet) {
        return createModel(3, 6, ModelDefinition.AREA, "Model Area", attributeSet);
    }

    /**
     * Write the objects of a project as a vector dataset into a given file, with its
     * description (and a CSV file when the project asks for it).
     *
     * @param vectorFile dataset file to write (.ovf)
     * @param project    project
     * @return true if the dataset was written
     */
    public static boolean addVectorDataToProject(File vectorFile, DetectedProject project) {
        if (vectorFile == null || project == null)
            return false;
        try {
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            try {

            /* One model with every object of the project. */
            String dataSetName = vectorFile.getPath();
            I_DataSet dataSet = client.openDataSet(dataSetName);
            Model model = Model.create(project.getModelDefinition());
            ArrayList<SpatialInformationObject> objects = project.getObjects();
            for (int i = 0; i < objects.size(); i++)
                model.addNewObject(objects.get(i), false);
            dataSet.setModels(new Model[]{model});
            dataSet.save();

            if (project.getCreateCsvOutput())
                CSVExport.exportObjects(dataSet, Files.replaceExtension(dataSetName, "csv"), null);

            /* Description: by the extension directory when there is one, else the CRS only. */
            if (project.getExtensionDirectory() != null) {
                DetectionUtils.saveDescriptionFile(false, project.getExtensionDirectory(), dataSetName,
                        project.getCRS(), null, null, dataSet.getModelDefinitions());
            } else {
                DataSetDescription description = new DataSetDescription(dataSetName);
                description.setCRS(project.getCRS());
                ResourceDescriptor.writeFile(dataSetName, description, dataSet.getModelDefinitions());
            }
            } finally {
                client.close();
            }
            return true;
        } catch (Exception ex) {
            Message.printError("MultisetService", ex, "Error while add vector data to project.");
            return false;
        }
    }
}
