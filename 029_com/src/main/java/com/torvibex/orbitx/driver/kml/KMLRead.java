/*
 * Converts a parsed KML file into four in-memory models: lines, points, polygons and tracks.
 * readModels first defines and creates the models, with track columns taken from the document's
 * schemas. It then walks the feature tree depth-first to collect placemarks and passes each one's
 * geometry to addPlacemark. addPlacemark dispatches on the geometry type and builds 3D paths from
 * the coordinate lists. Each object gets the placemark's id, name, description, snippet and
 * formatted time stamp as its first attribute set; multi-geometries and multi-tracks recurse or
 * loop so that every child becomes its own object.
 */
package com.torvibex.orbitx.driver.kml;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.kml.KMLDocument;
import com.torvibex.orbitx.kml.KMLFile;
import com.torvibex.orbitx.kml.feature.Container;
import com.torvibex.orbitx.kml.feature.Feature;
import com.torvibex.orbitx.kml.feature.NetworkLink;
import com.torvibex.orbitx.kml.feature.Placemark;
import com.torvibex.orbitx.kml.geometry.Geometry;
import com.torvibex.orbitx.kml.geometry.LineString;
import com.torvibex.orbitx.kml.geometry.LinearRing;
import com.torvibex.orbitx.kml.geometry.MultiGeometry;
import com.torvibex.orbitx.kml.geometry.MultiTrack;
import com.torvibex.orbitx.kml.geometry.Point;
import com.torvibex.orbitx.kml.geometry.Polygon;
import com.torvibex.orbitx.kml.geometry.Track;
import com.torvibex.orbitx.kml.gx.Angles;
import com.torvibex.orbitx.kml.schema.Schema;
import com.torvibex.orbitx.kml.schema.SimpleArrayData;
import com.torvibex.orbitx.kml.schema.SimpleArrayField;
import com.torvibex.orbitx.kml.time.TimeStamp;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static methods; apart from the public column names, the shared state is the
 * coordinate model and the schema column prefix, which every builder reads.
 */
public class KMLRead {

    /**
     * Column names of the per-placemark 'Attributes' set, which appear in the order ID, NAME,
     * DESCRIPTION, SNIPPET, WHEN in every model; each value array built below must list its
     * entries in that same order.
     */
    public static final String ATTRIBUTE_ID = "kml_id";
    public static final String ATTRIBUTE_NAME = "kml_name";
    public static final String ATTRIBUTE_SNIPPET = "kml_snippet";
    public static final String ATTRIBUTE_DESCRIPTION = "kml_description";
    /**
     * In tracks this name is used twice: once in 'Attributes' from the placemark time stamp, and
     * once per coordinate in 'Values' from the track's list of times.
     */
    public static final String ATTRIBUTE_WHEN = "kml_when";
    /**
     * Heading, tilt and roll exist only in the track 'Values' set, where they are filled per
     * coordinate from the track's angles.
     */
    public static final String ATTRIBUTE_HEADING = "kml_heading";
    public static final String ATTRIBUTE_TILT = "kml_tilt";
    public static final String ATTRIBUTE_ROLL = "kml_roll";

    /**
     * All paths, parts, points and model definitions in this class share this coordinate model.
     */
    private static final CoordinateModel coordinateModel = CoordinateModel.CM_3D;

    /**
     * Prefix for track columns generated from KML schemas; it builds the column names in
     * createTrackModel and addTrackPlacemark, and in the per-coordinate loop it separates schema
     * columns from the four fixed ones, so none of those fixed names may start with it.
     */
    private static String schemaPrefix = "schema_";

    /**
     * Builds one area object from a polygon: the outer boundary becomes the first part and each
     * inner ring a further part. If there is neither an outer boundary nor any inner ring, the
     * path stays empty and the placemark is skipped with a warning; a ring with no coordinates
     * still adds an empty part.
     */
    private static void addPolygonPlacemark(Placemark p, Polygon p2, Model polygonsModel) {
        SPath spath = new SPath(coordinateModel);

        // -- Outer boundary
        LinearRing ob = p2.getOuterBoundary();
        if (ob != null) {
            SPart spart = new SPart(coordinateModel);
            Coordinate[] coords = ob.getCoordinates();

            for (int i = 0; i < coords.length; i++) {
                Coordinate coordinate = coords[i];

                // The first coordinate starts the ring and every later one extends it, so a ring
                // of 5 coordinates gives one moveTo and 4 lineTo calls.
                if (i == 0) {
                    spart.moveTo(coordinate);
                }
                else {
                    spart.lineTo(coordinate);
                }
            }

            spath.addPart(spart);
        }

        //-- Inner boundary
        if (p2.getInnerBoundaryList() != null) {
            for (LinearRing lr : p2.getInnerBoundaryList()) {
                SPart spart = new SPart(coordinateModel);
                Coordinate[] coords = lr.getCoordinates();

                for (int i = 0; i < coords.length; i++) {
                    Coordinate coordinate = coords[i];

                    if (i == 0) {
                        spart.moveTo(coordinate);
                    }
                    else {
                        spart.lineTo(coordinate);
                    }
                }

                spath.addPart(spart);
            }
        }

        //-- Time primitive (used for ATTRIBUTE_WHEN)
        String when = null;
        // Only a TimeStamp is turned into text; any other time primitive, or none, leaves kml_when
        // null.
        if (p.getTimePrimitive() instanceof TimeStamp){
            TimeStamp ts = (TimeStamp)p.getTimePrimitive();
            when = AttributeContentTypes.DATETIME_FORMAT.format(ts.getTime());
        }

        if( spath.getPartCount()>0 ) {
            // The object id is the current object count plus one, so the first polygon gets id 1
            // and the second gets id 2; skipped placemarks leave no gap.
            SpatialInformationObject so = new SpatialInformationObject( Numbers.intToLong(polygonsModel.getObjectCount()+1), new SpatialArea(spath), null );
            polygonsModel.addObject( so, true);

            Object[] values = {
                    p.getId(),          // kml_id
                    p.getName(),        // kml_name
                    p.getDescription(), // kml_description
                    p.getSnippet(),     // kml_snippet
                    when                // kml_when
            };

            // Attribute set 0 is the 'Attributes' definition added first in readModels; the value
            // array above must follow its column order.
            AttributeSet atts = AttributeSet.create(polygonsModel.getDefinition().getAttributeSet(0), Numbers.intToLong(0), values, true);
            so.addAttributeSet(atts);
        }
        else {
            Message.printWarning("Read", "Polygon object skipped because no parts were found.");
        }
    }

    /**
     * Builds one line object from a track, with 1 + n attribute sets for n coordinates: the
     * placemark-level 'Attributes' set at index 0 and one 'Values' set per coordinate. The whole
     * track is a single part, and an empty coordinate list logs a warning and adds nothing to the
     * model.
     */
    private static void addTrackPlacemark(KMLFile kf, Placemark p, Track t, Model tracksModel) {
        SPath spath = new SPath(coordinateModel);
        
        SPart spart = new SPart(coordinateModel);

        //-- Collect the (2D or 3D) coordinates.
        List<Coordinate> coords = t.getCoordinates();

        if( coords.size()==0 ) {
            Message.printWarning("Read", "Track object skipped because no parts were found.");
            return;
        }

        for (int i = 0; i < coords.size(); i++) {
            if (i == 0) {
                spart.moveTo(coords.get(i));
            }
            else {
                spart.lineTo(coords.get(i));
            }
        }
        
        spath.addPart(spart);

        //-- Time primitive (used for ATTRIBUTE_WHEN)
        String when = null;
        if (p.getTimePrimitive() instanceof TimeStamp) {
            TimeStamp ts = (TimeStamp) p.getTimePrimitive();
            when = AttributeContentTypes.DATETIME_FORMAT.format(ts.getTime());
        }
      
        // The id is taken before addObject runs at the end, so it equals the model's count plus
        // one at that moment, as for the other geometry types.
        SpatialInformationObject so = new SpatialInformationObject(Numbers.intToLong(tracksModel.getObjectCount() + 1), new SpatialLine(spath), null);

        List<AttributeSet> attSets = new ArrayList<AttributeSet>();

        /* *************************************** */
        /* * Create the 'Attributes' AttributeSet  */
        /* *************************************** */

        //-- Collect the attribute values for the 'Attribute' attribute set.
        Object[] values = { p.getId(), p.getName(), p.getDescription(), p.getSnippet(), when };

        //-- Create the attribute set 'Attribute'. It contains the temporal information etc...
        AttributeSet atts = AttributeSet.create(tracksModel.getDefinition().getAttributeSet(0), Numbers.intToLong(0), values, true); 
        // Added first so that the placemark-level set comes before the per-coordinate 'Values'
        // sets.
        attSets.add(atts);

        /* ************************************** */
        /* * Get the KML schema related fields    */
        /* ************************************** */
        HashMap<String, SimpleArrayData> schemaExtData = new HashMap<String, SimpleArrayData>();
        //-- Loop through all schemas and get all SimpleArayData that come from these documents.
        if( kf.getFeature() instanceof KMLDocument ) {
            // Maps each schema array field found in this track's extended data under the same
            // column name that createTrackModel gave it. For example, schema id s1 and field speed
            // give schema_s1_speed. Both places must build names the same way, or the values are
            // never found.
            for(Schema s : ((KMLDocument)kf.getFeature()).getSchemas()) {
                if( t.getExtendedData()!=null ) {
                    for(SimpleArrayField simpleArrayField : s.getSimpleArrayFields()) {
                        // --- Find the array data of this field.
                        SimpleArrayData sad = t.getExtendedData().getSchemaData().findArrayData(simpleArrayField.getName());

                        // A field the track lacks stays out of the map, and its column is later
                        // filled with null for every coordinate.
                        if( sad!=null ) {
                            schemaExtData.put(schemaPrefix + s.getId()+"_"+simpleArrayField.getName(), sad);
                        }
                    }
                }
            }
        }

        /* ************************ */
        /* * Loop over the times    */
        /* ************************ */

        List<Angles> angles = t.getAngles();
        List<Date> whens = t.getWhens();

        //-- Now we create an attribute set for each measures/value
        List<Object> attValues = new ArrayList<Object>();
        // The 'Values' definition holds the four fixed columns followed by the schema columns that
        // createTrackModel appended.
        AttributeSetDefinition asd = tracksModel.getDefinition().findAttributeSet("Values");
        // One 'Values' set per coordinate index i; times, angles and array values are all picked
        // by that same index, so the i-th entry of each list is paired with the i-th coordinate.
        for (int i = 0; i < coords.size(); i++) {
            attValues.clear();
            String thisWhen = null;
            Double thisHeading = null;
            Double thisTilt = null;
            Double thisRoll = null;

            // If the time or angle list is shorter than the coordinate list, the trailing entries
            // are left null.
            if( whens!=null && i<whens.size() ) {
                thisWhen = AttributeContentTypes.DATETIME_FORMAT.format(whens.get(i));
            }

            if( angles!=null && i<angles.size() ) {
                Angles angle = angles.get(i);
                thisHeading = new Double(angle.getHeading());
                thisTilt = new Double(angle.getTilt());
                thisRoll = new Double(angle.getRoll());
            }

            // These four are added in the same order as the first four columns of 'Values'.
            attValues.add(thisWhen);
            attValues.add(thisHeading);
            attValues.add(thisTilt);
            attValues.add(thisRoll);

            //-- Add the schema related values
            for( int j=0;j<asd.size();j++ ) {
                AttributeDefinition ad = asd.get(j);

                //-- We only process the fields starting with the schema prefix.
                if( ad.getName().startsWith(schemaPrefix) ) {
                    if( schemaExtData.containsKey(ad.getName()) ) {
                        SimpleArrayData sad = schemaExtData.get(ad.getName());
                        // Array values are strings; the column's own definition converts the i-th
                        // one into a typed value.
                        attValues.add(ad.valueFromString(sad.getValues().get(i)));
                    }
                    else {
                        attValues.add(null);
                    }
                }
            }

            // The set index is the coordinate index, so the 'Values' sets of one track are
            // numbered 0 to n-1.
            AttributeSet setVal = AttributeSet.create(asd, Numbers.intToLong(i), attValues.toArray(new Object[]{}), true);
            attSets.add(setVal);
        }

        // Here the attribute sets are fixed before the object enters the model, whereas the other
        // geometry types add the object first and attach attributes afterwards.
        so.setAttributeSets( attSets.toArray(new AttributeSet[]{}) );
       
        tracksModel.addObject(so, true); 
    }

    /**
     * Builds the 'Tracks' model with two attribute sets, using only the file's schemas, before any
     * placemark is read. The schema columns appended to 'Values' here are the ones
     * addTrackPlacemark later finds by name and fills in the same order.
     */
    private static Model createTrackModel(KMLFile kml) {
        /* ************************* */
        /* * Create the track model  */
        /* ************************* */
        
        //-- Create the model definition.
        ModelDefinition trackModelDef = new ModelDefinition(Numbers.intToLong(4), "Tracks", coordinateModel, 5, 1);

        //-- add the attribute set 'Attributes'. It contains the common attributes etc...
        AttributeSetDefinition asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        asd.add(new AttributeDefinition(ATTRIBUTE_ID, null, 8, null));
        asd.add(new AttributeDefinition(ATTRIBUTE_NAME, null, 8, null));
        asd.add(new AttributeDefinition(ATTRIBUTE_DESCRIPTION, null, 8, null));
        asd.add(new AttributeDefinition(ATTRIBUTE_SNIPPET, null, 8, null));
        asd.add(new AttributeDefinition(ATTRIBUTE_WHEN, null, 8, null));
        trackModelDef.addAttributeSet(asd);

        //-- add the attribute set 'Values'. It contains the measures (one attribute set instance per measure)
        asd = new AttributeSetDefinition(Numbers.addLongInt(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, 1), "Values");
        asd.add(new AttributeDefinition(ATTRIBUTE_WHEN, null, 8, "datetime")); // kml_when
        asd.add(new AttributeDefinition(ATTRIBUTE_HEADING, null, 7, null)); // kml_heading
        asd.add(new AttributeDefinition(ATTRIBUTE_TILT, null, 7, null)); // kml_tilt
        asd.add(new AttributeDefinition(ATTRIBUTE_ROLL, null, 7, null)); // kml_roll
        trackModelDef.addAttributeSet(asd);

        //-- add some schema driven extendeddata fields.
        // --- Loop through all schemas to detect what are the 'Field' names and their displayed name.
        if( kml.getFeature() instanceof KMLDocument ) {
            // Schemas are read only when the root feature is a Document; any other root gets no
            // schema columns.
            for(Schema s : ((KMLDocument)kml.getFeature()).getSchemas()) {
                for(SimpleArrayField simpleArrayField : s.getSimpleArrayFields()) {
                    // --- Add an AttributeDefinition in attributes of type 'Values' for each field.
                    System.out.println(schemaPrefix + s.getId()+"_"+simpleArrayField.getName());
                    // The column type comes from the schema's declared type for the field, and the
                    // field's display name becomes the user name.
                    AttributeDefinition attDef = new AttributeDefinition(schemaPrefix + s.getId()+"_"+simpleArrayField.getName(), null, s.getAttributeTypeForField(simpleArrayField.getName()), null);
                    attDef.setUserName(simpleArrayField.getDisplayName());
                    asd.add(attDef);
                }
            }
        }

        /* ********************************* */
        /* * Create the track model/layer    */
        /* ********************************* */
        Model trackModel = Model.create(trackModelDef);

        return trackModel;
    }

    /**
     * Depth-first walk that appends placemarks in document order and descends into every
     * container; features that are neither containers nor placemarks add nothing, and neither does
     * a null feature.
     */
    private static void collectPlacemarks(Feature f, List<Placemark> values) {

        if( f instanceof Container ) {
             Container c = (Container)f;
             for( Feature f2 : c.getFeatures() ) {
                 collectPlacemarks(f2,values);
             }
        }
        else if( f instanceof Placemark ) {
            values.add((Placemark)f);
        }
    }

    /**
     * Same depth-first walk as collectPlacemarks, but it gathers network links; this class only
     * counts them and does not load their targets.
     */
    private static void collectNetworkLinks(Feature f, List<NetworkLink> values) {

        if( f instanceof Container ) {
             Container c = (Container)f;
             for( Feature f2 : c.getFeatures() ) {
                 collectNetworkLinks(f2,values);
             }
        }
        else if( f instanceof NetworkLink ) {
            values.add((NetworkLink)f);
        }
    }

    /**
     * Add a placemark to the correct model based on its geometry type.
     */
    public static void addPlacemark(KMLFile kf, Placemark p, Geometry g, Model polygonsModel, Model linesModel, Model pointsModel, Model tracksModel) {
        // A null geometry is skipped with only a debug message, and this includes a null child
        // reached through a multi-geometry.
        if( g==null ) {
            Message.printDebug("Read", "Skipping placemark because geometry is not defined.");
            return;
        }

        if( g instanceof LineString ) {
            LineString l = (LineString)g;

            SPath spath = new SPath(coordinateModel);

            SPart spart = new SPart(coordinateModel);
            // Uses the part's coordinate count, not a loop index, to choose between moveTo and
            // lineTo.
            for (Coordinate coordinate : l.getCoordinates()) {
                if (spart.getCoordinateCount() == 0) {
                    spart.moveTo(coordinate);
                }
                else {
                    spart.lineTo(coordinate);
                }
            }

            //-- Time primitive (used for ATTRIBUTE_WHEN)
            String when = null;
            if (p.getTimePrimitive() instanceof TimeStamp) {
                TimeStamp ts = (TimeStamp) p.getTimePrimitive();
                when = AttributeContentTypes.DATETIME_FORMAT.format(ts.getTime());
            }

            //-- Only add the line if it has at least two segments.
            if( spart.getSegmentCount()>=2 ) {
                spath.addPart(spart);
            }

            // When the segment check fails the path has no part, so no object is created and no
            // warning is logged.
            if( spath.getPartCount()!=0 ) {
                SpatialLine line = new SpatialLine(spath);
                int objectIndex = linesModel.getObjectCount();
                SpatialInformationObject spatialObject = new SpatialInformationObject(Numbers.intToLong(objectIndex + 1), line, null);
                Message.print("Read", "Bounds:" + spatialObject.getSpatialObjectBounds());
                linesModel.addObject(spatialObject, true);

                Object[] values = {
                        p.getId(),           // kml_id
                        p.getName(),         // kml_name
                        p.getDescription(),  // kml_description
                        p.getSnippet(),      // kml_snippet
                        when                 // kml_when
                };

                AttributeSet atts = AttributeSet.create(linesModel.getDefinition().getAttributeSet(0), Numbers.intToLong(0), values, true);

                spatialObject.addAttributeSet(atts);
            }
        }
        else if( g instanceof Point ) {
            Point pt1 = (Point)g;
            Point pt2 = pt1;

            Coordinate[] coords = pt2.getCoordinates();

            // A point with null coordinates is skipped with a warning; otherwise the whole
            // coordinate array is given to the spatial point.
            if( coords!=null ) {
                SpatialPoint spoint = new SpatialPoint(coordinateModel, coords);
                SpatialInformationObject so = new SpatialInformationObject(Numbers.intToLong(pointsModel.getObjectCount()+1), spoint, null);
                pointsModel.addObject(so, true);

                //-- Time primitive (used for ATTRIBUTE_WHEN)
                String when = null;
                if( p.getTimePrimitive() instanceof TimeStamp ) {
                    TimeStamp ts = (TimeStamp)p.getTimePrimitive();
                    when = AttributeContentTypes.DATETIME_FORMAT.format(ts.getTime());
                }

                Object[] objects = {
                        p.getId(),           // kml_id
                        p.getName(),         // kml_name
                        p.getDescription(),  // kml_description
                        p.getSnippet(),      // kml_snippet
                        when                 // kml_when
                };

                AttributeSet as = AttributeSet.create(pointsModel.getDefinition().getAttributeSet(0), Numbers.intToLong(0), objects, true);
                so.addAttributeSet(as);
            }
            else {
                Message.printWarning("Read", "Cannot add point : coordinates is null.");
            }
        }
        else if( g instanceof Polygon ) {
            addPolygonPlacemark(p, (Polygon)g, polygonsModel);
        }
        else if( g instanceof MultiGeometry ) {
            MultiGeometry mg = (MultiGeometry)g;
            // Each child geometry goes back through this method with the same placemark. A
            // multi-geometry of a point and a polygon therefore gives one point object and one
            // polygon object that share id, name and time stamp, and nested multi-geometries
            // recurse further.
            for( Geometry g2 : mg.getGeometries() ) {
                addPlacemark(kf,p,g2,polygonsModel,linesModel,pointsModel, tracksModel);
            }
        }
        else if( g instanceof Track ) {
            addTrackPlacemark(kf, p, (Track)g, tracksModel);
        }
        else if( g instanceof MultiTrack ) {
            MultiTrack mt = (MultiTrack)g;

            //-- Traverse the list of tracks
            List<Track> tracks1;
            // A null track list adds nothing; otherwise each track becomes its own object in the
            // tracks model, and every one carries the placemark's attributes.
            if( (tracks1 = mt.getTracks())!=null ) {
                for(Track lt : tracks1) {
                    addTrackPlacemark(kf, p, lt, tracksModel);
                }
            }
        }
        else {
            // Geometry types not handled above are reported by element name and dropped.
            Message.print("Read", "Cannot add placemark with geometry type '"+g.getElementName()+"'");
        }
    }

    /**
     * Returns the four models in a fixed order (lines, points, polygons, tracks), which callers
     * index by position; their model ids are 1, 2, 3 and 4 respectively. Placemarks are collected
     * and every model is created before any placemark is distributed, so each target model exists
     * when addPlacemark needs it.
     */
    public static Model[] readModels(KMLFile kf) throws Exception {
        /* *************************** */
        /* * Collect the network links */
        /* *************************** */
        kf.getNetworkLinkControl();

        List<NetworkLink> networkLinks = new ArrayList<NetworkLink>();
        // Network links are gathered only so that their number can be reported.
        collectNetworkLinks(kf.getFeature(),networkLinks);
        Message.print("Read", "Found "+networkLinks.size()+" NetworkLinks");

        /* *********************** */
        /* * Collect placemarks   */
        /* *********************** */

        //-- Collect all placemark objects in the KML document
        List<Placemark> placemarks = new ArrayList<Placemark>();
        // Placemarks are processed in this depth-first document order, which decides the object
        // ids each one receives.
        collectPlacemarks(kf.getFeature(),placemarks);

        Message.print("Read", "Found "+placemarks.size()+" Placemarks");

        /* ******************************* */
        /* * Create the polygons model     */
        /* ******************************* */

        //-- Create the model definition.
        ModelDefinition polygonModelDef = new ModelDefinition(Numbers.intToLong(3), "Polygon", coordinateModel, 6, 2);

        //-- add the attribute set 'Attributes'. It contains the common attributes etc...
        AttributeSetDefinition polygonAttSetDef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        polygonAttSetDef.add(new AttributeDefinition(ATTRIBUTE_ID, null, 8, null));
        polygonAttSetDef.add(new AttributeDefinition(ATTRIBUTE_NAME, null, 8, null));
        polygonAttSetDef.add(new AttributeDefinition(ATTRIBUTE_DESCRIPTION, null, 8, null));
        polygonAttSetDef.add(new AttributeDefinition(ATTRIBUTE_SNIPPET, null, 8, null));
        polygonAttSetDef.add(new AttributeDefinition(ATTRIBUTE_WHEN, null, 8, null));
        polygonModelDef.addAttributeSet(polygonAttSetDef);

        /* ******************************* */
        /* * Create the polygons model     */
        /* ******************************* */
        Model polygonsModel = Model.create(polygonModelDef);

        /* ******************************** */
        /* * Create the line strings model  */
        /* ******************************** */

        //-- Create the model definition.
        ModelDefinition linesModelDef = new ModelDefinition(Numbers.intToLong(1), "LineStrings", coordinateModel, 5, 1);

        //-- add the attribute set 'Attributes'. It contains the common attributes etc...
        AttributeSetDefinition linesAttSetDef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        linesAttSetDef.add(new AttributeDefinition(ATTRIBUTE_ID, null, 8, null));
        linesAttSetDef.add(new AttributeDefinition(ATTRIBUTE_NAME, null, 8, null));
        linesAttSetDef.add(new AttributeDefinition(ATTRIBUTE_DESCRIPTION, null, 8, null));
        linesAttSetDef.add(new AttributeDefinition(ATTRIBUTE_SNIPPET, null, 8, null));
        linesAttSetDef.add(new AttributeDefinition(ATTRIBUTE_WHEN, null, 8, null));
        linesModelDef.addAttributeSet(linesAttSetDef);

        //-- create the line string model/layer
        Model linesModel = Model.create(linesModelDef);

        /* ********************************* */
        /* * Create the Points placemarks     */
        /* ********************************* */

        ModelDefinition pointsModelDef = new ModelDefinition(Numbers.intToLong(2), "Points", coordinateModel, 1, 0);

        //-- add the attribute set 'Attributes'. It contains the common attributes etc...
        AttributeSetDefinition pointsAttSetDef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        pointsAttSetDef.add(new AttributeDefinition(ATTRIBUTE_ID, null, 8, null));
        pointsAttSetDef.add(new AttributeDefinition(ATTRIBUTE_NAME, null, 8, null));
        pointsAttSetDef.add(new AttributeDefinition(ATTRIBUTE_DESCRIPTION, null, 8, null));
        pointsAttSetDef.add(new AttributeDefinition(ATTRIBUTE_SNIPPET, null, 8, null));
        pointsAttSetDef.add(new AttributeDefinition(ATTRIBUTE_WHEN, null, 8, null));
        pointsModelDef.addAttributeSet(pointsAttSetDef);

        //-- create the points model/layer
        Model pointsModel = Model.create(pointsModelDef);

        // Unlike the other three models, the track model depends on the file's schemas, so its own
        // method builds it from the same file.
        Model trackModel = createTrackModel(kf);

        /* **********************************************/
        /* * Add the placemarks in the different models */
        /* ******************************************** */
        for(Placemark p : placemarks) {
            Geometry g = p.getGeometry();
            // Each placemark's geometry goes to the model that matches its type; through a
            // multi-geometry, one placemark can add objects to several models.
            addPlacemark(kf,p,g,polygonsModel,linesModel,pointsModel, trackModel);
        }

        // These counts list each child of a multi-geometry and each track of a multi-track as a
        // separate object.
        Message.print("Read", "Read "+polygonsModel.getObjectCount()+" polygons.");
        Message.print("Read", "Read "+linesModel.getObjectCount()+" linestrings.");
        Message.print("Read", "Read "+pointsModel.getObjectCount()+" points.");
        Message.print("Read", "Read "+trackModel.getObjectCount()+" tracks.");

        return new Model[]{linesModel, pointsModel, polygonsModel, trackModel};
    }
}
