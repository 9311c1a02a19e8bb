/*
 * Reads every model of a DGN file through a native library and turns the listed elements into
 * in-memory models wrapped in a data-set. openDataSet calls readModels, which opens the file under
 * the library lock, decodes the JSON lists of models and schema classes, then creates one reader
 * instance per DGN model and passes it as the callback to the native element listing. Each
 * callback decodes one element's JSON, builds a point, line or area geometry, fills an
 * attribute-set from the element's class, and adds an object to a per-class, per-geometry model
 * created on first use. After each listing readModels collects those models from the class
 * readers, may add one empty fallback model, and finally closes the file.
 */
package com.torvibex.orbitx.driver.dgn;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.counter.Counter;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;
import com.sun.jna.WString;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A helper class to read the DGN models, the DGN objects and DGN geometries.
 */
class DGNModelReader implements LibDgnPlatformSDK.ListDgnElementsCallback {

    /** The counter used to allocate unique IDs when creating objects and models. */
    private Counter counter;

    /** The key describing the current model. */
    private DataKey modelKey;

    /** The current model name. */
    private String modelName;

    /** The keys of usable DGN classes, mapped with their qualified names. */
    private TreeMap<String,DataKey> classKeys;

    /** The current class readers, mapped with their qualified class names. */
    private TreeMap<String,DGNClassReader> classReaders;

    /** The element count, incremented each time an element-info-callback occurs. */
    private int elementCount;

    /** The object count, incremented each time an orbit-object is created. */
    private int objectCount;

    /** An overview of element types that did not produce an orbit-object. */
    private TreeMap<Integer,Integer> unsupportedTypeCounts;

    /**
     * Create a new Model-Reader for the given model and DGN-Class keys.
     *
     * @param counter The counter used to allocate unique IDs when creating objects and models.
     * @param modelKey The key describing one model.
     * @param classKeys The keys of usable DGN classes, mapped with their qualified names.
     */
    private DGNModelReader(Counter counter, DataKey modelKey, TreeMap<String,DataKey> classKeys) {
        // The counter and class-key map are shared by every reader built in readModels, so model
        // ids drawn from the counter stay distinct across all DGN models of one file.
        this.counter = counter;
        this.modelKey = modelKey;
        // The model name is read once here and is used both as the model to list natively and as
        // the prefix of each created model's name.
        this.modelName = modelKey.getChild("Name").getValue();
        this.classKeys = classKeys;
        // Class readers are cached per reader, so each DGN model gets its own set of per-class
        // output models.
        this.classReaders = new TreeMap<>();
        this.elementCount = 0;
        this.objectCount = 0;
        // Keyed by native element type, the value being how many elements of that type produced no
        // geometry; printed per model at the end of readModels.
        this.unsupportedTypeCounts = new TreeMap<>();
    }

    /**
     * The callback executed when a DGN element is found.
     *
     * @param elementInfo The complete element-info, in JSON format.
     */
    @Override
    public void elementInfoCallback(WString elementInfo) {
        // Counted before any check, so non-JSON and failing elements are included; readModels
        // tests this count after mode 0 to decide whether to list again in mode 1.
        this.elementCount++;
        String json = elementInfo.toString();
        // Anything that does not start with a brace is logged and skipped without decoding.
        if(!json.startsWith("{")) {
            Message.print("DGNModelReader", "Non-json during element-info-callback: '" + json + "'");
        }else{
            try{
                DataKey elementKey = JSON.decode(json);

                // Build a geometry from the element-info
                DataKey geometryKey = elementKey.getChild("Geometry");
                // The element type decides which geometry branch runs; a non-numeric value throws
                // NumberFormatException, which the catch at the end logs.
                int nativeType = Integer.parseInt(geometryKey.getChild("ElementType").getValue());
                SpatialObject geometry = null;
                // The dimension comes from the model, not the element: an Is3D value of "1" (any
                // case) gives 3D coordinates, anything else gives 2D.
                CoordinateModel cm = modelKey.getChild("Is3D").getValue().equalsIgnoreCase("1") ? CoordinateModel.CM_3D : CoordinateModel.CM_2D;

                // Line strings and shapes share one parse: parts Part0, Part1, ... are read in
                // order until the first index with no children, so a gap ends the scan.
                if((nativeType == DGNPlatform.ET_LINE_STRING_ELM) || (nativeType == DGNPlatform.ET_SHAPE_ELM)) {
                    SPath spath = new SPath(cm);
                    for(int index = 0; ; ++index) {
                        DataKey[] partKeys = geometryKey.getChildren("Part" + index);
                        if(partKeys.length == 0) break;
                        // Coordinates are flat x, y, z triplets; integer division drops a trailing
                        // incomplete triplet, e.g. 7 values give 2 points and the 7th value is
                        // ignored.
                        int pointCount = partKeys.length / 3;
                        Coordinate[] coordinates = new Coordinate[pointCount];
                        for(int i = 0; i < pointCount; ++i) {
                            coordinates[i] = cm.createXYZ(
                                    Double.parseDouble(partKeys[3 * i].getValue()),
                                    Double.parseDouble(partKeys[3 * i + 1].getValue()),
                                    Double.parseDouble(partKeys[3 * i + 2].getValue()));
                        }
                        spath.addPart(SPart.fromCoordinates(coordinates, false));
                    }
                    // With no parts geometry stays null, so even a line string or shape is then
                    // counted below as unsupported.
                    if(spath.getPartCount() > 0) {
                        if(nativeType == DGNPlatform.ET_LINE_STRING_ELM) geometry = new SpatialLine(spath);
                        if(nativeType == DGNPlatform.ET_SHAPE_ELM) geometry = new SpatialArea(spath);
                    }
                }
                // Point strings read only Part0; any further parts are not looked at.
                if(nativeType == DGNPlatform.ET_POINT_STRING_ELM) {
                    DataKey[] partKeys = geometryKey.getChildren("Part0");
                    int pointCount = partKeys.length / 3;
                    Coordinate[] coordinates = new Coordinate[pointCount];
                    for(int i = 0; i < pointCount; ++i) {
                        coordinates[i] = cm.createXYZ(
                                Double.parseDouble(partKeys[3 * i].getValue()),
                                Double.parseDouble(partKeys[3 * i + 1].getValue()),
                                Double.parseDouble(partKeys[3 * i + 2].getValue()));
                    }
                    // An empty or too-short Part0 (fewer than 3 values) leaves geometry null.
                    if(pointCount > 0) geometry = new SpatialPoint(cm, coordinates);
                }

                // Every element that yields no geometry, whatever its type, is tallied per type
                // and warned about; no object is created for it.
                if(geometry == null){
                    Integer count = unsupportedTypeCounts.get(nativeType);
                    if(count == null) count = 0;
                    unsupportedTypeCounts.put(nativeType, count + 1);
                    Message.printWarning("DGNModelReader", "Element[" + elementCount + "] unsupported geometry type " + nativeType + ", " + DGNPlatform.describeElementType(nativeType));
                    // The geometry key is dumped only when it has more than one child.
                    if(geometryKey.getChildCount() > 1) geometryKey.print();
                }else{
                    // Build an attribute-set matching the geometry
                    String className = elementKey.getChildValue("ClassName", "basic");
                    // Elements without a ClassName fall under "basic"; the class reader is made
                    // once per class name and cached, so its models are reused for later elements
                    // of the same class.
                    DGNClassReader classReader = classReaders.get(className);
                    if(classReader == null){
                        DataKey classKey = classKeys.get(className);
                        // An unknown class name only logs a warning; a reader is still built and
                        // cached from the null key.
                        if(classKey == null) Message.printWarning("DGNModelReader", "Element[" + elementCount + "] class '" + className + "' not found");
                        classReader = new DGNClassReader(this, classKey);
                        classReaders.put(className, classReader);
                    }
                    AttributeSetDefinition asd = classReader.getAttributeSet();
                    AttributeSet attributes = null;
                    // When the class reader gives no definition, attributes stays null and objects
                    // are created without attributes.
                    if(asd != null){
                        // First create an empty attribute-set matching the definition
                        attributes = AttributeSet.createDefault(asd, 0L);
                        // Then read the key/values set from the element-info
                        DataKey attributeSetKey = elementKey.getChild("Attributes");
                        if(attributeSetKey != null){
                            // Each attribute name is decoded before lookup; names not in the
                            // definition are skipped silently, and matching values are converted
                            // from their string form by the attribute's definition.
                            for(DataKey attributeKey : attributeSetKey.listChildren()){
                                String decodedName = DGNClassReader.decodeName(attributeKey.getName());
                                String valueString = attributeKey.getValue();
                                int index = asd.indexOf(decodedName);
                                if(index >= 0){
                                    AttributeDefinition ad = asd.get(index);
                                    attributes.setObject(asd, index, ad.valueFromString(valueString));
                                }
                            }
                        }
                    }

                    Model model = null;

                    // Output models are created lazily per class and geometry kind, named
                    // model-class-points, -lines or -areas, with an id from counter.next(); the
                    // numeric pairs 1/0, 5/1 and 6/2 match those used for the empty-model fallback
                    // in readModels.
                    if(geometry instanceof SpatialPoint){
                        if(classReader.primaryModel == null){
                            String primaryName = modelName + "-" + classReader.className + "-points";
                            classReader.primaryModel = Model.create(new ModelDefinition(counter.next(), primaryName, cm, 1, 0));
                            // The class's attribute-set definition is attached only when there is
                            // one, matching the null attributes created above.
                            if(asd != null) classReader.primaryModel.getDefinition().addAttributeSet(asd);
                            Message.print("DGNModelReader", "Added model " + classReader.primaryModel.getDefinition().getId() + " '" + classReader.primaryModel.getDefinition().getName() + "'");
                        }
                        model = classReader.primaryModel;
                    }
                    if(geometry instanceof SpatialLine){
                        if(classReader.secondaryModel == null){
                            String secondaryName = modelName + "-" + classReader.className + "-lines";
                            classReader.secondaryModel = Model.create(new ModelDefinition(counter.next(), secondaryName, cm, 5, 1));
                            if(asd != null) classReader.secondaryModel.getDefinition().addAttributeSet(asd);
                            Message.print("DGNModelReader", "Added model " + classReader.secondaryModel.getDefinition().getId() + " '" + classReader.secondaryModel.getDefinition().getName() + "'");
                        }
                        model = classReader.secondaryModel;
                    }
                    if(geometry instanceof SpatialArea){
                        if(classReader.tertiaryModel == null){
                            String tertiaryName = modelName + "-" + classReader.className + "-areas";
                            classReader.tertiaryModel = Model.create(new ModelDefinition(counter.next(), tertiaryName, cm, 6, 2));
                            if(asd != null) classReader.tertiaryModel.getDefinition().addAttributeSet(asd);
                            Message.print("DGNModelReader", "Added model " + classReader.tertiaryModel.getDefinition().getId() + " '" + classReader.tertiaryModel.getDefinition().getName() + "'");
                        }
                        model = classReader.tertiaryModel;
                    }

                    if(model == null){
                        Message.printWarning("DGNModelReader", "Could not find the model for element[" + elementCount + "]");
                    }else{
                        // Object ids are one more than the model's current object count, so an
                        // object added to a model holding no objects gets id 1.
                        SpatialInformationObject object = SpatialInformationObject.create(1 + model.getObjectCount(), geometry, attributes);
                        model.addObject(object, true);
                        objectCount++;
                    }
                }
            }catch(Exception ex){
                // Any exception while handling one element is logged with its JSON and swallowed,
                // so the callback returns normally for every Exception.
                Message.printError("DGNModelReader", ex, "Error during element-info-callback with '" + json + "'");
            }
        }
    }

    /**
     * Read all models from the given file, assuming that the file is a DGN file.
     *
     * @param filePath The path to the DGN file.
     * @return All models read from the file, or an array of length zero if there are none.
     * @throws Exception If some error occurred in the library call.
     */
    private static Model[] readModels(String filePath) throws Exception {

        // Collects models across all DGN models in the order they are added; returned as an array
        // at the end.
        ArrayList<Model> modelList = new ArrayList<>();

        // One line per lazily created output model, printed only after the file is closed and the
        // lock released; empty fallback models get no line.
        ArrayList<String> descriptionList = new ArrayList<>();

        LibDgnPlatformSDK lib = LibHost.getLibInstance();

        // All native library calls are made while holding the library lock
        synchronized(LibHost.LIB_CALL_LOCK){
            // The wrapper version is queried before opening, so it is logged even if opening
            // fails.
            Message.print("DGNModelReader", "Opening DGN file '" + filePath + "' with SDK wrapper " + lib.GetWrapperVersion());
            long fileHandle = lib.OpenDgnFile(new WString(filePath));
            // The try starts after the handle is obtained so the finally always closes it, even
            // when decoding or listing throws.
            try{
            Message.print("DGNModelReader", "Opened file: " + fileHandle);

            Message.print("DGNModelReader", "Listing models");
            WString json = lib.ListDgnModels(fileHandle);
            // Each child of the decoded models key describes one DGN model and is handed to its
            // own reader below.
            DataKey modelsKey = JSON.decode(json.toString());
            Message.print("DGNModelReader", "Found " + modelsKey.getChildCount() + " models");

            // List all schemas and collect their classes
            Message.print("DGNModelReader", "Listing schemas");
            json = lib.ListDgnSchemas(fileHandle);
            DataKey schemasKey = JSON.decode(json.toString());
            Message.print("DGNModelReader", "Found " + schemasKey.getChildCount() + " schemas");


            // Get the first schema name if there is one.
            String firstSchemaName = null;
            // Only the first schema's name is kept; it drives the empty-model fallback and stays
            // null when there are no schemas.
            if(schemasKey.getChildCount() > 0){
                DataKey firstSchemaKey = schemasKey.getChildAt(0);
                String schemaName = firstSchemaKey.getChildValue("SchemaName", null);
                firstSchemaName = schemaName;
            }
            Message.print("DGNModelReader", "First schema name is '" + firstSchemaName + "'");

            // Classes from all schemas go into one map keyed by qualified name; a name repeated in
            // a later schema replaces the earlier entry, and TreeMap order decides which class the
            // fallback treats as first.
            TreeMap<String,DataKey> classKeyMap = new TreeMap<>();
            for(DataKey schemaKey : schemasKey.listChildren()){
                String schemaName = schemaKey.getChildValue("SchemaName", "");
                Message.print("DGNModelReader", "Checking schema '" + schemaName + "'");
                for(DataKey classKey : schemaKey.getChildren("Classes")){
                    String qualifiedClassName = classKey.getChild("Name").getValue();
                    classKeyMap.put(qualifiedClassName, classKey);
                    Message.print("DGNModelReader", "Found schema class '" + qualifiedClassName + "'");
                }
            }
            Message.print("DGNModelReader", "Found " + classKeyMap.size() + " classes");

            // Scan all models that can be found
            Counter counter = new Counter(1, 1);

            int totalPointCount = 0;
            int totalLineCount = 0;
            int totalAreaCount = 0;

            // Each DGN model gets a fresh reader, sharing the counter and the class map, which is
            // passed to the native listing as the callback.
            for(DataKey modelKey : modelsKey.listChildren()){
                DGNModelReader modelReader = new DGNModelReader(counter, modelKey, classKeyMap);
                Message.print("DGNModelReader", "Reading model '" + modelReader.modelName + "'");
                // First try EC elements (mode 0)
                WString result = lib.ListDgnElements(fileHandle, new WString(modelReader.modelName), 0, modelReader);
                Message.print("DGNModelReader", "Read " + modelReader.elementCount + " EC elements, created " + modelReader.objectCount + " objects");
                LibHost.isMethodCallOK(result, "ListDgnElements(mode0)");
                // Then (only if no EC element found) try non-EC elements
                if(modelReader.elementCount == 0){
                    Message.print("DGNModelReader", "No EC elements found, now reading all basic elements");
                    // Mode 1 runs only when mode 0 triggered no callback at all, reusing the same
                    // reader so its counts and caches continue.
                    result = lib.ListDgnElements(fileHandle, new WString(modelReader.modelName), 1, modelReader);
                    LibHost.isMethodCallOK(result, "ListDgnElements(mode1)");
                    Message.print("DGNModelReader", "Read " + modelReader.elementCount + " Non-EC elements, created " + modelReader.objectCount + " objects");
                }

                // For each model, check the primary/secondary/tertiary models of all DGN-Classes

                int modelCount = 0;

                // Class readers come out in class-name order; for each, its point, line and area
                // models are added in that order, and their object counts feed the file totals.
                for(DGNClassReader classReader : modelReader.classReaders.values()){
                    if(classReader.primaryModel != null){
                        modelList.add(classReader.primaryModel);
                        descriptionList.add("Point model '" + modelReader.modelName + "', class '" + classReader.className + "', object count " + classReader.primaryModel.getObjectCount());
                        totalPointCount += classReader.primaryModel.getObjectCount();
                        modelCount++;
                    }
                    if(classReader.secondaryModel != null){
                        modelList.add(classReader.secondaryModel);
                        descriptionList.add("Line model '" + modelReader.modelName + "', class '" + classReader.className + "', object count " + classReader.secondaryModel.getObjectCount());
                        totalLineCount += classReader.secondaryModel.getObjectCount();
                        modelCount++;
                    }
                    if(classReader.tertiaryModel != null){
                        modelList.add(classReader.tertiaryModel);
                        descriptionList.add("Area model '" + modelReader.modelName + "', class '" + classReader.className + "', object count " + classReader.tertiaryModel.getObjectCount());
                        totalAreaCount += classReader.tertiaryModel.getObjectCount();
                        modelCount++;
                    }
                }

                // If no model was added and there is at least one schema (and one class), add an empty model
                if((modelCount == 0) && (firstSchemaName != null) && (classKeyMap.size() > 0)){
                    // Read an empty model from the schema name
                    Message.print("DGNModelReader", "Trying to add an empty model, the schema name is '" + firstSchemaName + "'");
                    // Find the geometry, model-kind and dimension from the first schema name
                    int geometryType = 0;
                    // If no schema name below matches, geometryType stays 0, which later blocks
                    // creating the model.
                    int modelKind = 0;
                    String typeName = "";
                    int modelDimension = 2;
                    // Names are compared ignoring case; each match sets the same geometry/kind
                    // pair used for lazily created models, e.g. ModelLine3D gives 5/1, a "lines"
                    // suffix and a 3D coordinate model.
                    if(firstSchemaName.equalsIgnoreCase("ModelPoint2D")) { geometryType = 1; modelKind = 0; typeName = "points"; modelDimension = 2; }
                    if(firstSchemaName.equalsIgnoreCase("ModelPoint3D")) { geometryType = 1; modelKind = 0; typeName = "points"; modelDimension = 3; }
                    if(firstSchemaName.equalsIgnoreCase("ModelLine2D"))  { geometryType = 5; modelKind = 1; typeName = "lines"; modelDimension = 2; }
                    if(firstSchemaName.equalsIgnoreCase("ModelLine3D"))  { geometryType = 5; modelKind = 1; typeName = "lines";  modelDimension = 3; }
                    if(firstSchemaName.equalsIgnoreCase("ModelArea2D"))  { geometryType = 6; modelKind = 2; typeName = "areas"; modelDimension = 2; }
                    if(firstSchemaName.equalsIgnoreCase("ModelArea3D"))  { geometryType = 6; modelKind = 2; typeName = "areas"; modelDimension = 3; }
                    // Find the attribute-set from the first class
                    DataKey firstClassKey = classKeyMap.get(classKeyMap.firstKey());
                    // The first class in name order supplies the attribute-set; this reader is
                    // temporary and is not added to the cache.
                    DGNClassReader classReader = new DGNClassReader(modelReader, firstClassKey);
                    AttributeSetDefinition asd = classReader.getAttributeSet();
                    // The empty model is only made when the class has a definition and the schema
                    // name was recognised; otherwise this DGN model contributes nothing.
                    if((asd != null) && (geometryType != 0)){
                        String modelName = modelReader.modelName + "-" + classReader.className + "-" + typeName;
                        CoordinateModel cm = modelDimension == 3 ? CoordinateModel.CM_3D : CoordinateModel.CM_2D;
                        Model model = Model.create(new ModelDefinition(counter.next(), modelName, cm, geometryType, modelKind));
                        model.getDefinition().addAttributeSet(asd);
                        modelList.add(model);
                        Message.print("DGNModelReader", "Added empty model " + model.getDefinition().getId() + " '" + model.getDefinition().getName() + "'");
                    }
                }

                // List count of unsupported element-types
                Message.print("DGNModelReader", "Invalid element type overview:");
                // Types are listed in ascending numeric order since the map is a TreeMap.
                for(Integer nativeType : modelReader.unsupportedTypeCounts.keySet()){
                    Message.print("DGNModelReader", "Element type " + nativeType + " (" + DGNPlatform.describeElementType(nativeType) + ") instance count " + modelReader.unsupportedTypeCounts.get(nativeType));
                }

            }

            Message.print("DGNModelReader", "Read " + modelList.size() + " models");
            Message.print("DGNModelReader", "Read " + totalPointCount + " points");
            Message.print("DGNModelReader", "Read " + totalLineCount + " lines");
            Message.print("DGNModelReader", "Read " + totalAreaCount + " areas");

            }finally{
                // Closing runs in finally, so the handle is released on both success and failure;
                // the native result is only logged.
                Message.print("DGNModelReader", "Closed file: " + lib.CloseDgnFile(fileHandle));
            }
        }

        // The summary is printed after the lock is released.
        Message.print("DGNModelReader", "Created " + modelList.size() + " models:");

        for(String description : descriptionList) Message.print("DGNModelReader", " " + description);

        // An empty list gives a zero-length array, never null.
        return modelList.toArray(new Model[0]);

    }

    /**
     * Open the given file as a data-set for TorviBex to use it.
     *
     * @param filePath The DGN file path.
     * @return A data-set located in memory, filled with all readable models of the DGN file, or null if there are no models.
     * @throws Exception In case of error at some point.
     */
    static MemoryDataSet openDataSet(String filePath) throws Exception {
        // No readable model means no data-set: null is returned instead of an empty one.
        Model[] models = readModels(filePath);
        if(models.length == 0) return null;
        DataSetDescription dataSetDescription = new DataSetDescription(filePath);
        DataSetPermissions dataSetPermissions = DataSetPermissions.FULL;
        // The legend is built from the definitions of all read models, including empty fallback
        // ones.
        Legend legend = Legend.createDefault(dataSetDescription, Model.getDefinitions(models));
        Properties properties = new Properties();
        String sourceInfo = filePath;
        // The file path serves both as the description and as the source info; properties are
        // empty.
        return new MemoryDataSet(dataSetDescription, dataSetPermissions, models, legend, sourceInfo, properties, null);
    }

}
