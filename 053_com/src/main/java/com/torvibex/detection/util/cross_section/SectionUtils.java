package com.torvibex.detection.util.cross_section;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * The sections dataset of the cross sections: one area per section, with the section number.
 */
public final class SectionUtils {

    /** Attribute holding the section number */
    private static final String NUMBER = "Number";

    private SectionUtils() {
    }

    /**
     * Get the model definition of the section areas (3D areas with the section number).
     *
     * @return model definition
     */
    public static ModelDefinition getModelDefinitionSections() {
        AttributeSetDefinition attributes = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        attributes.add(new AttributeDefinition(NUMBER, null, 4, null));
        ModelDefinition definition = ModelDefinition.create(ModelDefinition.DEFAULT_MODEL_ID, ModelDefinition.DEFAULT_MODEL_NAME,
                CoordinateModel.CM_3D, 6, ModelDefinition.AREA, new AttributeSetDefinition[]{attributes});
        definition.setUserName("Sections");
        return definition;
    }

    /**
     * Create the object of a section area.
     *
     * @param modelDefinition model definition (see {@link #getModelDefinitionSections()})
     * @param number          section number (also the object id)
     * @param areaPath        area of the section
     * @param crsSrc          CRS of the area
     * @param crsDest         CRS of the object
     * @return object
     */
    public static SpatialInformationObject getSpatialInformationObjectSections(ModelDefinition modelDefinition, int number,
                                                                               SPath areaPath, String crsSrc, String crsDest) {
        SpatialObject area = new SpatialArea(areaPath.copy(true));
        if (crsSrc != null && crsDest != null && !crsSrc.equals(crsDest))
            area = area.transformCRS(crsSrc, crsDest);
        AttributeSet attributes = AttributeSet.create(modelDefinition.findAttributeSet("Attributes"), 0L,
                new Object[]{number}, true);
        return SpatialInformationObject.create(number, area, attributes);
    }

    /**
     * Read all objects of a sections dataset.
     *
     * @param sectionsFile sections dataset
     * @return objects, or null when the dataset cannot be read
     */
    public static DataSetObject[] getSections(File sectionsFile) {
        if (sectionsFile == null || !sectionsFile.exists())
            return null;
        try {
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            I_DataSet dataSet = client.openDataSet(sectionsFile.getPath());
            ArrayList<DataSetObject> objects = new ArrayList<DataSetObject>();
            for (Model model : dataSet.getModels()) {
                for (int i = 0; i < model.getObjectCount(); i++)
                    objects.add(new DataSetObject(dataSet, model.getDefinition(), model.getObject(i)));
            }
            client.closeDataSet(sectionsFile.getPath());
            client.close();
            return objects.toArray(new DataSetObject[0]);
        } catch (Exception e) {
            Message.printError("SectionUtils", e, "Error while read sections of '" + sectionsFile.getPath() + "'.");
            return null;
        }
    }

    /**
     * Get the section number of a sections object.
     *
     * @param object object
     * @return number, or -1 if it has none
     */
    public static int getNumber(DataSetObject object) {
        Object value = object.getObject().getAttribute(object.getModel(), "Attributes", NUMBER);
        if (value == null)
            return -1;
        return Numbers.getInteger(value.toString(), -1);
    }
}
