/*
 * Finds the point at a given distance along the lines of a linear reference dataset, optionally
 * limited to the lines whose identifying attribute has a given value. The constructor opens the
 * dataset twice through short-lived clients: first to resolve the identifying attribute name, then
 * to read that attribute's value when the dataset holds a single object. These results drive
 * showSecondField and hasOneAttributeValue. loadGeocode reopens and validates the dataset and has
 * MeasureLinearReference cut it into metric segments in a local CRS. It walks those segments to
 * the distance and converts the point back to the dataset's CRS.
 */
package com.torvibex.app.torvibex.tool.search_geocode;

import com.torvibex.detection.util.attributes.AttributeUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.username.DataSetUserName;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureLinearReference;
import com.torvibex.orbitx.uif.viewer.measure2.model.MetricLineSegment;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.search.SearchOption;

import java.util.ArrayList;
import java.util.HashMap;

public class GeocodeLinearRef extends GeocodeControl {
    /**
     * Null makes both constructor lookups return null, so no second field is offered.
     */
    private String dataSetPath;
    /**
     * Stays null when the lookup failed or threw; a non-null value enables the second input field.
     */
    private String idAttributeName;
    /**
     * Only set when the dataset holds exactly one object; it is that object's value for
     * idAttributeName, as text.
     */
    private String attributeValue;

    /**
     * Checks the default attribute set of model definition 1 and prefers "ID" over "Name", so a
     * set with both yields "ID". It returns defName when the definition or the set is missing, or
     * when neither attribute exists.
     */
    public static String getAttributeName(DataSet dataSet, String defName) throws Exception{
        ModelDefinition modelDefinition = dataSet.getModelDefinition(1L);
        if(modelDefinition == null){
            return defName;
        }
        AttributeSetDefinition asd = modelDefinition.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
        if(asd == null){
            return defName;
        }
        if(asd.indexOf("ID")>=0){
            return "ID";
        }
        if(asd.indexOf("Name")>=0){
            return "Name";
        }
        return defName;
    }

    /**
     * The value lookup needs the attribute name, so name resolution must run first; each lookup
     * opens the dataset on its own client.
     */
    public GeocodeLinearRef(String file){
        dataSetPath = file;
        idAttributeName = getIdAttributeName(dataSetPath);
        attributeValue = lookupAttributeValue(dataSetPath, idAttributeName);
    }

    @Override
    public String getName() {
        return "Linear Reference";
    }

    @Override
    public String getAction(){
        return SearchOption.getLinearReferenceAction(dataSetPath);
    }
    @Override
    public boolean showSecondField() {
        // The second field is shown only when an identifying attribute name was found.
        if(idAttributeName != null){
            return true;
        }
        return false;
    }
    @Override
    public String hasOneAttributeValue(){
        return attributeValue;
    }
    /**
     * Passes the object-id meta attribute name to AttributeUtils as the default. If openDataSet
     * throws, the client is closed before rethrowing, so the outer catch only logs and returns
     * null.
     */
    private static String getIdAttributeName(String dataSet){
        try {
            if (dataSet == null) {
                return null;
            }
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            I_DataSet ds;
            try {
                ds = client.openDataSet(dataSet);
            } catch (Exception ex) {
                client.close();
                throw ex;
            }
            if (ds == null) {
                client.close();
                return null;
            }
            try {
                return AttributeUtils.getAttributeName(ds, ModelDefinition.META_OBJECT_ID.getName());
            } finally {
                client.close();
            }
        } catch (Exception ex) {
            Message.printError("GeocodeLinearRef", ex, "Error while get attribute name.");
            return null;
        }
    }
    /**
     * Follows the same open and close pattern as getIdAttributeName. It returns null for a null
     * path or name, for a dataset that fails to open, and on any exception.
     */
    private static String lookupAttributeValue(String dataSet, String idAttName){
        try {
            if (dataSet == null) {
                return null;
            }
            if (idAttName == null) {
                return null;
            }
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            I_DataSet ds;
            try {
                ds = client.openDataSet(dataSet);
            } catch (Exception ex) {
                client.close();
                throw ex;
            }
            if (ds == null) {
                client.close();
                return null;
            }
            try {
                return getAttributeValue(ds, idAttName);
            } finally {
                client.close();
            }
        } catch (Exception ex) {
            Message.printError("GeocodeLinearRef", ex, "Error while get attribute value.");
            return null;
        }
    }
    /**
     * Builds the input label from the dataset's display name, falling back to the file name. When
     * second is set, it appends " - " and either the identifying attribute's name or the distance
     * placeholder. defName is returned for a null file, an unresolved path or any exception.
     */
    protected static String getPlaceHolder(String file, boolean second, String defName, String secondValue){
        try {
            if (file == null) {
                return defName;
            }
            String path = SearchOption.getLinearReferenceFile(file);
            if (path == null) {
                return defName;
            }
            // The display name is stored against a sibling file that shares the path but has the
            // extension "ord".
            String ordFile = Files.replaceExtension(path, "ord");
            String name = DataSetUserName.getDisplayName(ordFile);
            if (name == null) {
                name = FileSystem.getName(path, false);
            }

            if (second) {
                String secondName = getIdAttributeName(path);
                if (secondName == null) {
                    name += " - " + GeocodeManager.getDistancePlaceHolder(secondValue);
                } else {
                    // The object-id meta attribute is shown with its user-facing text rather than
                    // its internal name.
                    if (secondName.equals(ModelDefinition.META_OBJECT_ID.getName())) {
                        secondName = OrbitNaming.getSioIdText();
                    }

                    name += " - " + secondName;
                }
            }
            return name;
        } catch (Exception ex) {
            Message.printError("GeocodeLinearRef", ex, "Error while get placeholder for linear reference.");
            return defName;
        }
    }

    /**
     * Opens only paths that exist, and keeps a dataset only if MeasureLinearReference accepts it;
     * a rejected dataset is closed again. Callers therefore get null or an open, accepted dataset
     * that they must close.
     */
    private static I_DataSet openLinearReferenceDataSet(I_OrbitClient client, String dataPath) {
        try {
            if (dataPath == null) {
                return null;
            }
            I_DataSet ds = null;
            if (FileSystem.exists(dataPath)) {
                ds = client.openDataSet(dataPath);
            }
            if (MeasureLinearReference.checkDataSet(ds)) {
                return ds;
            }
            if (ds != null) {
                client.closeDataSet(ds.getDataSetName());
            }
            return null;
        } catch (Exception ex) {
            Message.printError("GeocodeLinearRef", ex, "Error while get dataset.");
            return null;
        }
    }

    @Override
    public ArrayList<SuggestionResult> loadSuggestions(String text, CRSCoordinate center) {
        // This control offers no suggestions.
        return null;
    }
    @Override
    public ArrayList<GeocodeResult> loadGeocode(String firstValue, String secondValue, CRSCoordinate extent) {
        try {
            // Text that is not a number parses to -1.0 and is rejected along with negative values;
            // zero is accepted.
            double distance = Numbers.getDouble(firstValue, -1.0);
            if (distance < 0) {
                Message.printWarning("GeocodeLinearRef", "No correct distance as input : " + firstValue);
                return null;
            }
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            I_DataSet lineDataSet = openLinearReferenceDataSet(client, dataSetPath);
            if (lineDataSet == null) {
                client.close();
                return null;
            }
            try {
                String idAttName = this.idAttributeName;
                // Without a second value the attribute filter is dropped, so every line in the
                // dataset takes part.
                if(secondValue == null){
                    idAttName = null;
                }
                return loadGeocode(lineDataSet, distance, idAttName, secondValue);
            } finally {
                // Closing the dataset before the client runs on success and when loadGeocode
                // throws.
                client.closeDataSet(lineDataSet.getDataSetName());
                client.close();
            }
        } catch (Exception ex) {
            Message.printError("GeocodeLinearRef", ex, "Error while loading geocode.");
            return null;
        }
    }

    // Walks the segments in order, accumulating their lengths, until the distance falls inside one.
    private static CRSCoordinate findCoordinateAtDistance(HashMap<String, ArrayList<MetricLineSegment>> lineReferences, String key, double distance, String globalCRS){
        // Running total of segment lengths across all groups, taken in the HashMap's iteration
        // order.
        double current = 0;
       for(String group : lineReferences.keySet()) {
            ArrayList<MetricLineSegment> lineSegments = lineReferences.get(group);
            for(int i=0;i<lineSegments.size();i++){
                MetricLineSegment segment = lineSegments.get(i);
                OLine3D line = segment.getMetricLine();
                double length = line.getLength();
                double segOffset = segment.getOffset();
                // The offset widens only this test and is never added to current. For example,
                // with two segments of lengths 100 and 50 and zero offsets, distance 120 fails
                // [0,100), current becomes 100, and then [100,150) matches at 20 along the second
                // segment.
                if(distance >= current+segOffset && distance < current+segOffset+length){
                    OPoint3D point = line.getPointAtDistance(distance - (current+segOffset));
                    // Segment geometry lies in the local CRS named by key and is moved into the
                    // dataset's CRS.
                    OPoint3D transform = CRSTransform.transformPoint(point, key, globalCRS);
                    Coord3dDouble coord = transform.getCoordinate();
                    return new CRSCoordinate(globalCRS, coord);
                }
                current += length;
            }
        }
        // Reached when the distance lies at or past the end of the last segment, or inside a gap.
        return null;
    }

    /**
     * Returns object 0 of the first non-empty model block for md, or null when there is none. The
     * iterator is closed after the scan.
     */
    public static SpatialInformationObject getFirstObject(DataSet dataSet, ModelDefinition md) throws Exception {
        SpatialInformationObject SIO = null;
        ModelIterator iterator = dataSet.getModel(md.getId(), null, true, true, null);
        if (iterator != null) {
            Model model;
            while ((model = iterator.nextBlock()) != null) {
                if (model.getObjectCount() > 0) {
                    SIO = model.getObject(0);
                    break;
                }

            }
            iterator.close();
        }
        return SIO;
    }
    /**
     * Answers only for a dataset with exactly one object. For the object-id meta attribute it
     * returns the object id; for any other attribute it formats the value through its definition
     * in the default set, and returns null for a null value.
     */
    public static String getAttributeValue(DataSet dataSet, String attributeName) throws Exception {

        if (!Numbers.equalsLong(dataSet.getObjectCount(), 1L)) {
            return null;
        }
        ModelDefinition md = dataSet.getModelDefinition(1L);
        SpatialInformationObject SIO = getFirstObject(dataSet, md);
        if (SIO == null) {
            return null;
        }

        if (Strings.equals(attributeName, ModelDefinition.META_OBJECT_ID.getName())) {
            return "" + SIO.getObjectId();
        }
        AttributeSetDefinition asd = md.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
        Object value = SIO.getAttribute(md, asd.getName(), attributeName);
        if (value == null) {
            return null;
        }
        return asd.find(attributeName).valueToString(value);
    }

    /**
     * Here firstValue is the attribute name and secondValue the wanted value. The result list is
     * empty, never null, when no location is found.
     */
    public static ArrayList<GeocodeResult> loadGeocode(DataSet lineDataSet, double distance, String firstValue, String secondValue) throws Exception {
        ArrayList<GeocodeResult> results = new ArrayList<GeocodeResult>();
        ModelDefinition md = lineDataSet.getModelDefinition(1L);
        AttributeSetDefinition asd = md.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
        HashMap<String, ArrayList<MetricLineSegment>> lineReferences = new HashMap<String, ArrayList<MetricLineSegment>>();
        String[] attNameAndValue = null;
        if (firstValue != null) {
            // A missing value becomes "" so that the name and value pair passed to the filter is
            // complete.
            if (secondValue == null) {
                secondValue = "";
            }
            attNameAndValue = new String[]{firstValue, secondValue};
        }
        // Fills lineReferences with metric segments grouped by line, starting at 0.0. It returns
        // the key of the local CRS they use, or null, in which case nothing is searched.
        String key = MeasureLinearReference.fillInMetricLineSegments(lineReferences, lineDataSet, md, asd, 0.0, false, attNameAndValue);
        if (key != null) {
            DataSetDescription desc = lineDataSet.getDataSetDescription();
            String globalCRS = desc.getCRS();
            CRSCoordinate c = findCoordinateAtDistance(lineReferences, key, distance, globalCRS);
            if (c != null) {
                // The result carries a metric box of size 10.0 around the point.
                CRSSpatialBounds bounds = LocalGeoGraphicPlane.getMetricBounds(c, 10.0);
                GeocodeResult result = new GeocodeResult("Location", "" + distance, c, bounds);
                results.add(result);
            } else {
                Message.printError("GeocodeLinearRef", null, "No location found for distance '" + distance + "'!");
            }
            // The local CRS made for the segments is dropped, whether or not a point was found.
            LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(key), true);
        }
        return results;
    }
}
