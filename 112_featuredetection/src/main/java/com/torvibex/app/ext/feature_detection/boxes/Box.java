/*
 * Turns a flat area into a 3D box between a bottom Z and a top Z. Depending on the option string,
 * the result is either a point at the area's centroid at the top or bottom Z, or a solid made of a
 * bottom face, a top face and one four-corner side face per outline vertex. After construction,
 * addPointerAttributes and addAttributes fill the extra attributes, widths and point count; until
 * they are called, widths and count stay 0 and no extra attributes are added. getFeature and
 * getSpatialInformationObject then pair a model or model definition with values from
 * getFeatureValues. That works because both build attributes in the same order and skip the same
 * excluded names.
 */
package com.torvibex.app.ext.feature_detection.boxes;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

public class Box implements DetectionFeature.I_DetectionFeature {

    private int featureID;
    private SpatialObject geometry;
    private String option;

    private LinkedHashMap<AttributeDefinition, Object> attributes;
    /**
     * Boxed so that null can mean "not given"; buildBox replaces a single null end with the area's
     * centre Z.
     */
    private Double bottomZ, topZ, zRange;
    private double widthX, widthY;
    private int pointsCount;

    /**
     * buildBox runs before zRange is computed because it may fill in a null top or bottom.
     */
    public Box(SpatialArea geometry, Double topZ, Double bottomZ, String option){

        this.option = option;
        this.bottomZ = bottomZ;
        this.topZ = topZ;
        buildBox(geometry);
        try{
            // Example: top null, bottom 5 and centre Z 8 give topZ 8 and zRange 3. If both are
            // null, buildBox returns early, the unboxing throws NullPointerException, and zRange
            // becomes 0.
            this.zRange = this.topZ - this.bottomZ;
        }catch (Exception e){
            this.zRange = 0.;
        }
        
    }

    private void buildBox(SpatialArea spatialObject) {
        // With neither end known there is no height to use, so geometry stays null and isNull
        // reports true.
        if(topZ == null && bottomZ == null) {
            Message.print(BoxDetector.MODULE, "Return null box, both top and bottom Z are null.");
            return;
        }
        if(topZ == null){
            topZ= spatialObject.getBounds().getCenter3D().getZ();
        }
        if(bottomZ == null){
            bottomZ = spatialObject.getBounds().getCenter3D().getZ();
        }

        // The two point options return before the order check below, so they produce a point even
        // when bottomZ is not below topZ.
        if(Strings.equals(option,ParamsDefinition.BOX_OPTION_4_GET_TOP_COORD)){
            geometry = SpatialPoint.create(CoordinateModel.CM_3D, new Coord3dDouble(spatialObject.getCentroid().getX(), spatialObject.getCentroid().getY(), topZ));
            return;
        }
        
        if(Strings.equals(option,ParamsDefinition.BOX_OPTION_5_GET_BOTTOM_COORD)) {
            geometry = SpatialPoint.create(CoordinateModel.CM_3D, new Coord3dDouble(spatialObject.getCentroid().getX(), spatialObject.getCentroid().getY(), bottomZ));
            return;
        }
                
        // For the solid options, an empty or inverted height leaves geometry null, so getFeature
        // returns null for this box.
        if(bottomZ >= topZ){
            Message.print(BoxDetector.MODULE, "Return null box, top Z is less or equal to bottom Z. Top Z: "+topZ+"; bottom Z: "+bottomZ+".");
            return;
        }

        // Parts are added as bottom face, then top face, then the side faces; n outline
        // coordinates give n + 2 parts.
        List<SPath> parts = new ArrayList<SPath>();
        SPath oldPath = spatialObject.getPath();
        SPath bottom = pathAtZ(oldPath, bottomZ);
        parts.add(bottom);
        SPath top = pathAtZ(oldPath, topZ);
        parts.add(top);

        // Each side face joins vertex i to vertex i+1 at both heights, and the last vertex wraps
        // to 0. Four coordinates give sides (0,1), (1,2), (2,3) and (3,0).
        for (int i=0; i< oldPath.getCoordinateCount() ; i++){
            // The array's runtime type is Coord3dDouble, so storing any other Coordinate class
            // here would throw ArrayStoreException.
            Coordinate[] coords = new Coord3dDouble[4];
            if(i != oldPath.getCoordinateCount()-1) {
                coords[0] = bottom.getCoordinate(i);
                coords[1] = top.getCoordinate(i);
                coords[2] = top.getCoordinate(i + 1);
                coords[3] = bottom.getCoordinate(i + 1);
            }
            else {
                coords[0] = bottom.getCoordinate(i);
                coords[1] = top.getCoordinate(i);
                coords[2] = top.getCoordinate(0);
                coords[3] = bottom.getCoordinate(0);
            }
            parts.add(SPath.fromPart(SPart.fromCoordinates(coords, true)));
        }

        SPath totalPath = new SPath(CoordinateModel.CM_3D);
        for (SPath bd : parts){
            totalPath.addParts(bd);
        }

        geometry = new SpatialArea(totalPath);
    }

    /**
     * True whenever buildBox left geometry unset, whether because both Z values were null or
     * because the height was empty.
     */
    protected boolean isNull(){
         
        if (geometry == null) {
            return true;
        }

        return false;
    }    

    /**
     * Copies each x and y of the outline and replaces z with newZ, keeping vertex order so index i
     * matches across the bottom and top faces.
     */
    private static SPath pathAtZ(SPath center, double newZ){
        Coord3dDouble[] coords = new Coord3dDouble[center.getCoordinateCount()];
        for (int i=0; i<coords.length; i++){
            Coordinate coord = center.getCoordinate(i);
            coords[i] = new Coord3dDouble(coord.getX(), coord.getY(), newZ);
        }
        return SPath.fromPart(SPart.fromCoordinates(coords, true));
    }

    @Override
    public DetectedFeature getFeature(String defaultTGCRS, String defaultSDCRS, String inputFormat){

        if (geometry == null) {
            return null;
        }
        
        // getModel records colliding names here so the values skip them too.
        List<String> excludedAttributeNames = new ArrayList<String>();
        // getModel fills excludedAttributeNames, and getFeatureValues must receive the same list
        // so that values line up with the definitions.
        Model model = getModel(option,inputFormat,excludedAttributeNames);
        
        AttributeSetDefinition boxASD = model.getDefinition().getAttributeSet(0);
        
        Object[] values = getFeatureValues(inputFormat, excludedAttributeNames);
        AttributeSet boxAS = AttributeSet.create(boxASD, 0L, values, true);

        // An empty map is passed to DetectedFeature here.
        TreeMap pd = new TreeMap<>();

        SpatialObject boxGeometry = geometry.transformCRS(defaultTGCRS,defaultSDCRS);

        SpatialInformationObject boxSID = SpatialInformationObject.create(featureID, boxGeometry, boxAS);

        return new DetectedFeature(model.getDefinition(), defaultSDCRS,  boxSID, pd, 100.);
    }

    /**
     * Returns null for any option outside the five BOX_OPTION constants.
     */
    protected Model getModel(String option, String inputFormat, List<String> excludedAttributeNames) {
        // Build a model from the attributes of this feature
        // (1) Build AttributeSetDefinition list

        AttributeSetDefinition featureASD;
        // In the detection-model branch, the predefined attribute set is used and no names are
        // excluded, so getFeatureValues keeps every pointer attribute.
        if(DetectionFeature.modelTypeDetector(inputFormat)){
            featureASD = DetectionAttributes.getAttributeSetDefinition();

        }
        else{
            // First, the pointer attributes
            featureASD = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

            if (attributes != null) {
                // Build a set of the box attributes for filtering
                AttributeSetDefinition allAttributesSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
                AttributeDefinition[] extraAttributes = getAttributeDefinitionList();
                for (AttributeDefinition attributeDefinition : extraAttributes) {
                    allAttributesSet.add(attributeDefinition);
                }
                // Skip attributes that duplicate the box attributes
                for (AttributeDefinition attributeDefinition : attributes.keySet()) {
                    // A pointer attribute whose name matches a box attribute is dropped from the
                    // definition and recorded, so its value is dropped too.
                    if (allAttributesSet.find(attributeDefinition.getName()) != null) {
                        if (excludedAttributeNames != null) {
                            excludedAttributeNames.add(attributeDefinition.getName());
                        }
                    } else {
                        featureASD.add(attributeDefinition);
                    }
                }
            }

            // Box attributes come last, after the kept pointer attributes, in
            // getAttributeDefinitionList order; getFeatureValues appends values in the same order.
            for (AttributeDefinition attributeDefinition : getAttributeDefinitionList()) {
                featureASD.add(attributeDefinition);
            }
        }
        int geometryAttributeIndex = 1, elementType = 0;

        // Options 1 to 3 and options 4 to 5 pass different geometry attribute indexes and element
        // types to ModelDefinition.create.
        if(Strings.equals(option,ParamsDefinition.BOX_OPTION_1_GET_TOP)
                || Strings.equals(option,ParamsDefinition.BOX_OPTION_2_GET_BOTTOM)
                || Strings.equals(option,ParamsDefinition.BOX_OPTION_3_GET_TOP_BOTTOM)){
            geometryAttributeIndex = 6;
            elementType = 2;
        }
        else if(Strings.equals(option,ParamsDefinition.BOX_OPTION_4_GET_TOP_COORD)
                || Strings.equals(option,ParamsDefinition.BOX_OPTION_5_GET_BOTTOM_COORD)){
            geometryAttributeIndex = 1;
            elementType = 0;
        }
        else{
            return null;
        }
        
        // (2) Combine into ModelDefinition
        Model model = Model.create(ModelDefinition.create(1L, "Model",
                CoordinateModel.CM_3D,  geometryAttributeIndex, elementType,
                new AttributeSetDefinition[]{featureASD}));
        return model;
    }

    @Override
    public Object[] getModelLegend(String inputFormat) {
        return null;
    }

    @Override
    public Object[] getModelLegend(String inputFormat, int inputSRID) {
        return null;
    }

    /**
     * Both branches emit pointer attributes first, minus excluded names, then ID, bottom Z, top Z,
     * Z range, width X, width Y and point count.
     */
    private Object[] getFeatureValues(String inputFormat, List<String> excludedAttributeNames){
        Object[] boxValues;
        // Set up values
        if(DetectionFeature.modelTypeDetector(inputFormat)){
            // Names and values are parallel lists that createFeatureLegend combines into the
            // single value this branch returns.
            List<String> detectionAttributeNames = new ArrayList<String>();
            List<String> detectionAttributeValues = new ArrayList<String>();

            if (attributes != null) {
                // Add the pointer attributes
                for (AttributeDefinition attributeDefinition : attributes.keySet()) {
                    if (excludedAttributeNames != null && excludedAttributeNames.contains(attributeDefinition.getName())) {
                        // Exclude this
                    } else {
                        detectionAttributeNames.add(attributeDefinition.getName());
                        detectionAttributeValues.add(attributes.get(attributeDefinition).toString());
                    }
                }
            }
            
            detectionAttributeNames.add(DetectionAttributes.getFD(FeatureAttributes.ID));
            detectionAttributeValues.add(""+ featureID);

            detectionAttributeNames.add(DetectionAttributes.getFD(FeatureAttributes.Z_MINIMUM));
            detectionAttributeValues.add(""+bottomZ);

            detectionAttributeNames.add(DetectionAttributes.getFD(FeatureAttributes.Z_MAXIMUM));
            detectionAttributeValues.add(""+topZ);

            detectionAttributeNames.add(DetectionAttributes.getFD(FeatureAttributes.Z_RANGE));
            detectionAttributeValues.add(""+zRange);

            detectionAttributeNames.add(DetectionAttributes.getFD(FeatureAttributes.WIDTH_X));
            detectionAttributeValues.add(""+widthX);

            detectionAttributeNames.add(DetectionAttributes.getFD(FeatureAttributes.WIDTH_Y));
            detectionAttributeValues.add(""+widthY);

            detectionAttributeNames.add(DetectionAttributes.getFD(FeatureAttributes.POINTS_COUNT));
            detectionAttributeValues.add(""+pointsCount);

            // The detection model gets a one-element array whose only value is the combined
            // legend.
            boxValues = new Object[1];
            boxValues[0] = DetectionFeature.createFeatureLegend(detectionAttributeNames, detectionAttributeValues);
            return boxValues;
        }
        else{
            // Values follow the attribute order built by getModel's second branch, one entry per
            // kept definition.
            List<Object> attributeValues = new ArrayList<Object>();

            if (attributes != null) {
                // Add the pointer attributes
                for (AttributeDefinition attributeDefinition : attributes.keySet()) {
                    if (excludedAttributeNames != null && excludedAttributeNames.contains(attributeDefinition.getName())) {
                        // Exclude this
                    } else {
                        attributeValues.add(attributes.get(attributeDefinition));
                    }
                }
            }


            attributeValues.add(featureID);
            attributeValues.add(bottomZ);
            attributeValues.add(topZ);
            attributeValues.add(zRange);
            attributeValues.add(widthX);
            attributeValues.add(widthY);
            attributeValues.add(pointsCount);

            return attributeValues.toArray(new Object[attributeValues.size()]);
        }
    }

    @Override
    public DetectedFeature[] getFeatures(String defaultTGCrs, String defaultSourceCrs, String inputFormat) {
        return null;
    }

    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures, ArrayList<SpatialInformationObject> spatialInformationObjects, ArrayList<SpatialPoint> points, ArrayList<SpatialLine> spatialLines, ArrayList<SpatialArea> spatialAreas) {
    }

    @Override
    public void setFeatureID(int i) {
        featureID = i;
    }

    @Override
    public int getFeatureID() {
        return featureID;
    }

    /**
     * Returns a new array on each call, in the order getFeatureValues appends the box values.
     */
    public static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {FeatureAttributes.ID_ATTRIBUTE,
                FeatureAttributes.Z_MINIMUM_ATTRIBUTE,
                FeatureAttributes.Z_MAXIMUM_ATTRIBUTE,
                FeatureAttributes.Z_RANGE_ATTRIBUTE,
                FeatureAttributes.WIDTH_X_ATTRIBUTE,
                FeatureAttributes.WIDTH_Y_ATTRIBUTE,
                FeatureAttributes.POINTS_COUNT_ATTRIBUTE
        };
    }

    /**
     * Like getFeature but with a caller-supplied model definition; the caller must pass the
     * excluded names used when that definition was built.
     */
    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition modelDefinition, String inputFormat, List<String> excludedAttributeNames, String sourceSRID, String targetSRID){
        
        if (geometry == null) {
            return null;
        }
        
        AttributeSetDefinition featureASD = modelDefinition.getAttributeSet(0);
        
        // Set up geometry and attributes

        Object[] tempValues = getFeatureValues(inputFormat, excludedAttributeNames);
        AttributeSet featureASA = AttributeSet.create(featureASD, 0L, tempValues, true);

        SpatialObject boxGeometry = geometry.transformCRS(sourceSRID,targetSRID);

        SpatialInformationObject boxSID = SpatialInformationObject.create(featureID, boxGeometry, featureASA);

        return boxSID;
    }
    
    /**
     * Stores the caller's map itself, not a copy, so later changes to that map show up in the
     * values.
     */
    protected void addPointerAttributes(LinkedHashMap<AttributeDefinition, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * Call after construction; for a null geometry nothing is set and widths and count keep their
     * previous values.
     */
    protected void addAttributes(ZDistribution distribution){

        if (geometry == null) {
            return;
        }

        // Widths come from the bounding box of the built geometry, not of the input area.
        SpatialBounds spatialBounds = geometry.getBoundingBox();

        widthX = spatialBounds.getSizeX();
        widthY = spatialBounds.getSizeY();

        // Counts the distribution's points between bottomZ and topZ as stored after buildBox
        // filled any null end.
        pointsCount = distribution.getPointsCount(bottomZ,topZ);        
    }
}
