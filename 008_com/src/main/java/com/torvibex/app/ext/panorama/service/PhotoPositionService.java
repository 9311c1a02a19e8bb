package com.torvibex.app.ext.panorama.service;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.rest.PhotoPosition;
import com.torvibex.app.ext.panorama.service.rest.PhotoPositionFilter;
import com.torvibex.app.ext.panorama.service.rest.PhotoPositionTask;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.service.AbstractService;
import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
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
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service to provide PhotoPosition objects
 *
 */
public final class PhotoPositionService extends AbstractService{

    private static final ParameterDefinition typeNameParam = new ParameterDefinition("typename", false, "");
    private static final ParameterDefinition publicationNameParam = new ParameterDefinition("PublicationName", false, "");
    private static final ParameterDefinition srsNameParam = new ParameterDefinition("srsname", false, "");
    private static final ParameterDefinition only2DParam = new ParameterDefinition("Only2D", false, "false");
    private static final ParameterDefinition filterParam= new ParameterDefinition("filter", true, "");
    private static final ParameterDefinition projectParam= new ParameterDefinition("project", true, "");
    private static final ParameterDefinition searchCRSParam= new ParameterDefinition("searchCRS", false, "");
    private static final ParameterDefinition maxCountParam= new ParameterDefinition("maxcount", false, "");
    private static final ParameterDefinition searchXParam= new ParameterDefinition("searchx", true, "");
    private static final ParameterDefinition searchYParam= new ParameterDefinition("searchy", true, "");
    private static final ParameterDefinition searchZParam= new ParameterDefinition("searchz", true, "");
    private static final ParameterDefinition targetCRSParam= new ParameterDefinition("targetCRS", false, "");

    /**
     * This namespace and prefix are shared by the capabilities, the feature description and every
     * feature collection.
     */
    private static final QName wfsQName = new QName("https://www.mapvendor.example/wfs", "vendor");

    private ServerProjectManager projectManager;
    
    private AttributeSetDefinition attributeSetDefinition;
    
    private Document featureDescriptionDocument;
    

    public PhotoPositionService(I_ServiceContainer container, ServerProjectManager projectManager) throws Exception {
        // The service is registered under this publisher name in the container.
        super("MobileMappingPublisher", container);

        this.projectManager = projectManager;
        
        // Define attribute set for the PhotoPosition queries (type code 8 = string, 7 = double)
      
		this.attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
		// The order of these definitions is the column order that createAttributeSet fills by
		// index. Insert new attributes only together with a matching change to the values array.
		this.attributeSetDefinition.add(new AttributeDefinition("PhotoId", null, 8, null));
		this.attributeSetDefinition.add(new AttributeDefinition("Timestamp", null, 8, null));
		this.attributeSetDefinition.add(new AttributeDefinition("CameraHeight", null, 7, null));

		this.attributeSetDefinition.add(new AttributeDefinition("Pan", null, 7, null));
		this.attributeSetDefinition.add(new AttributeDefinition("Tilt", null, 7, null));
		this.attributeSetDefinition.add(new AttributeDefinition("Roll", null, 7, null));

		this.attributeSetDefinition.add(new AttributeDefinition("WGSLocX", null, 7, null));
		this.attributeSetDefinition.add(new AttributeDefinition("WGSLocY", null, 7, null));
		this.attributeSetDefinition.add(new AttributeDefinition("WGSLocZ", null, 7, null));
		
		this.attributeSetDefinition.add(new AttributeDefinition("PubLocX", null, 7, null));
		this.attributeSetDefinition.add(new AttributeDefinition("PubLocY", null, 7, null));
		this.attributeSetDefinition.add(new AttributeDefinition("PubLocZ", null, 7, null));
		
        
        // Create description document for the FeatureDescription request
        
        this.featureDescriptionDocument = WFSServices.createFeatureDescriptionDocument(wfsQName);
        // The description is built once here and the same document is returned for every
        // DescribeFeatureType request.
        WFSServices.addFeatureDescription(this.featureDescriptionDocument, wfsQName, "PhotoPosition", 1, 
        								  this.attributeSetDefinition);
        
    }

    public final ServerProjectManager getProjectManager() {
        return this.projectManager;
    }

    @Override
    public final String getName()
    {
        // acceptsRequest matches this name against the service parameter, so renaming it changes
        // which requests reach this service.
        return "PhotoPositionService";
    }
    
    @Override
    public final boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String method) throws Exception {
    	
    	// Service
    	String service = query.getParameterValue(AbstractService.SERVICE);
    	
    	// Resource specified in the URL
    	String resource = query.getParameterValue(PhotoPositionService.typeNameParam);
    	// A request without a service parameter is never accepted.
    	if (service == null) return false;
    	
        if (service.equalsIgnoreCase("WFS") && (resource.equalsIgnoreCase("PhotoPosition"))) return true;
    	// Besides WFS with typename PhotoPosition, requests naming the service directly as
    	// "PhotoPosition" or "PhotoPositionService" are accepted.
    	if (service.equalsIgnoreCase("PhotoPosition")) return true;
    	if (service.equalsIgnoreCase(this.getName())) return true;
    	
    	return false;
    }
    
    
    /**
     * Find the projects requested by the user. If no projects are specified, return null, which means to use all visible projects.
     * @param login Login user to list acceptable projects
     * @param query the HTTP query
     * @return A list of server projects specified or null, if all accessible projects should be used
     * @throws Exception If an error occurs extracting project name
     */
    private List<ServerProject> findRequestedProjects(Login login, HTTPQuery query) throws Exception
    {
    	// Check if a 'project' parameter was specified
    	if (query.findParameter(PhotoPositionService.projectParam)==null) return null;
    	
    	// Found parameter 'project'
    	List<ServerProject> projects = new ArrayList();
    	for (String projectName : query.getParameterValues(PhotoPositionService.projectParam))
    	{
    		// A project name that is empty, missing or not permitted is skipped. The result can
    		// therefore be an empty list, which is not the same as null: null means every project
    		// visible to the login is searched.
    		if (projectName.length()==0) continue;
    		
    		ServerProject sproject = this.projectManager.getProject(login, projectName);
    		
        	// A dropped project is only logged and never reported to the client.
        	if (sproject == null) Message.printWarning("PhotoPositionService", "User specified project '"+projectName+"' not found or permitted");
    		else projects.add(sproject);
    	}
    	return projects;
    }
    
    private static Coordinate parseCoordinate(String coord, boolean is3d) {
    	
  		// The corner is read as space-separated "x y", for example "4.35 50.85" gives (4.35,
  		// 50.85). Only the first two values are read, so the result is always 2D. A non-numeric
  		// value throws NumberFormatException.
  		String parts[] = coord.split(" ");
  		
  		double x = Double.parseDouble(parts[0]);
  		double y = Double.parseDouble(parts[1]);

		return new Coord2dDouble(x, y);
    }


	/**
	 * Find a photo in a project. 
	 * @param mUser the mapping user making the request
	 * @param project the project to search in
	 * @param longPhotoId the longPhotoId found in the feature 
	 * @return a ObjectWrapper with the photo or null if photo was not found
	 * @throws Exception if an error occurs searching the photo
	 */
	public static ObjectWrapper findPhoto(MappingUser mUser, Project project, String longPhotoId) throws Exception
	{
	    // Extract publicationName, ownerId and photoId from the id:
		//  id = "projectName@ownerId:photoId" 
	    
		int atIdx = longPhotoId.indexOf("@");
		// A malformed id is logged and treated as "not found" rather than thrown.
		if (atIdx<0) {
			Message.printError("PhotoPositionService", "Invalid long photo identifier '"+longPhotoId+"' (missing @ character)");
			return null;
		}
		String publicationName = longPhotoId.substring(0, atIdx);
		// The part after '@' is "ownerId:photoId". For example, "P1@12:345" gives publication
		// "P1", owner 12 and photo 345. Non-numeric ids throw NumberFormatException.
		String split[] = Strings.split(longPhotoId.substring(atIdx+1), ":");

		// Extract owner id and photo
		long ownerId = Long.parseLong(split[0]);
		long photoId = Long.parseLong(split[1]);
    	
    	// Find the photo in the project
		ObjectWrapper photo = project.getType().findPhoto("Panorama", mUser, ownerId, photoId);
		// Both outcomes are logged with owner, photo and publication for tracing.
		if (photo!=null) Message.print("PhotoPositionService", "Found photo "+ownerId+":"+photoId+" ("+publicationName+")");
		else Message.printWarning("PhotoPositionService", "Failed to find photo "+ownerId+":"+photoId+" ("+publicationName+")");
		return photo;
	}

    /**
     * Create a feature collection document with the photo positions matching the filter
     * @param login Login user to list acceptable projects
     * @param header the HTTP header to identify the app client
     * @param query the HTTP query to search for a ns prefix and define the request
     * @return the response document, or an error response
     * @throws Exception If an error occurs generating the response
     */
    private Object getFeature(Login login, RequestHeaderReader header, HTTPQuery query) throws Exception
    {
    	MappingUser mUser = PanoramaService.readPanoramaUser(header, query);
    	
		String resourceType = query.getParameterValue(typeNameParam);
		// The type name is compared case-sensitively, so "photoposition" is rejected with 400.
		if (!resourceType.equals("PhotoPosition")) return new ErrorResponse(400, "invalid_parameter",
			"Parameter '"+typeNameParam.getName()+"' should be 'PhotoPosition'.");

    	// Read common query parameters
		Boolean only2D = Numbers.getBoolean(query.getParameterValue(only2DParam), false);
		
		String filter = query.getParameterValue(filterParam);
    	String targetCRS = CRSUtil.parseOrbitCRS(query.getParameterValue(srsNameParam));

    	// Read the desired projects, if null, use all
    	List<ServerProject> requestedProjects = findRequestedProjects(login, query);
		ServerProject sprojects[] = new ServerProject[0];
    	
    	// Get the list of server projects to use in the query
    	if (requestedProjects!=null) sprojects = requestedProjects.toArray(new ServerProject[0]);
    	else sprojects = this.projectManager.listProjects(login);
    	
    	String projectNames[] = new String[sprojects.length];
    	// Project names, not ServerProject objects, are passed on to the task.
    	for (int i=0; i<sprojects.length; i++) projectNames[i] = sprojects[i].getProjectName();
    	
		// The searched project names are logged for every GetFeature request.
		Message.print("PhotoPositionService", "Searching projects : "+Arrays.toString(projectNames));

		// By default accept all observations
		PhotoPositionFilter photoFilter = new PhotoPositionFilter(); 
    	
    	// If a filter is specified, scan it and override the default acceptFilter
    	if (filter != null)
    	{
			// Parse the filter
    		Document filterDocument = XMLUtil.readDocumentText(filter);
			
			// Get the coordinate list, in the specified CRS, or in the default CRS
			
			// Look for BBOX...
    		Element bbox = (Element) XMLDocuments.getChild(filterDocument.getDocumentElement(), "And/BBOX/Envelope");
    		// BBOX is looked up first inside an And element, then directly under the filter root.
    		// Only the first Envelope found is used.
    		if (bbox==null) bbox = (Element) XMLDocuments.getChild(filterDocument.getDocumentElement(), "BBOX/Envelope");
    		if (bbox!=null)
    		{
    			String filterCRS=XMLUtil.getAttribute(bbox, "srsName", null); 
    			// An Envelope without srsName falls back to the srsname request parameter. The
    			// result is normalised the same way as the target CRS.
    			if (filterCRS==null) filterCRS = targetCRS;
    			filterCRS = CRSUtil.parseOrbitCRS(filterCRS);

    			Coordinate lowerCorner=PhotoPositionService.parseCoordinate(XMLUtil.getChildValue(bbox, "lowerCorner"), false);
    			Coordinate upperCorner=PhotoPositionService.parseCoordinate(XMLUtil.getChildValue(bbox, "upperCorner"), false);

    			// Add to the filter
    			photoFilter.searchCRS = filterCRS;
    			photoFilter.searchBounds = SpatialBounds.fromCoordinates(lowerCorner, upperCorner);
    			Message.print("PhotoPositionService", "Using BBOX filter (crs="+photoFilter.searchCRS+") : "+photoFilter.searchBounds);
    		}

    		// Look for PhotoId
    		Element photoIdSearch = (Element) XMLDocuments.getChild(filterDocument.getDocumentElement(), "And/PropertyIsEqualTo");
    		if (photoIdSearch!=null)
    		{
    			String fieldName = XMLDocuments.getChildValue(photoIdSearch, "PropertyName", "");
    			String fieldValue = XMLDocuments.getChildValue(photoIdSearch, "Literal", null);

    			if (fieldName.equals("PhotoId"))
    			{
        			photoFilter.searchPhotoId=fieldValue;
        			Message.print("PhotoPositionService", "Using photoId filter : "+photoFilter.searchPhotoId);
    			}
    		}
    	}
    	
    	// Get the CRS to add to the default CRS list (for multiple publications)
    	String publicationCRS = PhotoPositionService.resolvePublicationCRS(this.projectManager, this.getServiceContainer(), 
    																	   login, query);

    	// Get the CRS to transform the request
    	List<String> addCRS = new ArrayList<String>();
    	// The order is target CRS, then "4326", then the publication CRS. Only "4326" is
    	// unconditional.
    	if (targetCRS!=null) addCRS.add(targetCRS);
    	addCRS.add("4326");
    	if (publicationCRS!=null) addCRS.add(publicationCRS);
    	
    	// Get maximum count
		int maxCount = Numbers.getInteger(query.getParameterValue(maxCountParam), 10000);
		// The cap applies to an explicit value. For example, maxcount=50000 becomes 10000, and a
		// missing value defaults to 10000.
		if (maxCount > 10000) maxCount = 10000;

    	List<PhotoPosition> photoPositions = PhotoPositionTask.find(this.projectManager, login, mUser, projectNames, 
    																photoFilter, addCRS.toArray(new String[0]),
    																only2D, maxCount);

		// Build the internal objects representing the features
    	SpatialInformationObject objects[] = new SpatialInformationObject[0];
    	AttributeSet attributes[] = new AttributeSet[0];
    	// A null or empty result still produces a valid, empty feature collection.
    	if ((photoPositions!=null) && (photoPositions.size()>0))
    	{
			objects = new SpatialInformationObject[photoPositions.size()];
			attributes = new AttributeSet[photoPositions.size()];
			for (int oidx=0; oidx<photoPositions.size(); oidx++)
			{
				// Get the photo position
				PhotoPosition photoPos = photoPositions.get(oidx);
				
				// Get the preferred geometry
				objects[oidx] = transformObject(photoPos, targetCRS); 
	
				// Create the attributes
				attributes[oidx] = createAttributeSet(photoPos, publicationCRS);
			}
    	}
		
		// The prefix "vendor" must match the prefix in wfsQName so that features and their
		// description share a namespace. The output CRS is the requested srsname.
		return WFSServices.createFeatureCollectionDocument(wfsQName.getNamespaceURI(), "vendor", "PhotoPosition", WFSVersion.V110, GMLVersion.V212, 
				null, this.attributeSetDefinition, objects, attributes, CRS.encodeCRSCode(targetCRS), new CRSPreferences(null));
    }

    
    /**
     * Get the PublicationCRS for this session
     * @param projectManager the current project manager
     * @param serviceContainer the current services container
     * @param login the current login
     * @param query the current query 
     * @return a CRS if it has been resolved or null
     * @throws Exception If an error occurs listing the publications or finding the workspace
     */
	private static String resolvePublicationCRS(ServerProjectManager projectManager, I_ServiceContainer serviceContainer,
			Login login, HTTPQuery query) throws Exception {
		
		String crs=null;
		
		// Is PublicationName specified ?
    	String publicationName = query.getParameterValue(publicationNameParam);
    	// Without a PublicationName parameter, no publication CRS is resolved and the PubLoc
    	// columns stay 0.0.
    	if (publicationName==null) return null;

    	// Find the requested publication
    	PublicationSetup publication = null;
    	for (PublicationSetup pSetup : projectManager.getPublisherService().listAccessiblePublications(login)) 
		{
    		// The match is exact and case-sensitive, and only publications accessible to this
    		// login are searched. The first match wins.
    		if (pSetup.name.equals(publicationName)) 
    		{
    			Message.print("PhotoPositionService", "Publication context is '"+pSetup.name+"'");
    			publication = pSetup;
    			break;
    		}
		}
    	// An unknown or inaccessible publication name is handled the same way as no name.
    	if (publication==null) return null;
    	
    	// Try getting the CRS from the publication
    	crs = publication.publicationCRS;
    	
    	// A blank publication CRS falls back to the workspace CRS. If the workspace is not found,
    	// crs stays null and goes to parseOrbitCRS as null.
    	if (crs==null || Strings.trim(crs).length()==0)
    	{
        	IWorkspaceService workspaceService = (IWorkspaceService) serviceContainer.find("WorkspaceService");
    		Workspace workspace = workspaceService.findWorkspace(publication.getWorkspaceName());
    		if (workspace != null) crs = workspace.getCRS();
    	}
    	
    	// Parse the CRS
    	crs = CRSUtil.parseOrbitCRS(crs);
    	
    	return crs;
	}

	
	/**
	 * Create a transformed copy, if the requested CRS is different to the storage CRS.
	 * @param photoPosition PhotoPosition
	 * @param targetCRS Target CRS
	 * @return SpatialInformationObject transformed object, only a copy if the CRS is different
	 * @throws Exception If an error occurs transforming the feature 
	 */
	private static SpatialInformationObject transformObject(PhotoPosition photoPosition, String targetCRS) throws Exception
	{
		String storeCRS = photoPosition.object.getDataSet().getDataSetDescription().getCRS();
		// When the CRS codes match, the stored object itself is returned, not a copy. Callers must
		// not modify the result in that case.
		if (!storeCRS.equals(targetCRS))
		{
			// This creates a copy
			SpatialInformationObject tObject = photoPosition.object.getObject().copySpatial();
			tObject.transform(new CRSTransform(storeCRS, targetCRS), false);
			return tObject;
		}
		
		// Returns the original
		return photoPosition.object.getObject();
	}
    
    /**
     * Create an attribute set with attributes for PhotoPosition
     * @param photoPosition the photo position to describe
     * @param publicationCRS The publication CRS for the publication
     * @return A new AttributeSet object
     * @throws Exception If an error occurs reading the photo attributes
     */
    private AttributeSet createAttributeSet(PhotoPosition photoPosition, String publicationCRS) throws Exception
    {
    	ObjectWrapper registration = photoPosition.object;
    	Project project = photoPosition.project.getProject();

		// Each index must line up with the attribute order defined in the constructor: 0 PhotoId,
		// 1 Timestamp, 2 CameraHeight, 3-5 Pan/Tilt/Roll, 6-8 WGSLoc, 9-11 PubLoc. Adding or
		// reordering a definition there shifts every index here.
		Object values[] = new Object[this.attributeSetDefinition.size()];
		values[0]=photoPosition.photoId;
		// Timestamp is stored as a formatted string, matching its string type code in the
		// definition.
		values[1]=Project.formatTimeStamp(photoPosition.timestamp, null);
		// The CameraHeight column carries the ground level offset. A missing value becomes 0.0.
		values[2]=Numbers.getDouble(photoPosition.groundLevelOffset, 0.0);

		// Pan, Tilt and Roll come from the North* photo attributes. Missing values become 0.0.
		values[3]=Numbers.getDouble(project.getPhotoAttributeValue(registration, "NorthPan", null), 0.0);
		values[4]=Numbers.getDouble(project.getPhotoAttributeValue(registration, "NorthTilt", null), 0.0);
		values[5]=Numbers.getDouble(project.getPhotoAttributeValue(registration, "NorthRoll", null), 0.0);

		// The "4326" entry is always present in the CRS list passed to the task, so the WGS
		// columns can read it without a containsKey check.
		values[6]=photoPosition.coordinates.get("4326").getX();
		values[7]=photoPosition.coordinates.get("4326").getY();
		values[8]=photoPosition.coordinates.get("4326").getZ();

		// The publication columns stay 0.0 when no publication CRS was resolved, or when the
		// position carries no coordinate for it.
		values[9] =0.0; values[10]=0.0; values[11]=0.0;
		if (photoPosition.coordinates.containsKey(publicationCRS))
		{
			values[9] =photoPosition.coordinates.get(publicationCRS).getX();
			values[10]=photoPosition.coordinates.get(publicationCRS).getY();
			values[11]=photoPosition.coordinates.get(publicationCRS).getZ();
		}

		return AttributeSet.create(this.attributeSetDefinition, 0L, values, true);
    }

    
    /**
     * Create a feature collection document with the photo positions closest to the search coordinate
     * @param login Login user to list acceptable projects
     * @param header the HTTP header to identify the app client
     * @param query the HTTP query to search for a ns prefix and define the request
     * @return the response document
     * @throws Exception If an error occurs generating the response
     */
    private Object getClosestPhotoPositions(Login login, RequestHeaderReader header, HTTPQuery query) throws Exception
    {
    	MappingUser mUser = PanoramaService.readPanoramaUser(header, query);
    	
    	// Read the desired projects, if not specified, use all
		String projectParamValue[] = null;
		// Project names are passed on unresolved here, unlike getFeature. Null means no project
		// parameter was given.
		if (query.findParameter(PhotoPositionService.projectParam)!=null) projectParamValue = query.getParameterValues(projectParam); 
		
		String searchCRS = CRSUtil.parseOrbitCRS(query.getParameterValue(searchCRSParam));
    	String targetCRS = CRSUtil.parseOrbitCRS(query.getParameterValue(targetCRSParam));

    	// Get the CRS to add to the default CRS list (for multiple publications)
    	String publicationCRS = PhotoPositionService.resolvePublicationCRS(this.projectManager, this.getServiceContainer(), 
    																	   login, query);

    	// Get the CRS to transform the request
    	List<String> addCRS = new ArrayList<String>();
    	if (targetCRS!=null) addCRS.add(targetCRS);
    	addCRS.add("4326");
    	if (publicationCRS!=null) addCRS.add(publicationCRS);
    	
    	// Get maximum count
		int maxCount = Numbers.getInteger(query.getParameterValue(maxCountParam), 1);
		// This request defaults to a single result when maxcount is absent. An explicit value is
		// capped at 10000.
		if (maxCount > 10000) maxCount = 10000;
		
		// Create the search coordinate, current allows a 2D or a 3D coordinate
		Coordinate searchCoordinate = null;
		double x3 = Numbers.getDouble(query.getParameterValue(searchXParam), Double.NaN);
		double y3 = Numbers.getDouble(query.getParameterValue(searchYParam), Double.NaN);
		double z3 = Numbers.getDouble(query.getParameterValue(searchZParam), Double.NaN);
		// A 3D coordinate is built only when x, y and z are all given. With only x and y, it is
		// 2D. Without both x and y, the search coordinate stays null; a z on its own is ignored.
		// For example, searchx=1&searchy=2 gives a 2D point (1,2).
		if (!Double.isNaN(x3) && !Double.isNaN(y3) && !Double.isNaN(z3)) searchCoordinate = new Coord3dDouble(x3, y3, z3);
		else if (!Double.isNaN(x3) && !Double.isNaN(y3)) searchCoordinate = new Coord2dDouble(x3, y3);

		// Closest-position searches default to 2D, while GetFeature defaults to 3D (only2D=false).
		Boolean only2D = Numbers.getBoolean(query.getParameterValue(only2DParam), true);

		List<PhotoPosition> photoPositions = PhotoPositionTask.findClosest(this.projectManager, login, mUser, 
																		   projectParamValue, searchCRS, searchCoordinate,
																		   addCRS.toArray(new String[0]), maxCount, only2D);

		// Build the internal objects representing the features
    	SpatialInformationObject objects[] = new SpatialInformationObject[0];
    	AttributeSet attributes[] = new AttributeSet[0];
    	if ((photoPositions!=null) && (photoPositions.size()>0))
    	{
			objects = new SpatialInformationObject[photoPositions.size()];
			attributes = new AttributeSet[photoPositions.size()];
			for (int oidx=0; oidx<photoPositions.size(); oidx++)
			{
				// Get the photo position
				PhotoPosition photoPos = photoPositions.get(oidx);
				
				// Get the preferred geometry
				objects[oidx] = transformObject(photoPos, targetCRS); 
	
				// Create the attributes
				attributes[oidx] = createAttributeSet(photoPos, publicationCRS);
			}
    	}
		
		return WFSServices.createFeatureCollectionDocument(wfsQName.getNamespaceURI(), "vendor", "PhotoPosition", WFSVersion.V110, GMLVersion.V212, 
				null, this.attributeSetDefinition, objects, attributes, CRS.encodeCRSCode(targetCRS), new CRSPreferences(null));
    }
    
    /**
     * Operation names are matched case-insensitively. An unknown operation returns null.
     */
    @Override
    protected final Object doOperation(String operation, Login login, ServiceUser user, RequestHeaderReader header, HTTPQuery query, InputStream body) throws Exception
    {
    	Message.print("PhotoPositionService", "Running request '"+operation+"'");
    	
    	if (operation.equalsIgnoreCase("GetCapabilities"))
    	{
        	// Read the desired projects, if null, use all
        	List<ServerProject> requestedProjects = findRequestedProjects(login, query);
        	
        	// Set the service parameters
        	WFSServicesSetup wfsSetup = new WFSServicesSetup();
        	// Only GET and WFS 1.1.0 are advertised.
        	wfsSetup.setPost(false);
        	wfsSetup.supportedVersions = new WSCVersion[] { WFSVersion.V110 };
        	
        	// Create capabilities document
        	Document document = WFSServices.createCapabilitiesDocument(WFSVersion.V110, wfsQName);
        	Element rootElement = document.getDocumentElement();

        	// Add capabilities
        	WFSServices.addServiceIdentification(rootElement, WFSVersion.V110, "PhotoPosition", "The positions of the panorama photo images", new String[]{"panorama"}, new Properties());
        	Properties pSetup = new Properties();
        	pSetup.setProperty("ProviderName", "Example Mapping Vendor");
        	pSetup.setProperty("ProviderSite", "https://www.mapvendor.example/");
        	WFSServices.addServiceProvider(rootElement, pSetup);
        	WFSServices.addOperationsMetadata(rootElement, header, query, null, WFSVersion.V110, wfsSetup, new WSCVersion[] { GMLVersion.V212 }, false);
        	// Only the bbox spatial operator and the and/or/not logical operators are advertised.
        	WFSServices.addFilterCapabilities110(rootElement, new String[0], new String[]{"bbox"}, new String[]{"and", "or", "not"}, new String[0], true);
        	
        	// Add feature type lists
        	org.w3c.dom.Element featureTypeListElement = WFSServices.addFeatureTypeList(WFSVersion.V110, rootElement);
        	
        	// Find all featureTypes
        	String defaultCRS = "EPSG:4326";
        	String otherCRSs[] = {};

        	// Add the photo position feature type
        	SpatialBounds bounds = new SpatialBounds();
        	if (requestedProjects==null)
        	{
        		bounds.addXY(-180.0, -90.0);
        		bounds.addXY( 180.0,  90.0);
        	}
        	else
        	{
            	for (ServerProject sproject : requestedProjects)
            	{
            		// The advertised extent is the union of each project envelope, transformed to
            		// 4326.
            		bounds.add(sproject.getProject().getEnvelopeBounds().transformTo("4326").getBounds());
            	}
        	}
        	// The feature type is advertised with EPSG:4326 as its only CRS.
        	WFSServices.addFeatureType(WFSVersion.V110, featureTypeListElement, wfsQName, "PhotoPosition", "Photo Position", defaultCRS, otherCRSs, bounds);

        	// Return the document
        	return document;
    	}
    	else if (operation.equalsIgnoreCase("DescribeFeatureType"))
    	{	
    		// Find feature type name
    		String typeName = query.getParameterValue(typeNameParam);
    		// DescribeFeatureType answers an unknown type with 404, whereas GetFeature answers
    		// with 400.
    		if (!typeName.equals("PhotoPosition")) return new ErrorResponse(404, "not_found", "Invalid feature type name '"+typeName+"', should be 'PhotoPosition'");
    		
    		// The shared instance from the constructor is returned, not a fresh copy.
    		return this.featureDescriptionDocument;
    	}
    	else if (operation.equalsIgnoreCase("GetFeature"))
    	{
    		return getFeature(login, header, query);
    	}
    	else if (operation.equalsIgnoreCase("GetClosestPhotoPositions"))
    	{
    		return getClosestPhotoPositions(login, header, query);
    	}
    	else return null;
    }

}
