package com.torvibex.plugin.wfs.orbit;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.AbstractDataSet;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.DefaultDataSet;
import com.torvibex.orbit.core.dataset.ServerDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.RestrictedModel;
import com.torvibex.orbit.core.model.SingleModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.object.spatial.restriction.ViewRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.core.table.LocalAttributeTableManager;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.AddObject;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.plugin.gml.model.GMLGeometryParserSettings;
import com.torvibex.plugin.gml.model.GMLGeometryPropertyType;
import com.torvibex.plugin.ogc.model.OGCPosition2D;
import com.torvibex.plugin.schema.model.SchemaComplexContent;
import com.torvibex.plugin.schema.model.SchemaComplexType;
import com.torvibex.plugin.schema.model.SchemaElement;
import com.torvibex.plugin.schema.model.SchemaExtension;
import com.torvibex.plugin.schema.model.SchemaSequence;
import com.torvibex.plugin.schema.model.SchemaSimpleContent;
import com.torvibex.plugin.wfs.model.WFSFeature;
import com.torvibex.plugin.wfs.model.WFSFeatureCollection;
import com.torvibex.plugin.wfs.model.WFSFeatureDescription;
import com.torvibex.plugin.wfs.model.WFSFeatureType;
import com.torvibex.plugin.wfs.model.WFSSpatialAttribute;
import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wfs.request.WFSDescribeFeatureType;
import com.torvibex.plugin.wfs.request.WFSGetFeature;
import com.torvibex.plugin.wfs.request.WFSOperationContext;
import com.torvibex.plugin.wsc.model.WSCWGS84BoundingBox;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.collection.BidirectionalMap;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * Dataset for one WFS feature type of a group. Construction describes the feature type, building
 * the model and legend; features are then fetched with GetFeature per view or from a static cache,
 * and feature ids are mapped to integer object ids.
 */
public final class WFSDataSet extends AbstractDataSet implements ServerDataSet {

    /**
     * Parent dataset group.
     */
    private WFSDataSetGroup group;

    /**
     * WSC feature type description, where the name of the feature type is
     * encoded.
     */
    private WFSFeatureType featureType;

    /**
     * Dataset description.
     */
    private DataSetDescription description;

    /**
     * DescribeFeatureType response, where the full parameters of the feature
     * type are listed.
     */
    private WFSFeatureDescription featureDescription;

    /**
     * The element describing the spatial attribute of this feature.
     */
    private SchemaElement spatialElement;

    /**
     * Default CRS for requests, overrides the default in the feature type.
     */
    private String defaultCRS;

    /**
     * Default filters, configured at the dataset level.
     */
    private ArrayList<Filter> defaultFilters;

    /**
     * When enabled, the combined filters are sent with GetFeature.
     */
    private boolean allowFilters;

    /**
     * When enabled, the WFS result is cached statically in memory and returned
     * even
     * if the view changes.
     */
    private boolean staticContent;

    /**
     * When enabled, all GetFeature requests will ignore the CRS of the view
     * and use the default SRS of the feature type instead.
     */
    private boolean fetchUsingDefaultSRS;

    /**
     * Cached results of GetFeature requests per CRS, used in static content mode.
     */
    private TreeMap<String, SpatialInformationObject[]> staticContentCache;

    /**
     * A model definition, build by mapping attributes when calling
     * DescribeFeatureType and then fetch features.
     */
    private ModelDefinition modelDefinition;
    /**
     * WFS Legend
     */
    private Legend legend;
    /**
     * The object is closed
     */
    private boolean closed;

    /**
     * External name, as user selected on dataset creation.
     */
    private String externalName;

    /**
     * GML geometry property type name of the spatial attribute.
     */
    private String spatialType;

    /**
     * Id map to map from feature id's to objects id's
     */
    private BidirectionalMap<String, Integer> featureIdMap;

    /**
     * Next object id
     */
    private int nextObjectId = 1;

    /**
     * Promise that will resolve the dataset when it is initialized.
     */
    private APromise<WFSDataSet> readyPromise;

    /**
     * Bounds of the dataset.
     */
    private SpatialBounds bounds;

    /**
     * Create a new WFS dataset, and the required spatial structure.
     *
     * @param group       Parent group.
     * @param featureType Feature type.
     * @param description WSC dataset description.
     */
    WFSDataSet(final WFSDataSetGroup group, final WFSFeatureType featureType, final DataSetDescription description) throws Exception {
        // Fields are assigned before initialize, which reads the group, feature type and
        // description and settles the ready promise.
        this.group = group;
        this.featureType = featureType;
        this.description = description;
        this.featureDescription = null;
        this.spatialElement = null;
        this.defaultCRS = null;
        this.defaultFilters = new ArrayList<>();
        this.allowFilters = false;
        this.staticContent = false;
        this.staticContentCache = null;
        this.modelDefinition = null;
        this.legend = null;
        this.closed = false;
        this.externalName = null;
        // Defaults
        this.spatialType = null;
        // These later assignments are the ones that take effect: filters on, static content off.
        this.allowFilters = true;
        this.staticContent = false;
        // The cache and id map exist from construction, because getFeatures and the id lookups
        // synchronize on them.
        this.staticContentCache = new TreeMap<>();
        this.featureIdMap = new BidirectionalMap<>();
        // The promise is created before initialize, which resolves or rejects it before the
        // constructor returns.
        this.readyPromise = new APromise<>();
        // Initialize dataset
        initialize();
    }
    /*
     Basic
     */

    /**
     * Return the namespace of the feature type.
     *
     * @return Feature type namespace.
     */
    public final String getTypeNamespace() {
        // featureDescription is set by initialize, so this works only on a constructed dataset.
        return this.featureDescription.getTargetNamespace();
    }

    /**
     * Return a namespace prefix (locally controlled) that points to the type
     * namespace.
     *
     * @return Namespace prefix.
     */
    public final String getTypeNamespacePrefix() {
        // This is a fixed local prefix, independent of the prefix the server uses.
        return "ns";
    }

    /**
     * Return the name of the feature type, without its namespace prefix when
     * the group removes namespaces.
     *
     * @return Feature type name.
     */
    public final String getTypeName() {
        // The stripped name is used only when the group asks for it. It is sent in
        // DescribeFeatureType and GetFeature.
        if (this.group.getFlagRemoveNamespaces()) {
            return XMLUtil.stripPrefix(this.featureType.getName());
        } else {
            return this.featureType.getName();
        }
    }

    /*
     MODEL MAPPING
     Code to take an element definition, and convert it into
     a MODEL of the MODEL definition.
     */

    /**
     * Return an orbit type, as described in AttributeDefinition, according to
     * the given type. Some types require definitions of the element (which may
     * inline definitions) and the document definition (to find external
     * definition).
     *
     * @param type        Schema type.
     * @param element     Parent element.
     * @param description Parent document.
     * @return An orbit type code (1 boolean, 4 integer, 7 float, 8 string), or 0 if unsupported.
     */
    private static int typeCodeOf(final String type, final SchemaElement element, final WFSFeatureDescription description) {
        // The prefix is dropped and matching ignores case, so "xs:string" and "xsd:string" both
        // give 8. Date, time and binary types are kept as strings.
        String typeName = XMLUtil.stripPrefix(type);
        if (typeName.equalsIgnoreCase("string")) {
            return 8;
        }
        if (typeName.equalsIgnoreCase("decimal")) {
            return 7;
        }
        if (typeName.equalsIgnoreCase("integer")) {
            return 4;
        }
        if (typeName.equalsIgnoreCase("float")) {
            return 7;
        }
        if (typeName.equalsIgnoreCase("double")) {
            return 7;
        }
        if (typeName.equalsIgnoreCase("boolean")) {
            return 1;
        }
        if (typeName.equalsIgnoreCase("date")) {
            return 8;
        }
        if (typeName.equalsIgnoreCase("time")) {
            return 8;
        }
        if (typeName.equalsIgnoreCase("dateTime")) {
            return 8;
        }
        if (typeName.equalsIgnoreCase("dateTime")) {
            return 8;
        }
        if (typeName.equalsIgnoreCase("base64Binary")) {
            return 8;
        }
        if (typeName.equalsIgnoreCase("hexBinary")) {
            return 8;
        }
        if (typeName.equalsIgnoreCase("int")) {
            return 4;
        }
        // Exploration of the type. Check if there is an inline definition.
        SchemaElement ilc, res;
        int indirect;
        if (element != null) {
            // An inline simpleType restriction is resolved through its base. The recursion passes
            // a null element, so only named types and global complex types are searched.
            if ((ilc = element.getChild("simpleType")) != null) {
                if ((res = ilc.getChild("restriction")) != null) {
                    if ((indirect = typeCodeOf(res.getAttribute("base"), null, description)) != 0) {
                        return indirect;
                    }
                }
            }
        }
        // Explore global types.
        SchemaComplexType gt;
        SchemaSimpleContent gc;
        SchemaExtension ext;
        // A global complex type with simple content maps through the base of its extension. The
        // lookup uses the type as given, prefix included.
        if ((gt = description.findComplexType(type)) != null) {
            if ((gc = gt.getSimpleContent()) != null) {
                if ((ext = gc.getExtension()) != null) {
                    if ((indirect = typeCodeOf(ext.getBase(), null, description)) != 0) {
                        return indirect;
                    }
                }
            }
        }
        // Default
        return 0;
    }

    /**
     * Find the spatial element of a schema definition. The element should
     * initially be the root element specified in the DescribeFeatureType
     * response; sequences and complex content extensions are searched
     * recursively.
     *
     * @param gfd     Feature description.
     * @param element Feature element.
     * @return Spatial element identified, or null.
     */
    public static SchemaElement findSpatialElement(final WFSFeatureDescription gfd, final SchemaElement element) {
        SchemaComplexType gt;
        SchemaElement[] cs;
        SchemaElement child;
        Message.print("WFSDataSet", "Finding spatial attribute in element of type " + element.getType() + " (ref=" + element.getRef() + ")");
        // The ref is resolved before the type is read.
        element.resolveRef(gfd);
        // Check for spatial attribute.
        String typeName = XMLUtil.stripPrefix(element.getType());
        // A type that sanitize recognises as a GML geometry property is the spatial element
        // itself.
        if (GMLGeometryPropertyType.sanitize(typeName, null) != null) {
            return element;
        }
        // Else, check for complex types ?
        if ((gt = gfd.findComplexType(element.getType())) != null) {
            // Check the compositor.
            if (gt.getSequence() != null) {
                // The search is depth-first, sequence before extension, and the first match wins.
                cs = gt.getSequence().getElements();
                for (int i = 0; i < cs.length; i++) {
                    if ((child = findSpatialElement(gfd, cs[i])) != null) {
                        return child;
                    }
                }
            }
            // Check the extension.
            if (gt.getComplexContent() != null && gt.getComplexContent().getExtension() != null) {
                // The base is resolved before the extension sequence is read.
                gt.getComplexContent().getExtension().resolveBase(gfd);
                final SchemaSequence extSeq = gt.getComplexContent().getExtension().getSequence();
                cs = (extSeq != null ? extSeq.getElements() : new SchemaElement[0]);
                for (int i = 0; i < cs.length; i++) {
                    if ((child = findSpatialElement(gfd, cs[i])) != null) {
                        return child;
                    }
                }
            }
        }
        return null;
    }
    /*
     Dataset
     */

    /**
     * Fully initialize this object by describing the feature type and
     * building the model definition and legend.
     *
     * @return Self.
     */
    private WFSDataSet initialize() throws Exception {
        // Any failure rejects the ready promise and is rethrown, so both the constructor caller
        // and the promise holders see it.
        try {
            String usev;
            usev = null;
            // Use the configured server URL when the DCP URLs are ignored.
            if (this.group.getFlagIgnoreDCP()) {
                usev = this.group.getFullServerURL();
            }
            // Report request
            WFSOperationContext context;
            context = new WFSOperationContext();
            context.version = this.group.getCapabilities().getVersion();
            context.metadata = this.group.findOperation2("DescribeFeatureType");
            context.url = usev;
            final WFSDescribeFeatureType operation;
            operation = new WFSDescribeFeatureType(getTypeName());
            featureDescription = WFSDescribeFeatureType.run(this.group.getConfiguredDownloader(), context, operation);
            Message.print("WFSDataSet", "Parsing description of feature '" + this.featureType.getName() + "'");
            // Find the element that represents this feature type.
            final SchemaElement featureTypeElement, testElement;
            // The lookup uses the full feature type name, even when the request name had its
            // prefix stripped.
            featureTypeElement = this.featureDescription.findElement(this.featureType.getName());
            if (featureTypeElement == null) {
                throw new RuntimeException("WFSDataSet : Unable to find element name '" + featureType.getName() + "' in " + featureDescription.getElement());
            }
            // Now, find a valid spatial representation.
            int modelCode, mainCode;
            CoordinateModel model;
            AttributeSetDefinition atem;
            SchemaComplexType gt;
            SchemaComplexContent gcc;
            SchemaExtension ext;
            SchemaSequence seq;
            testElement = findSpatialElement(this.featureDescription, featureTypeElement);
            // Setup request.
            model = null;
            modelCode = 0;
            mainCode = 0;
            // Attributes are read only from a complexContent extension sequence of the feature
            // type; other type layouts give an empty attribute set.
            atem = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            // Check for attributes.
            if ((gt = this.featureDescription.findComplexType(featureTypeElement.getType())) != null) {
                if ((gcc = gt.getComplexContent()) != null) {
                    if ((ext = gcc.getExtension()) != null) {
                        if ((seq = ext.getSequence()) != null) {
                            SchemaElement ae;
                            SchemaElement[] ays;
                            AttributeDefinition atemdef;
                            int typeCode;
                            // Found the attributes.
                            ays = ext.getSequence().getElements();
                            for (int j = 0; j < ays.length; j++) {
                                ae = ays[j];
                                // Elements with an unsupported type (code 0) are skipped, so they
                                // never become attributes.
                                if ((typeCode = typeCodeOf(ae.getType(), ae, this.featureDescription)) != 0) {
                                    atemdef = new AttributeDefinition(ae.getName(), null, typeCode, null);
                                    atem.add(atemdef);
                                    Message.print("WFSDataSet", "Added attribute " + atemdef);
                                }
                            }
                        }
                    }
                }
            }
            // Evaluate spatial type.
            if (testElement != null) {
                // Analyze the element found.
                String typeName = XMLUtil.stripPrefix(testElement.getType());
                // If we have a generic property type, use fallback.
                if (typeName.equalsIgnoreCase("GeometryPropertyType")) {
                    // If the fallback name matches none of the checks below, spatialType stays
                    // null and initialization fails.
                    typeName = this.group.getFallbackGeometryType();
                    Message.printWarning("WFSDataSet", "Generic geometry type 'GeometryPropertyType' is not supported, using fallback : " + typeName);
                }
                // Model codes: 1 point, 5 linear, 6 areal; main codes: 0 points, 1 lines, 2 areas.
                if (typeName.equalsIgnoreCase("PointPropertyType") || typeName.equalsIgnoreCase("PointArrayPropertyType")) {
                    this.spatialElement = testElement;
                    this.spatialType = typeName;
                    Message.print("WFSDataSet", "Found a spatial point attribute");
                    model = getCoordinateModel();
                    modelCode = 1;
                    mainCode = 0;
                }
                if (typeName.equalsIgnoreCase("LineStringPropertyType") || typeName.equalsIgnoreCase("MultiLineStringPropertyType")) {
                    // Linear
                    this.spatialElement = testElement;
                    this.spatialType = typeName;
                    Message.print("WFSDataSet", "Found a spatial line attribute");
                    model = getCoordinateModel();
                    modelCode = 5;
                    mainCode = 1;
                }
                if (typeName.equalsIgnoreCase("PolygonPropertyType") || typeName.equalsIgnoreCase("MultiPolygonPropertyType")) {
                    // Areal
                    this.spatialElement = testElement;
                    this.spatialType = typeName;
                    Message.print("WFSDataSet", "Found a spatial area attribute");
                    model = getCoordinateModel();
                    modelCode = 6;
                    mainCode = 2;
                }
                if (typeName.equalsIgnoreCase("SurfacePropertyType") || typeName.equalsIgnoreCase("MultiSurfacePropertyType")) {
                    // Areal
                    this.spatialElement = testElement;
                    this.spatialType = typeName;
                    Message.print("WFSDataSet", "Found a spatial surface attribute");
                    model = getCoordinateModel();
                    modelCode = 6;
                    mainCode = 2;
                }
                if (typeName.equalsIgnoreCase("CurvePropertyType") || typeName.equalsIgnoreCase("MultiCurvePropertyType")) {
                    // Linear
                    this.spatialElement = testElement;
                    this.spatialType = typeName;
                    Message.print("WFSDataSet", "Found a spatial curve attribute");
                    model = getCoordinateModel();
                    modelCode = 5;
                    mainCode = 1;
                }
                // Set the internal model definition.
                modelDefinition = new ModelDefinition(1L, "Model", model, modelCode, mainCode);
                modelDefinition.addAttributeSet(atem);
                // Set the legend.
                legend = Legend.create();
                legend.add(LegendFactory.createDefaultModelLegend(this.description, modelDefinition));
                // Check, resolve and return self.
                if (spatialType != null) {
                    Message.print("WFSDataSet", "Created dataset for feature '" + featureType.getName() + "'");
                    this.readyPromise.resolve(this);
                    return this;
                }
            }
            // This is also reached when no spatial element was found at all.
            throw new RuntimeException("WFSDataSet : Unable to find a spatial attribute in '" + featureTypeElement.getType() + "' in " + featureDescription.getElement());
        } catch (Exception e) {
            this.readyPromise.reject(e);
            throw e;
        }
    }

    /**
     * Return the promise that resolves once the dataset is initialized.
     *
     * @return Ready promise.
     */
    final APromise<WFSDataSet> getReadyPromise() {
        // The promise is already settled when the constructor returns.
        return this.readyPromise;
    }

    /**
     * Return the external name for this dataset, which is used to replace the
     * feature type name. This is convenience method.
     *
     * @return External name.
     */
    public final String getExternalName() {
        return this.externalName;
    }

    /**
     * Set the external name of this dataset. This is convenience method.
     *
     * @param externalName External name.
     */
    public final void setExternalName(final String externalName) {
        this.externalName = externalName;
    }

    /**
     * Return a default CRS for requests.
     *
     * @return CRS, or null.
     */
    public final String getDefaultCRS() {
        return this.defaultCRS;
    }

    /**
     * Set the feature default SRS for requests.
     *
     * @param crs CRS, or null.
     */
    public final void setDefaultCRS(final String crs) {
        this.defaultCRS = crs;
    }

    /**
     * Return the correct coordinate model by looking at how the underlying
     * group is set.
     *
     * @return A coordinate model.
     */
    public final CoordinateModel getCoordinateModel() {
        // initialize stores this result in the model definition, so later changes to the group
        // flag do not alter an existing definition.
        if (this.group.is3D()) {
            return CoordinateModel.CM_3D;
        } else {
            return CoordinateModel.CM_2D;
        }
    }

    /**
     * Add a default filter at the dataset level. This is convenience method.
     *
     * @param filter Filter.
     */
    public final void addDefaultFilter(final Filter filter) {
        // All access to the default filter list is synchronized on the list itself.
        synchronized (this.defaultFilters) {
            this.defaultFilters.add(filter);
        }
    }

    /**
     * Remove a default filter at the dataset level. If the filter does not
     * exist, do nothing. This is convenience method.
     *
     * @param filter Filter.
     */
    public final void removeDefaultFilter(final Filter filter) {
        synchronized (this.defaultFilters) {
            this.defaultFilters.remove(filter);
        }
    }

    /**
     * List all the filters used by default on each query. This is convenience
     * method.
     *
     * @return Array of filters, which might be empty.
     */
    public final Filter[] listDefaultFilters() {
        synchronized (this.defaultFilters) {
            // This returns a snapshot; changing it does not change the dataset filters.
            return this.defaultFilters.toArray(new Filter[0]);
        }
    }

    /**
     * Return true if filters are sent with feature requests.
     *
     * @return True or false.
     */
    public final boolean getAllowFilters() {
        return this.allowFilters;
    }

    /**
     * Set if filters are sent with feature requests.
     *
     * @param activate True or false.
     */
    public final void setAllowFilters(final boolean activate) {
        this.allowFilters = activate;
    }

    /**
     * Return true if fetched objects do not change with the view.
     *
     * @return True or false.
     */
    public final boolean getStaticContent() {
        return this.staticContent;
    }

    /**
     * Enable or disable static content usage for this dataset. When the
     * content is static, the objects are fetched once per CRS and cached,
     * regardless of the view.
     *
     * @param activate Activation setting.
     */
    public final void setStaticContent(final boolean activate) {
        // Enabling or disabling does not clear the cache; entries stay until clearStaticContent.
        this.staticContent = activate;
    }

    /**
     * Return true if fetched objects should be retrieved in native SRS instead
     * of view SRS. Depending on the server, this might become useful if it has
     * problems with certain SRS.
     *
     * @return True in native/default SRS.
     */
    public final boolean getFetchUsingDefaultSRS() {
        return this.fetchUsingDefaultSRS;
    }

    /**
     * Enable or disable the fetching of objects in default SRS instead of view
     * SRS. Depending on the server, this might become useful if it has
     * problems with certain SRS.
     *
     * @param activate Use native SRS of the feature.
     */
    public final void setFetchUsingDefaultSRS(final boolean activate) {
        this.fetchUsingDefaultSRS = activate;
    }

    /**
     * Clear the static content. This is a convenience method.
     */
    public final void clearStaticContent() {
        // This is the same lock getFeatures holds while filling the cache.
        synchronized (this.staticContentCache) {
            this.staticContentCache.clear();
        }
        Message.print("WFSDataSet", "Cleared static content of '" + getDataSetName() + "'");
    }

    /**
     * Return the WSC feature type.
     *
     * @return Feature type.
     */
    public final WFSFeatureType getFeatureType() {
        return this.featureType;
    }

    /**
     * Return the GML feature description of the feature type.
     *
     * @return A feature description.
     */
    public final WFSFeatureDescription getFeatureDescription() {
        return this.featureDescription;
    }

    /**
     * Return the dataset description.
     *
     * @return Dataset description.
     */
    final DataSetDescription getSourceDescription() {
        return this.description;
    }

    /**
     * Return the model definition that is wrapped
     * internally in this object.
     *
     * @return Model definition.
     */
    public final ModelDefinition getModelDefinition0() {
        return this.modelDefinition;
    }

    /**
     * Parse a feature given a feature description.
     *
     * @param feature    Feature.
     * @param fd         Feature description.
     * @param type       Spatial property type.
     * @param element    Element defining the spatial attribute.
     * @param definition Model definition.
     * @param id         Object id.
     * @param model      Target CRS.
     * @param settings   Geometry parser settings.
     * @return Parsed spatial information object.
     */
    public static SpatialInformationObject parseFeature(final WFSFeature feature, final WFSFeatureDescription fd, final String type, final SchemaElement element, final ModelDefinition definition, final int id, final String model, final GMLGeometryParserSettings settings) {
        final AttributeSetDefinition atem;
        // We can create a set of linked attributes.
        atem = definition.getAttributeSet(0);
        final AttributeSet as = AttributeSet.createDefault(atem, 0L);
        for (int k = 0; k < atem.size(); k++) {
            final AttributeDefinition ad = atem.get(k);
            // The value is read from the feature child element named like the attribute
            // definition.
            final String vstr = XMLUtil.getChildValue(feature.getElement(), ad.getName());
            Object vval = ad.valueFromString(vstr);
            as.setObject(atem, k, vval);
        }
        // Now, for this feature, we can create a spatial object.
        final Element ael = XMLUtil.getChild(feature.getElement(), element.getName());
        final SpatialObject so = WFSSpatialAttribute.parse(ael, type, model, settings);
        final SpatialInformationObject sio;
        sio = new SpatialInformationObject(Numbers.intToLong(id), so, new AttributeSet[]{as});
        return sio;
    }

    /**
     * Return the attributes and spatial aspect for all the objects matching
     * the default filters and the given filters, by sending them to the server.
     *
     * @param flCRS    CRS of the output geometry.
     * @param a_filter Additional filters. Can be null.
     * @return A list of spatial information objects.
     */
    private SpatialInformationObject[] requestFeatures(String flCRS, ArrayList<Filter> a_filter) throws Exception {
        // Prepare CRS if needed.
        final Filter filter;
        // The output CRS falls back from the argument, to the dataset default, to the feature type
        // default SRS.
        if (flCRS == null) {
            flCRS = getDefaultCRS();
        }
        if (flCRS == null) {
            flCRS = this.featureType.getDefaultSRS();
        }
        CRSPreferences crsPrefs;

        // Need a helper to correct the CRS
        crsPrefs = this.group.getCRSPreferences();

        final ArrayList<Filter> allFilters;
        allFilters = new ArrayList<Filter>();
        // The default filters are copied under the same lock that add, remove and list use, and
        // they come before the call filters.
        synchronized (this.defaultFilters) {
            for (final Filter df : this.defaultFilters) {
                allFilters.add(df);
            }
        }
        if (a_filter != null) {
            for (final Filter df : a_filter) {
                allFilters.add(df);
            }
        }
        // Without any filter, add a spatial filter for the whole dataset.
        if (allFilters.size() == 0) {
            final SpatialBounds sb;
            String crs = null;
            FilterBBox fb;
            // Get the default SRS of the dataset.
            crs = getDataSetDescription().getCRS();
            sb = getBounds();
            Message.print("WFSDataSet", "Creating 'select-all' spatial filter for bounds " + sb + " in crs " + crs);
            fb = (sb.isValid() ? new FilterBBox(this.spatialElement, "EPSG:" + crs, sb) : null);
            if (fb != null) {
                allFilters.add(fb);
            }
        }
        // Merge all filters.
        if (this.allowFilters) {
            // Two or more filters are combined under one "And"; a single filter is sent as is.
            if (allFilters.size() > 1) {
                filter = new FilterLogic("And", allFilters);
            } else if (allFilters.size() == 1) {
                filter = allFilters.get(0);
            } else {
                filter = null;
            }
        } else {
            filter = null;
        }
        Message.print("WFSDataSet", "Requesting '" + this.featureType.getName() + "' features");
        // Send the request.
        final WFSFeatureCollection a_featureCollection;
        final WFSFeature[] a_features;
        String usev;
        usev = null;
        // Use the configured server URL when the DCP URLs are ignored.
        if (this.group.getFlagIgnoreDCP()) {
            usev = this.group.getFullServerURL();
        }
        WFSOperationContext context;
        context = new WFSOperationContext();
        context.version = this.group.getCapabilities().getVersion();
        context.metadata = this.group.findOperation2("GetFeature");
        context.url = usev;
        context.crsPreferences = crsPrefs;
        final WFSGetFeature operation;
        operation = new WFSGetFeature(getTypeName(), filter, flCRS);
        final List<WFSFeature> flist;
        a_featureCollection = WFSGetFeature.run(this.group.getConfiguredDownloader(), context, operation);
        a_features = (flist = a_featureCollection.getFeatureMembers()).toArray(new WFSFeature[0]);
        Message.print("WFSDataSet", "Received " + a_features.length + " features");
        if (Settings.isDebug() && a_features.length > 0) {
            Message.printDebug("WFSDataSet", "Printing first feature.");
            XMLDocuments.printNode(a_features[0].getElement());
        }
        // Print the exception if any.
        if (a_featureCollection.getException() != null) {
            Message.print("WFSDataSet", "Exception when requesting features:");
            XMLDocuments.printNode(a_featureCollection.getException());
            throw new RuntimeException("WFSDataSet : Server returned an exception when requesting '" + this.featureType.getName() + "' features");
        }
        // Parse the result into a list of spatial information objects.
        final SpatialInformationObject[] sios;
        sios = new SpatialInformationObject[a_features.length];
        final String orbModel;
        final GMLGeometryParserSettings settings;
        // The parser gets the orbit CRS code derived from the request CRS, so parsed geometry is
        // in the CRS that was requested.
        orbModel = CRSUtil.parseOrbitCRS(flCRS);
        settings = new GMLGeometryParserSettings();
        settings.targetModel = this.modelDefinition.getCoordinateModel();
        settings.targetCRS = orbModel;
        settings.crsPreferences = crsPrefs;
        settings.wmsVersion = null;
        settings.wfsVersion = this.group.getCapabilities().getVersion();
        settings.axisReversalAllowed = true;
        // To make sure that the feature id map is not altered during the preparation of
        // objects ID's, lock on the feature ID map.
        synchronized (this.featureIdMap) {
            // With the orbit namespace, the feature id string is parsed straight into the object
            // id and no map entry is made. Otherwise object ids are handed out from the id map.
            if (usesOrbitNamespace()) {
                // Parse the ID straight into an integer, which should match.
                for (int i = 0; i < sios.length; i++) {
                    String fid = a_features[i].getId();
                    Integer objectId = new Integer(Numbers.parseInteger(fid));
                    // Parse from string to global coordinates.
                    sios[i] = parseFeature(a_features[i], this.featureDescription, this.spatialType, this.spatialElement, this.modelDefinition, objectId, orbModel, settings);
                }
            } else {
                // Map ID's to integer instead
                for (int i = 0; i < sios.length; i++) {
                    String fid = a_features[i].getId();
                    // Object id is retrieved from the id map
                    Integer objectId = getObjectIdForFeatureId(fid);
                    // Parse from string to global coordinates.
                    sios[i] = parseFeature(a_features[i], this.featureDescription, this.spatialType, this.spatialElement, this.modelDefinition, objectId, orbModel, settings);
                }
            }

        }
        // Done...
        if (sios.length > 0) {
            Message.printDebug("WFSDataSet", "First object SO : " + sios[0].getSpatialObject());
        }
        Message.print("WFSDataSet", "Parsed features into " + sios.length + " objects");
        return sios;
    }

    /**
     * Test if the feature description uses the orbit namespace.
     *
     * @return True if the target namespace is the orbit namespace.
     */
    private boolean usesOrbitNamespace() {
        // This is an exact string comparison against the target namespace of the description.
        return Strings.equals(this.featureDescription.getTargetNamespace(), "https://www.dalratra.com/wfs");
    }

    /**
     * Return the GML feature id for the given ORBit object id.
     *
     * @param id Object id.
     * @return Feature id.
     */
    public final String getFeatureIdForObjectId(Integer id) {
        if (usesOrbitNamespace()) {
            return id.toString();
        } else {
            String s;
            synchronized (this.featureIdMap) {
                // This returns null for an object id that was never handed out by
                // getObjectIdForFeatureId.
                s = this.featureIdMap.getKey(id);
            }
            return s;
        }
    }

    /**
     * Return the ORBit object id for the given GML feature id.
     *
     * @param s Feature id.
     * @return Object id.
     */
    public final Integer getObjectIdForFeatureId(String s) {
        if (usesOrbitNamespace()) {
            return new Integer(Numbers.parseInteger(s));
        } else {
            Integer id;
            synchronized (this.featureIdMap) {
                // The first time a feature id is seen it gets nextObjectId, which is then
                // incremented. Ids start at 1 and stay fixed for the lifetime of this object. For
                // example, the feature ids "a", "b", "a" map to 1, 2, 1.
                if (!this.featureIdMap.containsKey(s)) {
                    this.featureIdMap.put(s, new Integer(this.nextObjectId++));
                }
                id = this.featureIdMap.get(s);
            }
            return id;
        }
    }

    /**
     * Return the features in this dataset. If the dataset is in static mode,
     * the features are requested once per CRS and returned from the cache
     * afterwards.
     *
     * @param crs      CRS for the returned objects.
     * @param a_filter Additional filters, ignored in static mode. Can be null.
     * @return Array of spatial information objects.
     */
    public final SpatialInformationObject[] getFeatures(String crs, ArrayList<Filter> a_filter) throws Exception {
        // Prepare CRS if needed.
        SpatialInformationObject[] sios;
        // The CRS is resolved here as well as in requestFeatures, so the cache key is the resolved
        // CRS and a null argument shares an entry with the explicit default.
        if (crs == null) {
            crs = getDefaultCRS();
        }
        if (crs == null) {
            crs = this.featureType.getDefaultSRS();
        }
        // In static mode, return the cache if available, or create it...
        if (this.staticContent) {
            // The lock stays held during the server request, so concurrent callers wait and each
            // CRS is fetched at most once. An empty result is cached like any other, because only
            // a missing entry triggers a request.
            synchronized (this.staticContentCache) {
                if ((sios = this.staticContentCache.get(crs)) != null) {
                    return sios;
                }
                // In static mode the caller's filters are dropped, so the cached objects cover the
                // whole dataset (or the select-all box) and can serve any later view.
                sios = requestFeatures(crs, null);
                this.staticContentCache.put(crs, sios);
                return sios;
            }
        } else {
            sios = requestFeatures(crs, a_filter);
            return sios;
        }
    }
    /*
     DataSet.
     */

    /*
     Information.
     */
    /**
     * Gets the name of this dataSet.
     *
     * @return Dataset name.
     */
    @Override
    public final String getDataSetName() {
        return this.description.getDataSetName();
    }

    /**
     * Gets the dataSet descriptor associated to this dataSet.
     *
     * @return The DataSetDescriptor.
     */
    @Override
    public final DataSetDescription getDataSetDescription() throws Exception {
        return this.description;
    }

    /**
     * Sets the DataSetDescriptor to this dataSet.
     *
     * @param description New dataset description.
     * @throws Exception On Error.
     */
    @Override
    public final void setDataSetDescription(final DataSetDescription description) throws Exception {
        this.description = description;
    }

    /**
     * Gets the permissions that user has on dataSet.
     *
     * @return Dataset permissions.
     * @throws Exception On Error.
     */
    public final DataSetPermissions getDataSetPermissions() throws Exception {
        return DataSetPermissions.DISPLAY_EDITING;
    }

    /*
     Models.
     */
    /**
     * Returns the model definitions of this dataset.
     *
     * @return Dataset model definitions.
     * @throws Exception On Error.
     */
    public final ModelDefinition[] getModelDefinitions() throws Exception {
        return new ModelDefinition[]{this.modelDefinition};
    }

    /**
     * Returns the model definition with the given identifier.
     *
     * @param modelId Model identifier.
     * @return Dataset model definition, or null.
     * @throws Exception On Error.
     */
    public final ModelDefinition getModelDefinition(final long modelId) throws Exception {
        // Only the id given in initialize matches.
        if (modelId == this.modelDefinition.getId()) {
            return this.modelDefinition;
        } else {
            return null;
        }
    }

    /*
     Content.
     */
    /**
     * Returns -1, the object count is not known.
     *
     * @return Object count.
     * @throws Exception On Error.
     */
    public final long getObjectCount() throws Exception {
        // -1 reports that the count is unknown.
        return Numbers.intToLong(-1);
    }

    /**
     * Returns -1, the object count of the model is not known.
     *
     * @param modelId Model identifier.
     * @return Object count.
     * @throws Exception On Error.
     */
    public final long getModelObjectCount(final long modelId) throws Exception {
        return Numbers.intToLong(-1);
    }

    /**
     * Returns the bounds that contains all the objects of the dataSet.
     *
     * @return Dataset bounds.
     */
    @Override
    public final SpatialBounds getBounds() throws Exception {
        // If the bounds have not yet been computed, compute them.
        if (this.bounds == null) {
            // The bounds are computed once from the feature type WGS84 boxes, with longitude as x
            // and latitude as y, and then kept. A later change of the description CRS does not
            // recompute them.
            final SpatialBounds sb = new SpatialBounds();
            // Add the WGS84 bounding boxes of the feature type.
            for (WSCWGS84BoundingBox ba : this.featureType.getWGS84BoundingBox()) {
                OGCPosition2D p2 = ba.getLowerCorner();
                sb.addXY(p2.getLongitude(), p2.getLatitude());
                p2 = ba.getUpperCorner();
                sb.addXY(p2.getLongitude(), p2.getLatitude());
            }
            // Transform in dataset CRS.
            sb.transformCRS("4326", getDataSetDescription().getCRS());
            this.bounds = sb;
        }
        return this.bounds;
    }

    /**
     * Returns the bounds that contains all the objects of the dataSet.
     *
     * @param modelId Model identifier.
     * @return Dataset bounds.
     * @throws Exception On Error.
     */
    public final SpatialBounds getModelBounds(final long modelId) throws Exception {
        return getBounds();
    }

    /**
     * The extent might not be accurate.
     *
     * @param modelId          Model identifier.
     * @param extent           External extent.
     * @param includeAuxiliary Not used by this dataset.
     * @param cacheContent     Not used by this dataset.
     * @param attributes       Not used by this dataset.
     * @return Model iterator, or null if the model identifier is unknown.
     * @throws Exception On Error.
     */
    public final ModelIterator getModel(final long modelId, final ViewDefinition extent, final boolean includeAuxiliary, final boolean cacheContent, final AttributeNameList attributes) throws Exception {
        final Model model;
        String crsExtent;
        // Create the model that receives the objects.
        model = Model.create(getModelDefinition0());
        // Only the model id set in initialize (1) is served. Any other id returns null.
        if (modelId != model.getId()) {
            return null;
        }
        crsExtent = null;
        // When forced, the request CRS is the feature type default SRS whatever the view CRS is,
        // and the view-based CRS handling below is skipped.
        if (this.fetchUsingDefaultSRS) {
            if (featureType.getDefaultSRS() == null) {
                Message.printWarning("WFSDataSet", "Force default SRS failed : feature has no default SRS.");
            }
            crsExtent = CRSUtil.parseOrbitCRS(featureType.getDefaultSRS());
        }

        ViewDefinition extent2 = extent;
        // Without a view, the dataset bounds in the dataset CRS serve as the view.
        if (extent2 == null) {
            // Without a view, use the bounds of the dataset.
            extent2 = ViewDefinition.createForBounds(getBounds(), getDataSetDescription().getCRS());
        }
        // When fetchUsingDefaultSRS, keep the default SRS; otherwise use the SRS of the extent
        if (crsExtent == null) {
            crsExtent = extent2.getCRS();
            if (crsExtent == null) {
                throw new Exception("Cannot retrieve WFS features for view with crs null.");
            }
            CRS crsObject = CRS.findCRS(crsExtent);
            // A compound CRS is reduced to its horizontal component, because the request and the
            // box filter use a 2D CRS.
            if (crsObject != null && crsObject.isCompound()) {
                // Reduce the CRS to pure 2D
                crsExtent = crsObject.getHorizontalComponent().getStringCode();
            }

            if (crsExtent != null) {
                // Patch the CRS to cope with swapped crs's
                String cc = crsExtent;
                int icc = Numbers.getInteger(crsExtent, 0);
                // A CRS code that the factory marks as swapped is shifted down by 3000000 before
                // it is used as the request CRS.
                if (icc != 0 && CRSFactory.isSwappedCRS(icc)) {
                    Message.print("WFSDataSet", "Patching swapped crs '" + icc + "'");
                    icc = icc - 3000000;
                    crsExtent = "" + icc;
                }
            }
        }
        String flCRS = "EPSG:" + crsExtent;

        // Only request features when the view has a system area.
        if (extent2 != null && extent2.hasSystemArea()) {
            Message.printDebug("WFSDataSet", "Transforming bounds from " + extent2.getCRS() + " to " + crsExtent);
            final SpatialBounds sbView, sbOut;
            sbView = extent2.getWorkSet().getSpatialBounds();
            // The view bounds are moved into the request CRS so the box filter matches the CRS the
            // server is asked for.
            sbOut = sbView.transformToCRS(extent2.getCRS(), crsExtent);
            // Geometry selection
            final ArrayList<Filter> filters = new ArrayList<Filter>();
            filters.add(new FilterBBox(this.spatialElement, flCRS, sbOut));
            //   Request features.
            // In static mode the array and its objects are the cached ones, so the array is copied
            // here and each object is transformed as a copy, and the cache stays in the request CRS.
            final SpatialInformationObject[] sios = getFeatures(flCRS, filters).clone();
            //   Transform the spatial aspect.
            final CRSTransform transform;
            // Features come back in the request CRS and are transformed back into the view CRS
            // before they are added to the model.
            transform = CRSTransform.create(CRSFactory.findCRS(crsExtent), CRSFactory.findCRS(extent2.getCRS()));
            Message.printDebug("WFSDataSet", "Transforming objects from " + crsExtent + " to " + extent2.getCRS());
            for (int i = 0; i < sios.length; i++) {
                sios[i] = sios[i].copySpatial();
                sios[i].transform(transform, false);
                if (i == 0) {
                    Message.printDebug("WFSDataSet", sios[i].getSpatialObject().toString());
                }
            }
            // Now add the objects to the model.
            for (SpatialInformationObject sio : sios) {
                model.addObject(sio, true);
            }
        }
        // Return the model.
        return new SingleModelIterator(model);
    }

    /**
     * @param modelId         Model identifier.
     * @param idRestriction   ID restrictions.
     * @param spatRestriction Spatial restrictions.
     * @param attrRestriction Attribute restrictions. May be null.
     * @param addXOR          Passed on to the view based model request.
     * @param needGeometry    Passed on to the view based model request.
     * @param attributes      Passed on to the view based model request.
     * @return Model iterator, or null if the model identifier is unknown.
     * @throws Exception On Error.
     */
    public final ModelIterator getModel(final long modelId, final ObjectIdRestriction idRestriction, final SpatialRestriction spatRestriction, final AttributeRestriction attrRestriction, final boolean addXOR, final boolean needGeometry, final AttributeNameList attributes) throws Exception {
        final ViewDefinition view;
        // Only a view restriction supplies a view. For any other spatial restriction the view is
        // null, and the dataset bounds are used.
        view = (spatRestriction instanceof ViewRestriction ? ((ViewRestriction) spatRestriction).getView() : null);
        // addXOR and needGeometry land in the includeAuxiliary and cacheContent slots, which the
        // view-based method does not use.
        final ModelIterator model = getModel(modelId, view, addXOR, needGeometry, attributes);
        if (model == null) {
            return model;
        }
        // The id, spatial and attribute restrictions are applied to the fetched model here and are
        // not sent to the server.
        return new RestrictedModel(this, model, idRestriction, spatRestriction, attrRestriction);
    }

    /**
     * @param modelId       Model identifier.
     * @param idRestriction ID restrictions.
     * @param extent        View extent.
     * @return Array of spatial information objects.
     * @throws Exception On Error.
     */
    public final SpatialInformationObject[] getObjects(final long modelId, final long[] idRestriction, final ViewDefinition extent) throws Exception {
        final ObjectIdRestriction oidr;
        final SpatialRestriction sr;
        oidr = ObjectIdRestriction.create(idRestriction);
        sr = ViewRestriction.create(extent);
        return getObjects(modelId, oidr, sr, null);
    }

    /**
     * Get objects from the dataSet in an array.
     *
     * @param modelId Model identifier.
     * @param restr   Attribute restrictions. May be null.
     * @param extent  External extent.
     * @return Array of spatial information objects.
     * @throws Exception On Error.
     */
    public final SpatialInformationObject[] getObjects(final long modelId, final AttributeRestriction restr, final ViewDefinition extent) throws Exception {
        final SpatialRestriction sr;
        sr = ViewRestriction.create(extent);
        return DefaultDataSet.getObjects(this,modelId,null,sr,restr);
    }

    /**
     * @param modelId         Model identifier.
     * @param idRestriction   ID restrictions.
     * @param spatRestriction Spatial restrictions.
     * @param attrRestriction Attribute restrictions. May be null.
     * @return Array of spatial information objects.
     * @throws Exception On Error.
     */
    public final SpatialInformationObject[] getObjects(final long modelId, final ObjectIdRestriction idRestriction, final SpatialRestriction spatRestriction, final AttributeRestriction attrRestriction) throws Exception {
        return DefaultDataSet.getObjects(this,modelId,idRestriction,spatRestriction,attrRestriction);
    }

    public final boolean canApplyChanges() throws Exception {
        // Transactions require WFS 2.0.0 or later and a Transaction operation.
        boolean flCapabilities;
        // Transactions need WFS 2.0.0 or later and a Transaction operation in the capabilities.
        flCapabilities = this.group.getCapabilities().getVersion().sameOrAfter(WFSVersion.V200) ? true : false;
        if (flCapabilities) {
            if (this.group.getCapabilities().getOperationsMetadata().findOperation("Transaction") != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Apply changes to dataset.
     *
     * @param dscl1    List of dataset modifications.
     * @param validate Only check the changes and return null.
     * @param status   To be filed in.
     * @return The change list returned by the change processor, or null when validating.
     * @throws Exception On Error, or when not all changes are accepted.
     */
    public final DataSetChangeList applyChanges(final DataSetChangeList dscl1, final boolean validate, final StatusList status) throws Exception {
        DataSetChangeList dscl2;
        // Changes are refused once the dataset is closed.
        checkClosed();
        ChangeProcessor processor;
        boolean flAccepted;
        processor = new ChangeProcessor(this, dscl1);
        // Check that all changes are accepted (should be)
        flAccepted = processor.allChangesAccepted(status);
        if (validate) {
            return null;
        }
        if (!flAccepted) {
            throw new RuntimeException("WFSDataSet : Not all changes in the change-list are accepted by this dataset");
        }
        // Process the changes.
        dscl2 = processor.apply();
        // Collect the coordinates of the added objects.
        List<Coordinate> newCoordinates = new ArrayList<Coordinate>();
        // Only added objects widen the bounds. Their coordinates are gathered from the submitted
        // list, not from the list returned by the processor.
        for(DataSetChange ch : dscl1.list()) {
            if(ch instanceof AddObject) {
                AddObject ao = (AddObject) ch;
                Coordinate[] newCoords = ao.getObject().getSpatialObject().listCoordinates();
                newCoordinates.addAll(Arrays.asList(newCoords));
            }
        }
        // Now update the bounds of the dataset to ensure that the new features can be selected
        if(newCoordinates.size()>0) {
            // Make sure that the bounds has been initialized
            if(getBounds()==null) {
                bounds = new SpatialBounds();
            }
            for(Coordinate c : newCoordinates) {
                // getBounds returns the cached instance, so adding coordinates widens the bounds
                // used by the select-all filter and by null-view requests.
                getBounds().addCoordinate(c);
            }
            Message.print("WFSDataSet", "Expanded bounds by "+newCoordinates.size()+" coordinate(s).");
            Message.print("WFSDataSet", "Bounds: "+getBounds());
        }
        return dscl2;
    }

    /*
     Common.
     */
    /**
     * Gets a boolean to see if setContent can be called.
     *
     * @return If the method can be called.
     * @throws Exception On Error.
     */
    public final boolean canSetContent() throws Exception {
        return false;
    }

    /**
     * Not supported; always throws.
     *
     * @param content  The new content.
     * @param validate Validation flag.
     * @param status   Status information.
     * @throws Exception Always.
     */
    public final void setContent(final DataSet content, final boolean validate, final StatusList status) throws Exception {
        // Content can never be replaced; canSetContent reports false.
        throw new RuntimeException("WFSDataSet : Cannot set the content of a WFS dataset");
    }

    /**
     * Get legend associate with a DataSet.
     *
     * @return Legend associate with the DataSet.
     */
    public final Legend getLegend() throws Exception {
        return this.legend;
    }

    /**
     * Set legend to a DataSet.
     *
     * @param legend Legend.
     */
    public final void setLegend(final Legend legend) throws Exception {
        this.legend = legend;
    }

    /**
     * Gets the name of the resource related to this dataSet.
     *
     * @return Resource name.
     * @throws Exception On Error.
     */
    public final String getResourceName() throws Exception {
        return getDataSetName();
    }

    /**
     * Gets additional information of the resource.
     *
     * @return Always null.
     * @throws Exception On Error.
     */
    public final Properties getResourceInfo() throws Exception {
        return null;
    }

    /**
     * Gets the descriptor of the resource related to this dataSet.
     *
     * @return Always null.
     * @throws Exception On Error.
     */
    public final ResourceDescriptor getResourceDescriptor() throws Exception {
        return null;
    }

    /**
     * Gets the local attribute table manager.
     *
     * @return AttributeTableManager.
     */
    public final AttributeTableManager getAttributeTableManager() throws Exception {
        return LocalAttributeTableManager.getInstance();
    }

    /**
     * Marks the dataSet as closed.
     *
     * @throws Exception On Error.
     */
    @Override
    public final void close() throws Exception {
        // This only sets the flag that checkClosed tests.
        this.closed = true;
    }

    /**
     * Returns true if the dataSet is closed.
     *
     * @return Closed flag.
     */
    public final boolean isClosed() {
        return this.closed;
    }

    /**
     * Return the parent dataset group.
     *
     * @return Parent group.
     */
    @Override
    public final WFSDataSetGroup getServerDataSetGroup() throws Exception {
        return this.group;
    }
}
