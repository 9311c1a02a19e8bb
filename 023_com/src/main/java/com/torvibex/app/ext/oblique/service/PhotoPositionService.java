package com.torvibex.app.ext.oblique.service;

import com.torvibex.app.ext.publisher.service.AbstractService;
import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Unit;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.datatype.PhotoSetDataType;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.image.images.FileImageMR;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.network.I_ServiceContainer;

import java.awt.geom.Point2D;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service used to find photos near a given position.
 * 
 */
public final class PhotoPositionService extends AbstractService
{
	protected final static ParameterDefinition PROJECT = new ParameterDefinition("Project", false, "");
	private static final ParameterDefinition positionCrsParameter         = new ParameterDefinition("PositionCRS", false, "");
	private static final ParameterDefinition positionXParameter           = new ParameterDefinition("PositionX", false, "");
	private static final ParameterDefinition positionYParameter           = new ParameterDefinition("PositionY", false, "");
	private static final ParameterDefinition positionZParameter           = new ParameterDefinition("PositionZ", false, "");
	private static final ParameterDefinition searchRadiusParameter        = new ParameterDefinition("SearchRadius", false, "");
	private static final ParameterDefinition targetCrsParameter           = new ParameterDefinition("TargetCRS", false, null);
	private static final ParameterDefinition publicationNameParameter     = new ParameterDefinition("PublicationName", false, "");

    public final static String[] DIRECTIONS = new String[] {"N", "S", "E", "W"};

	private ServerProjectManager projectManager;

	/**
	 * Creates a service.
	 * @param Container The service container.
	 * @param ProjectManager Photo-project manager.
	 * @throws Exception if a problem occurs.
	 */
	public PhotoPositionService(final I_ServiceContainer Container,
		final ServerProjectManager ProjectManager)
		throws Exception
	{
		super("ObliquePublisher",Container);
		projectManager = ProjectManager;
	}
	/**
	 * Gets the project manager.
	 * @return Project manager.
	 */
	public ServerProjectManager getProjectManager()
	{
		return projectManager;
	}
	/**
	 * @see com.torvibex.app.ext.publisher.publics.I_Service#getName()
	 */
	public String getName()
	{
		return "ObliquePhotoPosition";
	}
    /**
     * Finds the project specified by the user.
     * @param query Query.
     * @param manager Project manager.
     * @return Projects.
     * @throws Exception If an error occurs.
     */
	static ArrayList<ServerProject> findProjects(final HTTPQuery query,
		final ServerProjectManager manager)
		throws Exception
	{
		final ArrayList<ServerProject> projects = new ArrayList<ServerProject>();
		if(query.findParameter(PROJECT)==null)
			return projects;
		for(final String projectName : query.getParameterValues(PROJECT))
		{
			if(projectName.length()==0)
				continue;
			final ServerProject project = manager.getProject(projectName);
			if(project==null)
				Message.printWarning("PhotoPositionService",
					"User specified unexistant project '"+projectName+"'");
			else
				projects.add(project);
		}
		return projects;
	}
	/**
	 * Adds a position to the output document.
	 * @param Parent Parent element.
	 * @param Label Label of the position.
	 * @param Position Position.
	 * @param InputCRS Position's CRS.
	 * @param OutputCRS New position's CRS.
	 */
	private static void appendPosition(final Element Parent,
		final String Label,
		final OPoint3D Position,
		final String InputCRS, final String OutputCRS)
	{
		final OPoint3D position = CRSTransform.transformPoint(
			Position,InputCRS,OutputCRS);
		final Element exterior = XMLDocuments.appendElement(
			XMLDocuments.appendElement(Parent,Label,""),
			"CRS",OutputCRS);
		XMLDocuments.appendElement(exterior,"X",""+position.getX());
		XMLDocuments.appendElement(exterior,"Y",""+position.getY());
		XMLDocuments.appendElement(exterior,"Z",""+position.getZ());
	}
	/**
	 * Small class used to order server projects by their envelope centers.
	 */
	private class OrderByEnvelopeCenterDistance
		implements Comparator<ServerProject>
	{
		public OrderByEnvelopeCenterDistance(final CRSCoordinate Target)
		{
			target = Target;
		}
		@Override
		public int compare(final ServerProject Project0, final ServerProject Project1)
		{
			//Compute CRS center of the first envelope.
			Coord2dDouble p0 = null;
			try
			{
				p0 = Project0.getProject().getEnvelopeBounds().
					getBounds().getCenter2D();
			}
			catch(final Exception e)
			{
			}
			//Compute CRS center of the second envelope.
			Coord2dDouble p1 = null;
			try
			{
				p1 = Project1.getProject().getEnvelopeBounds().
					getBounds().getCenter2D();
			}
			catch(final Exception e)
			{
			}
			if(p0==null || p1==null)
				return p0==null ? (p1==null ? 0 : 1) : -1;
			//Transform the centers into target CRS.
			final Coordinate cc0 = CRSTransform.transformCoordinate(
				p0,Project0.getProjectCRS(),target.getCRS());
			final Coordinate cc1 = CRSTransform.transformCoordinate(
				p1,Project1.getProjectCRS(),target.getCRS());
			//Compute distances.
			final double distance0 = CoordinateUtils.distance2D(cc0,target.getCoordinate());
			final double distance1 = CoordinateUtils.distance2D(cc1,target.getCoordinate());
			if(distance0<distance1)
				return -1;
			if(distance0==distance1)
				return 0;
			return 1;
		}
		/**Target coordinate.*/
		private CRSCoordinate target;
	}
	/**
	 * Small class used to store the results of a query.
	 */
	class FindProjectResult
	{
		FindProjectResult(final ServerProject Project, final OPoint3D FocusPosition)
		{
			project = Project;
			focusPosition = FocusPosition;
		}
		/**Project.*/
		ServerProject project;
		/**Position of the focal point in the project CRS.*/
		OPoint3D focusPosition;
		/**Found photo.*/
		List<FindPhotoResult> photos = new ArrayList<FindPhotoResult>();
	}
	/**
	 * Small class used to store the photos.
	 */
	class FindPhotoResult
	{
		public FindPhotoResult(final DataSetObject Photo, final String Direction, final String PhotoId,
                final int PhotoIndex)
		{
			photo = Photo;
			direction = Direction;
			photoId = PhotoId;
            photoIndex = PhotoIndex;
		}
		/**Photo.*/
		DataSetObject photo;
		/**Photo direction.*/
		String direction;
		/**Photo identifier.*/
		String photoId;
        /** Photo Index.*/
        int photoIndex;
	}
	/**
	 * Searches in the given project for the given position.
	 * @param projectList List containing the projects to search.
	 * @param x X-coordinate, specified in the given CRS.
	 * @param y Y-coordinate, specified in the given CRS.
	 * @param z Z-coordinate, specified in the given CRS, can be null.
	 * @param crs Position's CRS.
	 * @param searchRadius Search radius, in meters, can be zero, in which case the search is
	 * performed on the footprints intersecting the input position.
	 * @return Search result.
	 */
	private FindProjectResult searchProjects(final List<ServerProject> projectList,
		final double x, final double y, final Double z, final String crs,
		double searchRadius)
	{
		/*
		 * Check the projects.
		 */
		final List<String> projectNames = new ArrayList<String>();
		for(ServerProject p:projectList)
			projectNames.add(p.getName());
		Message.print("PhotoPositionService","Searching in projects "+projectNames.toString());
		FindProjectResult bestProject = null;
		for(final ServerProject project : projectList)
		{
			/* *
			 * Check if we need to determine the Z-coordinate.
			 * */
            //If the Z is missing or 0, we search the actual height of the DEM
            double zToSearch = z == null || z == 0 ? checkDEM(x, y, crs, project) : z;

			/*
			 * Check the position.
			 */
			final OPoint3D p = new OPoint3D(x, y, zToSearch, false);
			Message.print("PhotoPositionService","Focus position is "+p+" (crs "+crs+")");
			final OPoint3D focusPosition = CRSTransform.transformPoint(p, crs,
				project.getProjectCRS());
			Message.print("PhotoPositionService","Project focus position is "+focusPosition+" (crs "+project.getProjectCRS()+")");
			/*
			 * Check if a search radius is specified.
			 */
			OBounds2D modelSearchArea = null;
			if(searchRadius > 0.0)
			{
				final CRS modelCRS = CRSFactory.findCRS(project.getProjectCRS());
				if(modelCRS.isProjected())
				{
					//Limit maximum radius to 500m.
					searchRadius = Math.min(searchRadius,500.0);
					//Determine search radius in the projection's units.
					final Unit meters = CRSFactory.findUnit("metre");
					final double modelRadius = CRSFactory.getUnit(modelCRS.getAxes()[0].getUnitCode()).
						fromStandard(meters.toStandard(searchRadius));
					//Determine search area.
					modelSearchArea = new OBounds2D();
					modelSearchArea.addXY(focusPosition.getX(), focusPosition.getY());
					modelSearchArea.addMargin(modelRadius);
					Message.print("PhotoPositionService","Search Area: "+modelSearchArea);
				}
			}
			/*
			 * Find available photos in this project.
			 */
			final FindProjectResult resultProject = new FindProjectResult(project,focusPosition);
			for(int d=0; d<DIRECTIONS.length; d++)
			{
				final String direction = DIRECTIONS[d];
				Message.print("PhotoPositionService","Checking direction '"+direction+"'");
				final PhotoSetDataType photoSet = project.getProject(direction);
				if(photoSet == null)
				{
					Message.printWarning("PhotoPositionService","Photo-set not found");
					continue;
				}
				/*
				 * Search for the photo.
				 */
				final int photoIndex;
				if(modelSearchArea != null)
					photoIndex = ServerProject.findBestPhoto(
						project.getDataType().getFootprintsDataSet(),
						photoSet.getProject(),modelSearchArea,focusPosition.getZ());
				else
					photoIndex = ServerProject.findBestPhoto(
						project.getDataType().getFootprintsDataSet(),
						photoSet.getProject(),focusPosition);
				if(photoIndex < 0)
				{
					Message.printWarning("PhotoPositionService",
						"No photo found ("+photoSet.getProject().getPhotoCount()+" available)");
					continue;
				}
				final DataSetObject photo = photoSet.getProject().getPhoto(photoIndex);
				final String photoId = PhotoProject.getPhotoId(photo);
				Message.print("PhotoPositionService","Found photo '"+photoId+"'");
				resultProject.photos.add(new FindPhotoResult(photo, direction, photoId,photoIndex));
			}
			/*
			 * Check if the project has more photos than the old one.
			 */
			if(bestProject==null || resultProject.photos.size() > bestProject.photos.size())
				bestProject = resultProject;
			/*
			 * Check if we found four photos.
			 */
			if(bestProject.photos.size() == 4)
				break;
		}
		return bestProject;
	}

    private double checkDEM(double x, double y, String crs, ServerProject project) {
        DEMDataType dtm = project.getDataType().getDtmDataType();
        if(dtm != null)
        {
            double z;
            MDouble mz = new MDouble(0.0);
            Message.print("PhotoPositionService","Finding DEM height at ("+x+","+y+") (crs "+crs+")");
            final boolean found = dtm.getDEM().getHeightValue(
                    new CRSCoordinate(crs,new Coord2dDouble(x,y)),mz,true);
            if(found)
            {
                z = mz.get();
                Message.print("PhotoPositionService","Found DEM intersection, z="+z);
            }
            else
            {
                Message.print("PhotoPositionService","No DEM intersection found.");
                z = project.getReferenceZ();
                Message.print("PhotoPositionService","Using reference height, z="+z);
            }
            return z;
        }
        else{
            double z = project.getReferenceZ();
            Message.print("PhotoPositionService","Using reference height, z="+z);
            return z;
        }
    }

    /**
     * @see com.torvibex.app.ext.publisher.service.AbstractService#doOperation(java.lang.String, com.torvibex.services.login.publics.Login, com.torvibex.app.ext.publisher.util.ServiceUser, com.torvibex.tool.http.streams.RequestHeaderReader, com.torvibex.tool.http.query.HTTPQuery, java.io.InputStream)
     */
    @Override
    protected Object doOperation(final String RequestName, final Login Login, 
        final ServiceUser User, final RequestHeaderReader HeaderReader,
            final HTTPQuery query, final InputStream Data)
        throws Exception
    {
        Message.print("PhotoPositionService","Running request '"+RequestName+"'");
        /*
         * Run the request.
         */
        if(RequestName.equalsIgnoreCase("GetPhotoPositions"))
        {
            /*
             * Create the document.
             */
            final Document document = XMLDocuments.newDocument();
            //Photo list.
            final Element doc = XMLDocuments.appendElement(document,"PhotoList",null);
            /*
             * Get the user query.
             */
            //Check parameters.
            if(query.getParameterValue(PROJECT).length()==0)
                return new ErrorResponse(400,"missing_parameter","Missing parameter '"+PROJECT.getName()+"'");
            final List<ServerProject> projectList = PhotoPositionService.findProjects(query,projectManager);
            if(projectList.size()==0)
                return new ErrorResponse(400,"invalid_parameter","No project found.");
            final String positionCRS = CRS.decodeCRSCode(query.getParameterValue(positionCrsParameter));
            final double positionX = Numbers.getDouble(query.getParameterValue(positionXParameter),0.0);
            final double positionY = Numbers.getDouble(query.getParameterValue(positionYParameter),0.0);
            Double positionZ = null;
            if(query.getParameterValue(positionZParameter).length()>0)
                positionZ = Double.parseDouble(query.getParameterValue(positionZParameter));
            double searchRadius = Numbers.getDouble(query.getParameterValue(searchRadiusParameter),0.0);
            final String publicationCRS = getPublicationCRS(projectManager.getPublisherContext(), Login,query.getParameterValue(publicationNameParameter));
            /*
             * Filter the list of projects to only keep those which possibly contain 
             * the point.
             */
            for(int p=projectList.size()-1; p>=0; p--)
            {
                final ServerProject project = projectList.get(p);
                final CRSSpatialBounds projectBounds = project.getProject(). 
                    getEnvelopeBounds();
                if(!projectBounds.getBounds().isValid())
                    continue;
                final SpatialBounds bounds = projectBounds.transformTo(
                    positionCRS).getBounds();
                if(!bounds.containsXY(positionX, positionY))
                    //Remove this projects
                    projectList.remove(p);
            }
            /*
             * Order the projects.
             */
            Collections.sort(projectList,new OrderByEnvelopeCenterDistance(
                new CRSCoordinate(positionCRS,new Coord2dDouble(positionX,positionY))));
            /*
             * Search in the projects.
             */
            final FindProjectResult result = searchProjects(projectList,
                positionX, positionY, positionZ, positionCRS, searchRadius);
            if(result==null)
                return new ErrorResponse(400,"not_found","No project found with overlapping footprints.");
            //Add information.
            final ServerProject project = result.project;
            final OPoint3D focusPosition = result.focusPosition;
            //Output CRS.
            String outputCRS = CRSUtil.parseOrbitCRS(query.getParameterValue(targetCrsParameter));
            if(outputCRS==null || outputCRS.length()==0)
                outputCRS = project.getProjectCRS();
            //Position.
            final Element focus = XMLDocuments.appendElement(doc,"Focus","");
            appendPosition(focus,"Position",focusPosition,
                project.getProjectCRS(),outputCRS);
            if(publicationCRS != null)
                appendPosition(focus,"PublicationPosition",focusPosition,
                    project.getProjectCRS(),publicationCRS);
            //Position in project CRS.
            appendPosition(focus,"ProjectPosition",focusPosition,
                project.getProjectCRS(),project.getProjectCRS());
            //Position in WGS84.
            appendPosition(focus,"WGS84Position",focusPosition,
                project.getProjectCRS(),"4326");
            //Found photos.
            for(final FindPhotoResult found : result.photos)
            {
                final Element photo = XMLDocuments.appendElement(doc,"Photo","");
                XMLDocuments.appendElement(photo,"ProjectName",project.getName());
                XMLDocuments.appendElement(photo,"Direction",found.direction);
                XMLDocuments.appendElement(photo,"PhotoIndex", ""+found.photoIndex);
                XMLDocuments.appendElement(photo,"PhotoId",found.photoId);
                //Photo size.
                final Element size = XMLDocuments.appendElement(photo,"Image","");
                final String fileName = project.getPhotoFileName(found.photoId);
                final FileImageMR fileImage = new FileImageMR(fileName);
                final Point2D.Double imageSize = new Point2D.Double(fileImage.getWidth(), fileImage.getHeight());
                XMLDocuments.appendElement(size,"Width",""+((int)Math.abs(imageSize.x)));
                XMLDocuments.appendElement(size,"Height",""+((int)Math.abs(imageSize.y)));
                XMLDocuments.appendElement(size,"ResolutionLevels",""+fileImage.getLevelCount());
                fileImage.close(true);
                //Photo position.
                final OPoint3D photoPosition = OPoint3D.fromCoordinate(found.photo.getObject(). 
                    getSpatialObject().listCoordinates()[0],false);
                appendPosition(photo,"Position",photoPosition,
                    project.getProjectCRS(),outputCRS);
                appendPosition(photo,"ProjectPosition",photoPosition,
                    project.getProjectCRS(),project.getProjectCRS());
                if(publicationCRS != null)
                    appendPosition(photo,"PublicationPosition",photoPosition,
                        project.getProjectCRS(),publicationCRS);
                appendPosition(photo,"WGS84Position",photoPosition,
                    project.getProjectCRS(),"4326");
                //Attributes.
                final Element attributes = XMLDocuments.appendElement(photo,"Attributes","");
                final AttributeDefinition[] attributeDefinitions = found.photo.getModel().findAttributeSet("Attributes").list();
                final Object[] values = found.photo.getObject().getAttributeSetAt(0).getRawObjects();
                for(int a=0; a<attributeDefinitions.length; a++)
                    XMLDocuments.appendElement(attributes,attributeDefinitions[a].getName(),""+values[a]);
            }
            return document;
        }
        return null;
    }

}
