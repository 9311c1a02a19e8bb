/*
 * Serves a WFS 1.1.0 endpoint with a single feature type, "Coverage", whose features are the
 * simplified trajectories of mapping projects, each tagged with its project name and run name.
 * doOperation dispatches on the request name. GetCapabilities builds a capabilities document whose
 * bounds come from the requested projects or the whole world. DescribeFeatureType returns a
 * description document built once in the constructor. GetFeature goes through getFeatures, which
 * picks the projects and calls addProjectCoverage for each; that method parses the optional XML
 * filter with parseFilter, checks overlap, reads and filters trajectories and reprojects them. The
 * attribute set definition built in the constructor is shared by the feature description and every
 * output attribute set.
 */
package com.torvibex.app.ext.panorama.service;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.Attributes;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.service.AbstractService;
import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.transform.FilteredModel;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.filter.ext.CombinedObjectFilter;
import com.torvibex.orbit.core.filter.ext.InvertFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.plugin.gml.model.GMLVersion;
import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wfs.orbit.WFSServices;
import com.torvibex.plugin.wfs.orbit.WFSServicesSetup;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.services.workspace.publics.IWorkspaceService;
import com.torvibex.tool.Strings;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.network.I_ServiceContainer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class CoverageService extends AbstractService {
    private static final ParameterDefinition publicationNameParameter = new ParameterDefinition("PublicationName", false, "");
    private static final ParameterDefinition typeNameParameter = new ParameterDefinition("typename", false, "");
    private static final ParameterDefinition srsNameParameter = new ParameterDefinition("srsname", false, "");
    /**
     * The filter and project parameters are flagged differently from the three above. The project
     * parameter may appear several times, and listRequestedProjects reads every value.
     */
    private static final ParameterDefinition filterParameter = new ParameterDefinition("filter", true, "");
    private static final ParameterDefinition projectParameter = new ParameterDefinition("project", true, "");
    /**
     * Used for the feature description, the capabilities and the feature collection. Its local
     * part "mapco" is also passed separately as a literal string in getFeatures, so the two must
     * be changed together.
     */
    private static final QName namespaceQName = new QName("https://www.mapping-company.example/wfs", "mapco");
    private ServerProjectManager projectManager;
    /**
     * Two columns, ProjectName at index 0 and RunName at index 1. addProjectCoverage fills
     * attribute arrays by these positions, so the order of the add calls in the constructor must
     * not change.
     */
    private AttributeSetDefinition attributeSetDefinition;
    /**
     * Built once and returned unchanged for every DescribeFeatureType request.
     */
    private Document featureDescriptionDocument;

    public CoverageService(I_ServiceContainer serviceContainer, ServerProjectManager projectManager) throws Exception {
        super("MobileMappingPublisher", serviceContainer);
        this.projectManager = projectManager;
        this.attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        this.attributeSetDefinition.add(new AttributeDefinition("ProjectName", (String)null, 8, (String)null));
        this.attributeSetDefinition.add(new AttributeDefinition("RunName", (String)null, 8, (String)null));
        // The description is added only after both attribute definitions exist, because it is
        // derived from attributeSetDefinition.
        this.featureDescriptionDocument = WFSServices.createFeatureDescriptionDocument(namespaceQName);
        WFSServices.addFeatureDescription(this.featureDescriptionDocument, namespaceQName, "Coverage", 5, this.attributeSetDefinition);
    }

    public final ServerProjectManager getProjectManager() {
        return this.projectManager;
    }

    public final String getName() {
        return "CoverageService";
    }

    /**
     * Returns null only when the project parameter is absent altogether. That differs from an
     * empty list, which results when every given name is empty or unknown. getFeatures treats null
     * as "all projects listed for this login", and GetCapabilities treats it as world bounds. For
     * example, project=a&project=&project=zz with zz unknown yields [a], logs a warning for zz and
     * skips the empty value.
     */
    private List<ServerProject> listRequestedProjects(Login login, HTTPQuery query) throws Exception {
        if (query.findParameter(projectParameter) == null) {
            return null;
        } else {
            List<ServerProject> serverProjects = new ArrayList();
            String[] projectNames;
            int projectNameCount = (projectNames = query.getParameterValues(projectParameter)).length;

            for(int index = 0; index < projectNameCount; ++index) {
                String projectName;
                // Empty values are skipped silently. A name for which getProject returns null for
                // this login is logged and skipped, and no error response is produced.
                if ((projectName = projectNames[index]).length() != 0) {
                    ServerProject serverProject;
                    if ((serverProject = this.projectManager.getProject(login, projectName)) == null) {
                        Message.printWarning("CoverageService", "User specified unexistant project '" + projectName + "'");
                    } else {
                        serverProjects.add(serverProject);
                    }
                }
            }

            return serverProjects;
        }
    }

    /**
     * Splits on a single space and reads the first two tokens as x and y, so "4.5 52.1" gives
     * (4.5, 52.1). Extra tokens are ignored. Fewer than two tokens throws
     * ArrayIndexOutOfBoundsException, and a leading or doubled space produces an empty token that
     * makes parseDouble throw NumberFormatException.
     */
    private static Coordinate parseCoordinate(String coordinateString, boolean isLatLon) {
        String[] ords;
        double x = Double.parseDouble((ords = coordinateString.split(" "))[0]);
        double y = Double.parseDouble(ords[1]);
        return new Coord2dDouble(x, y);
    }

    /**
     * Depth-first search of the element and all its descendants, returning true at the first
     * match. Names are compared case-insensitively after the namespace prefix is stripped, so
     * "ogc:Not" and "NOT" both match.
     */
    private static boolean containsNot(Element element) {
        if (XMLUtil.stripPrefix(element.getNodeName()).equalsIgnoreCase("not")) {
            return true;
        }

        Element[] children = XMLUtil.getAllChildren(element);
        for(int index = 0; index < children.length; ++index) {
            if (containsNot(children[index])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recursive descent over a filter expression. Element names and, or, not and bbox are matched
     * case-insensitively after the prefix is stripped. Most parse errors are reported through the
     * shared isInvalid flag, and the caller must check it because the returned filter is then
     * null. CRS problems in a bbox throw RuntimeException instead. filterCRS is the CRS in which
     * AreaFilter corners are produced, and layerCRS is assumed for an envelope without srsName.
     */
    public static ObjectFilter parseFilter(ServerProject context, DataSet dataSet, Element filterElement, MBoolean isInvalid, SpatialBounds filterBounds, String filterCRS, String layerCRS) {
        String nodeName;
        if ((nodeName = XMLUtil.stripPrefix(filterElement.getNodeName())).equalsIgnoreCase("and")) {
            Element[] subElements;
            if ((subElements = XMLUtil.getAllChildren(filterElement)).length == 0) {
                isInvalid.set(true);
                Message.printError("CoverageService", "'And' filter has no children.");
                return null;
            } else {
                ObjectFilter[] subFilters = new ObjectFilter[subElements.length];

                // Every child is parsed even after an earlier one has failed. The flag is checked
                // only after the loop, so a single bad child invalidates the whole 'and'.
                for(int index = 0; index < subFilters.length; ++index) {
                    subFilters[index] = parseFilter(context, dataSet, subElements[index], isInvalid, filterBounds, filterCRS, layerCRS);
                }

                if (isInvalid.get()) {
                    return null;
                } else if (subFilters.length == 1) {
                    return subFilters[0];
                } else {
                    // The 'and' branch passes 1 as the first argument of CombinedObjectFilter, and
                    // the 'or' branch passes 2; otherwise the two branches are built the same way.
                    ObjectFilter combinedFilter = new CombinedObjectFilter(1, subFilters);
                    return combinedFilter;
                }
            }
        } else if (nodeName.equalsIgnoreCase("or")) {
            Element[] subElements;
            if ((subElements = XMLUtil.getAllChildren(filterElement)).length == 0) {
                isInvalid.set(true);
                Message.printError("CoverageService", "'Or' filter has no children.");
                return null;
            } else {
                ObjectFilter[] subFilters = new ObjectFilter[subElements.length];

                // Same structure as the 'and' branch: all children are parsed first, then the
                // shared flag decides the result.
                for(int index = 0; index < subFilters.length; ++index) {
                    subFilters[index] = parseFilter(context, dataSet, subElements[index], isInvalid, filterBounds, filterCRS, layerCRS);
                }

                if (isInvalid.get()) {
                    return null;
                } else if (subFilters.length == 1) {
                    return subFilters[0];
                } else {
                    ObjectFilter combinedFilter = new CombinedObjectFilter(2, subFilters);
                    return combinedFilter;
                }
            }
        } else if (nodeName.equalsIgnoreCase("not")) {
            Element[] notChildren;
            if ((notChildren = XMLUtil.getAllChildren(filterElement)).length == 0) {
                isInvalid.set(true);
                Message.printError("CoverageService", "'Not' filter has no children.");
                return null;
            }

            // Only the first child of 'not' is parsed; any further children are ignored.
            Element subElement = notChildren[0];
            ObjectFilter subFilter = parseFilter(context, dataSet, subElement, isInvalid, filterBounds, filterCRS, layerCRS);
            if (isInvalid.get()) {
                return null;
            } else {
                // Wraps the sub-filter so that its selection is inverted.
                InvertFilter filter = new InvertFilter(subFilter);
                return filter;
            }
        } else if (nodeName.equalsIgnoreCase("bbox")) {
            // Expects an Envelope child whose lowerCorner and upperCorner values are
            // space-separated pairs, as parseCoordinate requires.
            Element envelopeElement = XMLUtil.getChild(filterElement, "Envelope");
            String envelopeCRS;
            // Without srsName, the envelope is taken to be in layerCRS. Otherwise the name is
            // normalized by CRSUtil.parseOrbitCRS so that it can be compared with filterCRS as a
            // string. Because addProjectCoverage passes the request's target CRS as layerCRS, a
            // bbox without srsName is read in the output CRS.
            if ((envelopeCRS = XMLUtil.getAttribute(envelopeElement, "srsName", (String)null)) == null) {
                envelopeCRS = layerCRS;
            } else {
                envelopeCRS = CRSUtil.parseOrbitCRS(envelopeCRS);
            }

            Coordinate minCoordinate = parseCoordinate(XMLUtil.getChildValue(envelopeElement, "lowerCorner"), false);
            Coordinate maxCoordinate = parseCoordinate(XMLUtil.getChildValue(envelopeElement, "upperCorner"), false);
            // A transform happens only when both CRS values are known and differ. Each corner is
            // passed as both source and destination, so it is overwritten in place. Only the two
            // corners are transformed, and the box is the axis-aligned rectangle between the
            // transformed corners.
            if (filterCRS != null && envelopeCRS != null && !filterCRS.equals(envelopeCRS)) {
                if (!Transform.canTransform(envelopeCRS, filterCRS)) {
                    // This failure throws instead of setting isInvalid, so it leaves parseFilter
                    // entirely. In getFeatures it is caught per project and logged, and that
                    // project contributes nothing.
                    throw new RuntimeException("Filer parsing failed because envelope CRS '" + envelopeCRS + "' cannot be converted to '" + filterCRS + "'.");
                }

                try {
                    Transform.transform(envelopeCRS, minCoordinate, filterCRS, minCoordinate);
                    Transform.transform(envelopeCRS, maxCoordinate, filterCRS, maxCoordinate);
                } catch (Exception e) {
                    Message.printError("CoverageService", e, "Unexpected error occurred while transforming from CRS '" + envelopeCRS + "' to CRS '" + filterCRS + "'.");
                    throw new RuntimeException("Unexpected error occurred while transforming from CRS '" + envelopeCRS + "' to CRS '" + filterCRS + "'.");
                }
            }

            // Every bbox in the filter widens filterBounds, including boxes under 'or' and 'not'.
            // The bounds are therefore only a coarse outer extent, used for the project overlap
            // check and the read view unless the filter contains a 'not'. The exact selection is
            // done by the returned filter.
            filterBounds.addCoordinate(minCoordinate);
            filterBounds.addCoordinate(maxCoordinate);
            // Built from the x/y of the two corners. For example, lowerCorner "10 20" and
            // upperCorner "30 40" give the area from (10,20) to (30,40) in filterCRS.
            AreaFilter filter = new AreaFilter(minCoordinate.getX(), minCoordinate.getY(), maxCoordinate.getX(), maxCoordinate.getY());
            return filter;
        } else {
            // Any other element name marks the whole filter invalid, because the flag is shared up
            // the recursion.
            Message.printError("CoverageService", "Unknown filter type '" + nodeName + "'");
            isInvalid.set(true);
            return null;
        }
    }

    /**
     * Returns null both on success and when the project is skipped (no dataset, no envelope, no
     * overlap). An ErrorResponse is returned only for a malformed filter. Results are appended to
     * the two output lists in step, one object and one attribute set per trajectory.
     */
    private ErrorResponse addProjectCoverage(Login login, ServerProject serverProject, String targetCRS, HTTPQuery query, ArrayList<SpatialInformationObject> outputCoverageObjects, ArrayList<AttributeSet> outputCoverageAttributes) throws Exception {
        Message.print("CoverageService", "Adding coverage of project '" + serverProject.getProject().getName() + "'");
        I_DataSet dataSet;
        // A project without a "TrajectorySimplified" dataset contributes no features, and this is
        // not treated as an error.
        if ((dataSet = serverProject.getProject().getType().getDataSet("TrajectorySimplified")) == null) {
            Message.printWarning("CoverageService", "Simplified coverage dataset not found of project '" + serverProject.getProject().getProjectFile() + "'");
            return null;
        } else {
            String sourceCRS = serverProject.getProject().getType().getDataSet("TrajectorySimplified").getDataSetDescription().getCRS();
            CRSTransform outputTransform = null;
            // The transform is created only when the CRS names differ case-insensitively. A null
            // outputTransform means objects are output in their source coordinates.
            if (!targetCRS.equalsIgnoreCase(sourceCRS)) {
                outputTransform = new CRSTransform(sourceCRS, targetCRS);
            }

            Message.print("CoverageService", "The trajectory CRS is '" + sourceCRS + "', the target CRS is '" + targetCRS + "'");
            SpatialBounds filterBounds = new SpatialBounds();
            ObjectFilter dataSetFilter = null;
            String filterString;
            // An absent or whitespace-only filter leaves dataSetFilter null and filterBounds
            // empty, so neither the overlap check nor filtering applies.
            if ((filterString = query.getParameterValue(filterParameter)) != null && Strings.trim(filterString).length() > 0) {
                Message.print("CoverageService", "Parsing feature filter '" + filterString + "'");
                Document filterDocument = XMLUtil.readDocumentText(filterString);
                Element[] subElements;
                // The filter text must have a root element with exactly one child element, and
                // that child is the actual expression (and, or, not or bbox).
                if ((subElements = XMLUtil.getAllChildren(filterDocument.getDocumentElement())).length != 1) {
                    return new ErrorResponse(400, "invalid_parameter", "No feature filter defined by '" + filterString + "'.");
                }

                MBoolean isInvalid = new MBoolean(false);
                // sourceCRS is passed as filterCRS so that AreaFilter corners are in the dataset's
                // own coordinates, while targetCRS serves as the default for envelopes without
                // srsName.
                dataSetFilter = parseFilter(serverProject, dataSet, subElements[0], isInvalid, filterBounds, sourceCRS, targetCRS);
                if (isInvalid.get()) {
                    return new ErrorResponse(400, "invalid_parameter", "Invalid feature filter '" + filterString + "'");
                }

                // Bounds from a filter with 'not' do not enclose its selection, so they are not used.
                if (containsNot(subElements[0])) {
                    filterBounds = new SpatialBounds();
                }
            }

            CRSSpatialBounds projectBounds;
            // The overlap check runs only for projects without online photos and only when
            // filterBounds is valid, which means at least one bbox and no 'not'. The project
            // envelope is transformed to sourceCRS first because filterBounds is expressed in
            // sourceCRS.
            if (!serverProject.getProject().getType().hasOnlinePhotos() && filterBounds.isValid()) {
                // When a bbox filter is present, a project whose envelope is invalid is skipped
                // rather than read in full.
                if ((projectBounds = serverProject.getProject().getEnvelopeBounds()).getBounds().isInvalid()) {
                    Message.print("CoverageService", "No bounds for project '" + serverProject.getProject().getProjectFile() + "'");
                    return null;
                }

                if (!projectBounds.transformTo(sourceCRS).getBounds().hasOverlap2D(filterBounds)) {
                    Message.print("CoverageService", "Project bounds are " + projectBounds.getBounds() + " (crs " + projectBounds.getCRS() + ")");
                    Message.print("CoverageService", "Request bounds are " + filterBounds + " (crs " + sourceCRS + ")");
                    Message.print("CoverageService", "No photo bounds overlap with project '" + serverProject.getProject().getProjectFile() + "'");
                    return null;
                }
            }

            ArrayList<ObjectWrapper> filteredTrajectories = new ArrayList();
            Message.print("CoverageService", "Reading simplified trajectories (bbox " + filterBounds + ")");
            if (serverProject.getProject().getType().hasOnlinePhotos()) {
                Message.printWarning("CoverageService", "Simplified trajectory for online projects is not implemented yet.");
            } else {
                // The read view is derived from filterBounds in sourceCRS. The per-object
                // selection is made by the FilteredModel wrapper below.
                ViewDefinition outputView = ViewDefinition.createForBounds(filterBounds, sourceCRS);
                int trajCount = 0;
                ModelDefinition[] modelDefinitions;
                int modelCount = (modelDefinitions = dataSet.getModelDefinitions()).length;

                for(int modelIndex = 0; modelIndex < modelCount; ++modelIndex) {
                    ModelDefinition modelDef;
                    // Each model definition of the dataset is read separately. Its iterator is
                    // wrapped in a FilteredModel only when a filter was parsed.
                    ModelIterator iterator = dataSet.getModel((modelDef = modelDefinitions[modelIndex]).getId(), outputView, true, true, null);
                    if (dataSetFilter != null) {
                        iterator = new FilteredModel(dataSet, iterator, dataSetFilter);
                    }

                    Model block;
                    // Blocks are consumed until nextBlock returns null. Each object is wrapped
                    // together with its dataset and model definition, because
                    // Attributes.getAttribute later reads the run attribute through that wrapper.
                    while((block = iterator.nextBlock()) != null) {
                        for(int i = 0; i < block.getObjectCount(); ++i) {
                            SpatialInformationObject object = block.getObject(i);
                            filteredTrajectories.add(new ObjectWrapper(dataSet, modelDef, object));
                            ++trajCount;
                        }
                    }

                    // Each iterator is closed before the next model definition is read.
                    iterator.close();
                }

                Message.print("CoverageService", "Read " + trajCount + " trajectories");
            }

            if ((filterString = query.getParameterValue(publicationNameParameter)) != null) {
                PublicationSetup usedPublication = null;
                Iterator publicationIterator = ((List)this.projectManager.getPublisherService().listAccessiblePublications(login)).iterator();

                while(publicationIterator.hasNext()) {
                    PublicationSetup publishedSetup = (PublicationSetup)publicationIterator.next();
                    if ((usedPublication = publishedSetup).name.equals(filterString)) {
                        Message.print("CoverageService", "Publication context is '" + usedPublication.name + "'");
                        break;
                    }

                    usedPublication = null;
                }

                if (usedPublication != null) {
                    // Fall back to the workspace CRS when the publication defines none.
                    if ((filterString = usedPublication.publicationCRS) == null || Strings.trim(filterString).length() == 0) {
                        IWorkspaceService workspaceService = (IWorkspaceService)this.getServiceContainer().find("WorkspaceService");
                        Workspace workspace;
                        if ((workspace = workspaceService.findWorkspace(usedPublication.getWorkspaceName())) != null) {
                            filterString = workspace.getCRS();
                        }
                    }

                    filterString = CRSUtil.parseOrbitCRS(filterString);
                }
            }

            Project project = serverProject.getProject();
            Iterator trajectoryIterator = filteredTrajectories.iterator();

            while(trajectoryIterator.hasNext()) {
                ObjectWrapper clipped;
                SpatialInformationObject obj = (clipped = (ObjectWrapper)trajectoryIterator.next()).getObject();
                // The array is sized from the shared definition, and indices 0 and 1 follow the
                // ProjectName and RunName order set in the constructor.
                Object[] attributes = new Object[this.attributeSetDefinition.size()];
                attributes[0] = project.getName();
                // Reads "Run" from the "Attributes" set of the wrapped object, defaulting to null
                // when it is missing.
                attributes[1] = Attributes.getAttribute(clipped, "Attributes", "Run", (String)null);
                AttributeSet attributeSet = AttributeSet.create(this.attributeSetDefinition, 0L, attributes, true);
                if (outputTransform != null) {
                    // The CRS transform is applied to the copy returned by copySpatial, not to the
                    // object read from the dataset.
                    obj = obj.copySpatial();
                    obj.transform(outputTransform, false);
                }

                // Both lists grow together, so the n-th object and the n-th attribute set always
                // describe the same trajectory.
                outputCoverageObjects.add(obj);
                outputCoverageAttributes.add(attributeSet);
            }

            return null;
        }
    }

    /**
     * typename must equal "Coverage" exactly, including case. srsname is normalized into the
     * output CRS. Each project is processed in isolation: an ErrorResponse or exception from
     * addProjectCoverage is only logged. The response is therefore always a feature collection,
     * possibly empty, even when the filter is malformed or a project fails.
     */
    private Object getFeatures(Login login, RequestHeaderReader headerReader, HTTPQuery query) throws Exception {
        PanoramaService.readPanoramaUser(headerReader, query);
        String typeName;
        if (!(typeName = query.getParameterValue(typeNameParameter)).equals("Coverage")) {
            return new ErrorResponse(400, "invalid_parameter", "Parameter '" + typeNameParameter.getName() + "' should be 'Coverage'.");
        } else {
            String targetCRS = CRSUtil.parseOrbitCRS(query.getParameterValue(srsNameParameter));
            List<ServerProject> requestedProjects = this.listRequestedProjects(login, query);

            ServerProject[] projects = new ServerProject[0];
            // A present project parameter limits the request to the named projects, even when that
            // list is empty. Without it, every project listed for this login is used.
            if (requestedProjects != null) {
                projects = requestedProjects.toArray(new ServerProject[0]);
            } else {
                projects = this.projectManager.listProjects(login);
            }

            ArrayList<SpatialInformationObject> coverageObjects = new ArrayList();
            ArrayList<AttributeSet> coverageAttributes = new ArrayList();
            Message.print("CoverageService", "Checking " + projects.length + " projects");
            ServerProject[] projectList;
            int projectCount = (projectList = projects).length;

            for(int index = 0; index < projectCount; ++index) {
                ServerProject serverProject = projectList[index];
                ErrorResponse error;
                try {
                    if ((error = this.addProjectCoverage(login, serverProject, targetCRS, query, coverageObjects, coverageAttributes)) != null) {
                        Message.printError("CoverageService", "Processing error while adding simplified trajectory of project '" + serverProject.getProject().getName() + "'.");
                        Message.printError("CoverageService", "Error: " + error.errorCode + " : " + error.errorMessage);
                    }
                } catch (Exception e) {
                    Message.printError("CoverageService", e, "Unexpected error while adding simplified trajectory of project '" + serverProject.getProject().getName() + "'");
                }
            }

            SpatialInformationObject[] objects = coverageObjects.toArray(new SpatialInformationObject[0]);
            AttributeSet[] attributes = coverageAttributes.toArray(new AttributeSet[0]);
            Message.print("CoverageService", "Found " + objects.length + " simplified trajectories.");
            // Features are written as a WFS 1.1.0 collection with GML 2.1.2 geometry, using the
            // shared attribute definition and the target CRS encoded as a CRS code.
            return WFSServices.createFeatureCollectionDocument(namespaceQName.getNamespaceURI(), "mapco", typeName, WFSVersion.V110, GMLVersion.V212, null, this.attributeSetDefinition, objects, attributes, CRS.encodeCRSCode(targetCRS), new CRSPreferences(null));
        }
    }

    /**
     * The request name is matched case-insensitively. A name other than the three handled here
     * returns null.
     */
    protected final Object doOperation(String requestMethod, Login login, ServiceUser user, RequestHeaderReader headerReader, HTTPQuery query, InputStream bodyStream) throws Exception {
        Message.print("CoverageService", "Running request '" + requestMethod + "'");
        List requestedProjects;
        if (requestMethod.equalsIgnoreCase("GetCapabilities")) {
            // For capabilities, the requested projects only affect the advertised bounds of the
            // Coverage type.
            requestedProjects = this.listRequestedProjects(login, query);
            {
                WFSServicesSetup setup;
                (setup = new WFSServicesSetup()).setPost(false);
                setup.supportedVersions = new WSCVersion[]{WFSVersion.V110};
                Document capabilitiesDocument;
                Element rootElement = (capabilitiesDocument = WFSServices.createCapabilitiesDocument(WFSVersion.V110, namespaceQName)).getDocumentElement();
                String title = "Coverage";
                String abstrakt = "The coverage of mapping projects.";
                String[] keywords = new String[]{"simplified", "trajectory", "coverage"};
                Properties keywordProperties = new Properties();
                WFSServices.addServiceIdentification(rootElement, WFSVersion.V110, title, abstrakt, keywords, keywordProperties);
                keywordProperties = new Properties();
                keywordProperties.setProperty("ProviderName", "Example Mapping Company");
                keywordProperties.setProperty("ProviderSite", "https://www.mapping-company.example/");
                WFSServices.addServiceProvider(rootElement, keywordProperties);
                WFSServices.addOperationsMetadata(rootElement, headerReader, query, null, WFSVersion.V110, setup, new WSCVersion[]{GMLVersion.V212}, false);
                // Advertises only the bbox spatial operator and the and/or/not logical operators,
                // which are the element names that parseFilter accepts.
                WFSServices.addFilterCapabilities110(rootElement, new String[0], new String[]{"bbox"}, new String[]{"and", "or", "not"}, new String[0], true);
                Element featureTypeList = WFSServices.addFeatureTypeList(WFSVersion.V110, rootElement);
                String defaultCrs = "EPSG:4326";
                String[] otherCrsList = new String[0];
                SpatialBounds bounds = new SpatialBounds();
                Iterator projectIterator;
                // Without a project parameter, the advertised bounds are the full
                // longitude/latitude range. Otherwise they are the union of each requested
                // project's envelope transformed to "4326", and an empty list leaves them empty.
                if (requestedProjects == null) {
                    bounds.addXY(-180.0D, -90.0D);
                    bounds.addXY(180.0D, 90.0D);
                } else {
                    for(projectIterator = requestedProjects.iterator(); projectIterator.hasNext(); bounds.add((((ServerProject)projectIterator.next()).getProject().getEnvelopeBounds().transformTo("4326")).getBounds())) {
                    }
                }

                WFSServices.addFeatureType(WFSVersion.V110, featureTypeList, namespaceQName, "Coverage", "Coverage", defaultCrs, otherCrsList, bounds);
                return capabilitiesDocument;
            }
        } else if (requestMethod.equalsIgnoreCase("DescribeFeatureType")) {
            String typeName;
            // Here a wrong type name yields 404 not_found, while getFeatures answers the same
            // mismatch with 400 invalid_parameter.
            if (!(typeName = query.getParameterValue(typeNameParameter)).equals("Coverage")) {
                return new ErrorResponse(404, "not_found", "Invalid feature type name '" + typeName + "', should be 'Coverage'");
            } else {
                return this.featureDescriptionDocument;
            }
        } else if (requestMethod.equalsIgnoreCase("GetFeature")) {
            return this.getFeatures(login, headerReader, query);
        } else {
            return null;
        }
    }
}
