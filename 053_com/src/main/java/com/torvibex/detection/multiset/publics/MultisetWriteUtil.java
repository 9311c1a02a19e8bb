package com.torvibex.detection.multiset.publics;

import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.message.Message;

/**
 * Helpers to build the definitions and description files of project datasets.
 */
public final class MultisetWriteUtil {

    private MultisetWriteUtil() {
    }

    /**
     * Get a new "Attributes" set for a project model, holding the object ID that leads the values
     * of every project object; callers add their other attributes.
     *
     * @return attribute set definition
     */
    public static AttributeSetDefinition getProjectAttributeSetDefinition() {
        AttributeSetDefinition attributeSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        attributeSet.add(FeatureAttributes.ID_ATTRIBUTE);
        return attributeSet;
    }

    /**
     * Get a 3D project model definition.
     *
     * @param spatialObjectType spatial object type (1 point, 3 points, 5 line, 6 area)
     * @param attributeSet      attribute set definition
     * @return model definition, or null for an unsupported type
     */
    public static ModelDefinition getProjectModelDefinition(int spatialObjectType, AttributeSetDefinition attributeSet) {
        return getProjectModelDefinition(spatialObjectType, attributeSet, true);
    }

    /**
     * Get a project model definition.
     *
     * @param spatialObjectType spatial object type (1 point, 3 points, 5 line, 6 area)
     * @param attributeSet      attribute set definition
     * @param is3D              3D coordinates, else 2D
     * @return model definition, or null for an unsupported type
     */
    public static ModelDefinition getProjectModelDefinition(int spatialObjectType, AttributeSetDefinition attributeSet,
                                                            boolean is3D) {
        int geometry;
        String userName;
        switch (spatialObjectType) {
            case 1:
            case 3:
                geometry = ModelDefinition.POINT;
                userName = "Model Point";
                break;
            case 5:
                geometry = ModelDefinition.LINE;
                userName = "Model Line";
                break;
            case 6:
                geometry = ModelDefinition.AREA;
                userName = "Model Area";
                break;
            default:
                Message.printWarning("MultisetWriteUtil", "Unsupported spatial object type " + spatialObjectType);
                return null;
        }
        ModelDefinition definition = ModelDefinition.create(ModelDefinition.DEFAULT_MODEL_ID, ModelDefinition.DEFAULT_MODEL_NAME,
                is3D ? CoordinateModel.CM_3D : CoordinateModel.CM_2D, spatialObjectType, geometry,
                new AttributeSetDefinition[]{attributeSet});
        definition.setUserName(userName);
        return definition;
    }

    /**
     * Write the description (.ord) file of a dataset or raster file, with its CRS and the user
     * name found in the extension directory.
     *
     * @param extensionDirectory extension directory, or null
     * @param fileName           dataset or raster file
     * @param crs                CRS
     */
    public static void createOrdFile(String extensionDirectory, String fileName, String crs) {
        try {
            DetectionUtils.saveDescriptionFile(false, extensionDirectory, fileName, crs, null, null, null);
        } catch (Exception ex) {
            Message.printError("MultisetWriteUtil", ex, "Error while create description file.");
        }
    }
}
