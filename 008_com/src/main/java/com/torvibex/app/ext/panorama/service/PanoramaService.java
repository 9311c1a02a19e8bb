package com.torvibex.app.ext.panorama.service;

import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaServiceListener;
import com.torvibex.app.ext.panorama.util.ImageFetcher;
import com.torvibex.app.ext.panorama.util.panorama.ReprojectPanorama;
import com.torvibex.app.ext.publisher.log.Logging;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.service.AbstractService;
import com.torvibex.app.ext.publisher.service.ServiceUtil;
import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.ImageResponse;
import com.torvibex.app.ext.publisher.util.RawResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.app.ext.publisher.util.ThroughputCounter;
import com.torvibex.app.ext.publisher.util.Version;
import com.torvibex.app.ext.publisher.util.VersionUtil;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.WGSNorthDeviation;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPanorama;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudViewRenderer;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.cache.Cache;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.util.CheckJPEGSize;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service the panoramas.
 * <p/>
 */
public final class PanoramaService extends AbstractService implements Cache.Factory<PanoramaService.TargetImage,BufferedImage>
{
	//Request parameters
	private static final ParameterDefinition imageNameParameter=new ParameterDefinition("ImageName",false,"");//Image name (project_name/run_name/image_name)
	private static final ParameterDefinition targetWidthParameter=new ParameterDefinition("TargetWidth",true,"0");
	private static final ParameterDefinition targetHeightParameter=new ParameterDefinition("TargetHeight",true,"0");
	private static final ParameterDefinition clipXParameter=new ParameterDefinition("ClipX",true,"0");
	private static final ParameterDefinition clipYParameter=new ParameterDefinition("ClipY",true,"0");
	private static final ParameterDefinition clipWidthParameter=new ParameterDefinition("ClipWidth",true,"0");
	private static final ParameterDefinition clipHeightParameter=new ParameterDefinition("ClipHeight",true,"0");
	private static final ParameterDefinition qualityParameter=new ParameterDefinition("Quality",true,"");//Jpeg Quality (0-100)
	private static final ParameterDefinition firstRequestParameter=new ParameterDefinition("FirstRequest",false,"");//First request (to count the rates)
	private static final ParameterDefinition publicationContextParameter=new ParameterDefinition("PublicationName",false,"");//Publication context name
	private static final ParameterDefinition imageOperationsParameter=new ParameterDefinition("ImageOperations",true,"");//Image operations
	private static final ParameterDefinition formatParameter=new ParameterDefinition("Format",true,"");//Image format (jpeg by default, nocompression available)

	private static final Integer defaultMaximumThroughputRate=0;//Maximum images/minute default

	private ServerProjectManager projectManager;
	private int maximumThroughputRate;
	private ThroughputCounter throughputVolumeCounter;
	private ThroughputCounter requestCounter;
	private LongCounter panoramaSizeCounter;

	//The panorama image cache
	private Cache<TargetImage,BufferedImage> imageCache;

	//Panorama listener
	private List<IPanoramaServiceListener> listeners;

	/**
	 * Create a PanoramaService.
	 *
	 * @param container The service container.
	 */
	public PanoramaService(I_ServiceContainer container, ServerProjectManager projectManager, Integer maximumThroughputRate)
	{
		super("MobileMappingPublisher",container);
		this.projectManager=projectManager;
		this.throughputVolumeCounter=new ThroughputCounter(60*1000);
		this.requestCounter=new ThroughputCounter(60*1000);
		int imageCacheSize=Numbers.getInteger(Settings.get("ext_mobile_mapping.panoramaservice.imagecache.size"),0);
		if (imageCacheSize<=0) imageCacheSize=4;
		Message.print("PanoramaService","The panorama service image cache size is "+imageCacheSize);
		this.imageCache=new Cache<TargetImage,BufferedImage>(this,imageCacheSize);
		this.panoramaSizeCounter=new LongCounter(0,1);
		this.listeners=new ArrayList<IPanoramaServiceListener>();

		setMaximumThroughputRate(maximumThroughputRate);
	}

	/**
	 * Add an image service listener.
	 *
	 * @param listener The image service listener.
	 */
	public final void addListener(IPanoramaServiceListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Remove an image service listener.
	 *
	 * @param listener The image service listener.
	 */
	public final void removeListener(IPanoramaServiceListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Return the project manager.
	 *
	 * @return The project manager.
	 */
	public final ServerProjectManager getProjectManager()
	{
		return projectManager;
	}

	/**
	 * Get the maximum throughput counter.
	 *
	 * @return The maximum throughput counter.
	 */
	public final ThroughputCounter getThroughputVolumeCounter()
	{
		return throughputVolumeCounter;
	}

	/**
	 * Get the image delivery size counter.
	 *
	 * @return The delivery size counter.
	 */
	public final LongCounter getPanoramaSizeCounter()
	{
		return panoramaSizeCounter;
	}

	/**
	 * Apply image operations.
	 * @param project The server project.
	 * @param projection The panorama photo projection.
	 * @param imageName The panorama image name.
	 * @param image The image.
	 * @param operationString The operation string.
	 * @return The new image.
	 */
	private BufferedImage applyImageOperations(ServerProject project,PhotoProjection projection,String imageName,BufferedImage image,String operationString)
		throws Exception
	{
		String[] operations=Strings.split(operationString,",");//The list of operations
		for (int i=0;i<operations.length;++i)
		{
			String operation=operations[i].trim();
			if (operation.equalsIgnoreCase("RemoveRotations"))
			{
				if (projection==null) throw new RuntimeException("PanoramaService : Cannot remove panorama rotations at this stage");
				PanoramaCamera panoramaCamera=(PanoramaCamera)projection.getCamera();//Get the camera
				image=ReprojectPanorama.reproject(image,new OPoint3D(projection.getPan(),projection.getTilt(),projection.getRoll(),false),panoramaCamera.getOriginX(),panoramaCamera.getOriginY(),null);
			}
			else Message.printError("PanoramaService","Unknown image operation '"+operation+"'");
		}
		return image;
	}

	/**
	 * Resize an image to the target size, computing a zero dimension from the image aspect ratio.
	 * @param image The image.
	 * @param width The target width (0 to derive it from the height).
	 * @param height The target height (0 to derive it from the width).
	 * @param resizeFlag The flag passed to the image resize.
	 * @return The resized image.
	 */
	private static BufferedImage resize(BufferedImage image,int width,int height,boolean resizeFlag)
	{
		if (image==null) return null;
		if ((width==0) && (height==0)) return image;
		if (width==0) width=(int)((double)image.getWidth()/image.getHeight()*height);
		if (height==0) height=(int)((double)image.getHeight()/image.getWidth()*width);
		long startTime=System.currentTimeMillis();
		BufferedImage resizedImage=ImageUtil.resize(image,width,height,resizeFlag);
		long duration=System.currentTimeMillis()-startTime;
		if (duration>10) Message.print("PanoramaService","Resized image ("+image.getWidth()+","+image.getHeight()+") to ("+width+","+height+") in "+duration+" ms");
		return resizedImage;
	}

	/**
	 * Create the image value.
	 *
	 * @param targetImage The target image.
	 * @return The target image.
	 */
	@Override
	public final BufferedImage createValue(TargetImage targetImage)
		throws Exception
	{
		Login login=findLogin(getServiceContainer(),targetImage.loginIdentifier);//Find login
		ServerProject project; //The target project
		//Find the target project
		if ((project=projectManager.getProject(login,targetImage.projectName))==null)
		{
			Message.printError("PanoramaService","Project '"+targetImage.projectName+"' not found");
			return null;
		}
		//Find the target photo
		ObjectWrapper photo;
		if ((photo=targetImage.photo)==null)
		{
			Message.printError("PanoramaService","Photo '"+targetImage.imageName+"' not found");
			return null;
		}
		//Get the photo panorama
		PhotoImage photoImage;
		if ((photoImage=project.getProject().getType().getPhotoImage(targetImage.user,photo,null,targetImage.properties,null,null))==null)
		{
			Message.printError("PanoramaService","Failed to load image '"+targetImage.imageName+"'");
			return null;
		}
		PanoramaCamera panoramaCamera=(PanoramaCamera)photoImage.getProjection().getCamera();//Get the panorama camera
		if (panoramaCamera.getType()!=0)//Not a spheric panorama
		{
			Message.print("PanoramaService","Converting non-spheric panorama image to spheric");
			PhotoImage imageOrigin=photoImage;
			//Create a spheric image
			photoImage=PhotoImageBuffer.createNormalizedPanoramaSphericImage(photoImage,targetImage.targetWidth,targetImage.targetHeight,null);
			Message.print("PanoramaService","Converted to ("+photoImage.getWidth()+","+photoImage.getHeight()+") image");
			imageOrigin.close();
		}
		//Transform panorama to ImageData
		if (photoImage instanceof PhotoImageFile)
		{
			PhotoImageFile photoImageFile=(PhotoImageFile)photoImage;
			IntBufferImage bufferImage=ImageFetcher.readImage(photoImageFile.getFileNames()[0],false);
			photoImage=new PhotoImageBuffer(new int[][]{bufferImage.getIntBuffer()},photoImageFile.getProjection());
			photoImageFile.close();
		}
		//Create the buffered image
		IntBufferImage bufferImage=new IntBufferImage(201,((PhotoImageBuffer)photoImage).getPixelBuffers()[0],photoImage.getWidth(),photoImage.getHeight());
		BufferedImage image=bufferImage.asBufferedImage();
		if (image==null)
		{
			photoImage.close();
			Message.printError("PanoramaService","Failed to create buffered image '"+targetImage.imageName+"'");
			return null;
		}
		int width=targetImage.targetWidth;
		int height=targetImage.targetHeight;
		image=resize(image,width,height,false);//Resize it to the target size
		if (image==null)
		{
			photoImage.close();
			Message.printError("PanoramaService","Failed to resize image '"+targetImage.imageName+"'");
			return null;
		}
		//Transform the image
		image=applyImageOperations(project,photoImage.getProjection(),targetImage.imageName,image,"RemoveRotations");
		if (image==null)
		{
			photoImage.close();
			Message.printError("PanoramaService","Failed to process image '"+targetImage.imageName+"'");
			return null;
		}
		photoImage.close();
		return image;
	}

	/**
	 * Find a login.
	 *
	 * @param container The service container.
	 * @param loginIdentifier The login identifier.
	 * @return The login (null if the login service is not found).
	 */
	public static Login findLogin(I_ServiceContainer container,String loginIdentifier)
	{
		ILoginService loginService;
		if ((loginService=(ILoginService)container.find("LoginService"))==null)
		{
			Message.printError("PanoramaService","Failed to find the 'LoginService' service");
			return null;
		}
		return loginService.findLogin(loginIdentifier);
	}

	/**
	 * Close the target image.
	 *
	 * @param targetImage The target image.
	 * @param image The image.
	 */
	@Override
	public final void closeItem(TargetImage targetImage,BufferedImage image)
	{
	}

	/**
	 * Get the service name.
	 *
	 * @return The service name.
	 */
	public final String getName()
	{
		return "PanoramaService";
	}

	/**
	 * Indicates if a request is accepted by this service.
	 *
	 * @param header The request header.
	 * @param parameters The request parameters.
	 * @param operation The request operation identifier.
	 * @return The request is accepted.
	 */
	public final boolean acceptsRequest(RequestHeaderReader header,HTTPQuery parameters,String operation)
		throws Exception
	{
		//A GetPanorama operation without service name is accepted
		if (	((parameters.getParameterValue(SERVICE)==null) || (parameters.getParameterValue(SERVICE).equals(""))) &&
			(operation!=null) &&
			((operation.equalsIgnoreCase("GetPanorama"))))
		{
			return true;
		}
		//Get the request service name
		String serviceName=parameters.getParameterValue(SERVICE);
		if (serviceName==null) return false;
		if (serviceName.equalsIgnoreCase("Panorama")==true) return true;
		if (serviceName.equalsIgnoreCase(getName())==true) return true;
		return false;
	}

	/**
	 * Render the point cloud panorama.
	 * @param login The login.
	 * @param header The request header.
	 * @param parameters The request parameters.
	 */
	private Object renderPointCloudPanorama(Login login,RequestHeaderReader header,HTTPQuery parameters)
		throws Exception
	{
		//Read the image name
		String imageName=parameters.getParameterValue(imageNameParameter);
		if (imageName.length()==0)
		{
			Message.print("PanoramaService","Missing parameter value '"+imageNameParameter.getName()+"'");
			return new ErrorResponse(400,"missing_parameter","Missing parameter value '"+imageNameParameter.getName()+"'");
		}
		//Get the project name
		int projectSeparator=imageName.indexOf("/");//Get the project separator
		if (projectSeparator<0)
		{
			Message.print("PanoramaService","Invalid image name '"+imageName+"'");
			return new ErrorResponse(400,"invalid_image_name","Invalid image name '"+imageName+"'");
		}
		//Get the target project
		String projectName=imageName.substring(0,projectSeparator);
		//Get the photo name in the project
		imageName=imageName.substring(projectSeparator+1);
		//Get the target photo name
		Message.print("PanoramaService","Getting pointcloud panorama '"+imageName+"' of '"+projectName+"'");
		MappingUser mappingUser=readPanoramaUser(header,parameters);
		ServerProject project=projectManager.getProject(login,projectName); //The target project
		if (project==null) return new ErrorResponse(404,"not_found","Project '"+projectName+"' not found.");
		//Find the target image
		ObjectWrapper photo=PhotoPositionService.findPhoto(mappingUser,project.getProject(),imageName);
		if (photo==null) return new ErrorResponse(404,"not_found","Image '"+imageName+"' not found in project '"+projectName+"'.");
		//Get the point cloud dataset
		I_DataSet pointCloudDataSet;
		if ((pointCloudDataSet=project.getProject().getDataSet("PointCloud"))==null)
		{
			return new ErrorResponse(404,"not_found","Project '"+projectName+"' does not have a pointcloud");//No point cloud
		}
		//Render the point cloud in a panorama
		int targetWidth=Numbers.getInteger(parameters.getParameterValue(targetWidthParameter),0);
		int targetHeight=Numbers.getInteger(parameters.getParameterValue(targetHeightParameter),0);
		if ((targetWidth==0) && (targetHeight>0)) targetWidth=targetHeight<<1;
		if ((targetWidth>0) && (targetHeight==0)) targetHeight=targetWidth/2;
		int clipX=Numbers.getInteger(parameters.getParameterValue(clipXParameter),0);
		int clipY=Numbers.getInteger(parameters.getParameterValue(clipYParameter),0);
		int clipWidth=Numbers.getInteger(parameters.getParameterValue(clipWidthParameter),0);
		int clipHeight=Numbers.getInteger(parameters.getParameterValue(clipHeightParameter),0);
		//Get the photo projection
		PhotoProjection photoProjection=project.getProject().getType().getPhotoProjection(mappingUser,photo,null,false,false);
		String photoCRS=photoProjection.getPositionCRS();
		OPoint3D photoPosition=photoProjection.getPosition();
		//Create the view raster
		ViewRasterPanorama panoramaViewRaster=new ViewRasterPanorama(targetWidth,targetHeight,clipX,clipY,clipWidth,clipHeight);
		//Create the view projection
		ViewProjection viewProjection=new ViewProjection(photoPosition,photoCRS,0,0,0,panoramaViewRaster);
		//Create the view definition
		ViewDefinition viewDefinition=ViewDefinition.createFromProjection(viewProjection);
		//Create the display buffer.
		DisplayBufferMono displayBuffer=new DisplayBufferMono(viewDefinition);
		//Find the legend file
		String legendFileName=null;//Legend file name
		String publicationsFolderName="<SYSTEMPATH>/wwwroot/publications/";//Publications folder
		String[] legendFileNames={
			publicationsFolderName+parameters.getParameterValue(publicationContextParameter)+"/"+ "point_cloud_panorama_legend.ini",
			publicationsFolderName+"point_cloud_panorama_legend.ini"
		};//Legend names
		String publicationsFolder=Settings.replaceMetaMappings(publicationsFolderName);
		//Test if default legend file is available
		for (int i=0;i<legendFileNames.length;++i)
		{
			String fileName=legendFileNames[i];
			String mappedFileName=Settings.replaceMetaMappings(fileName);
			if (!isInsideFolder(publicationsFolder,mappedFileName)) continue;
			if (FileSystem.exists(mappedFileName))
			{
				legendFileName=fileName;
				break;
			}
		}
		PointCloudLayer.RenderParameters pointCloudRenderParameters=PointCloudLayer.getPointCloudRenderParameters(legendFileName,pointCloudDataSet);//Get rendering parameters
		//Set the time reference
		pointCloudRenderParameters.setTimeFilterReference(Numbers.getDouble(project.getProject().getPhotoAttributeValue(photo,"Timestamp",""),0));
		//Use direct view rendering
		pointCloudRenderParameters.setDirectRender(true);
		//Render the point cloud
		RenderManager renderManager=RenderManager.createForView(viewDefinition);//Create the render manager
		PointCloudViewRenderer.render(renderManager,viewDefinition,displayBuffer,pointCloudDataSet,pointCloudRenderParameters,true);//Render the point cloud
		//Get the Jpeg quality
		int quality=Numbers.getInteger(parameters.getParameterValue(qualityParameter),ServiceUtil.getDefaulJPEGCompression());
		if (quality<=0) quality=1;
		else
		{
			if (quality>100) quality=100;
		}
		//Get the image format
		String format="png";//Image format
		BufferedImage image=displayBuffer.getViewBuffer().getColorBuffer().getImageARGB();//Get the image
		Message.print("PanoramaService","Encoding image ("+format+")");
		return new ImageResponse(image,format,quality,new Color(0,0,0,0));
	}

	/**
	 * Test if a file lies inside a folder.
	 * @param folderName The folder name.
	 * @param fileName The file name.
	 * @return The file lies inside the folder.
	 */
	private static boolean isInsideFolder(String folderName,String fileName)
		throws IOException
	{
		Path folder=new File(folderName).getCanonicalFile().toPath();
		Path file=new File(fileName).getCanonicalFile().toPath();
		return file.startsWith(folder);
	}

	//------------------------------------------------------------------------------------------------------------------
	//Panorama snapshot parameters
	private static final ParameterDefinition imageFieldOfViewParameter=new ParameterDefinition("ImageFieldOfView",true,null);//Image FOV
	private static final ParameterDefinition imageWidthParameter=new ParameterDefinition("ImageWidth",true,null);//Image width
	private static final ParameterDefinition imageHeightParameter=new ParameterDefinition("ImageHeight",true,null);//Image height
	private static final ParameterDefinition imageQualityParameter=new ParameterDefinition("ImageQuality",true,null);//Image quality
	private static final ParameterDefinition publicationNameParameter=new ParameterDefinition("PublicationName",false,"");//Publication descriptor name
	private static final ParameterDefinition categoryNameParameter=new ParameterDefinition("CategoryName",true,null);//Target publication project category
	private static final ParameterDefinition coordinateCrsParameter=new ParameterDefinition("CoordinateCRS",true,null);//Coordinate CRS
	private static final ParameterDefinition coordinateXParameter=new ParameterDefinition("CoordinateX",false,"");//Coordinate X
	private static final ParameterDefinition coordinateYParameter=new ParameterDefinition("CoordinateY",false,"");//Coordinate Y
	private static final ParameterDefinition coordinateZParameter=new ParameterDefinition("CoordinateZ",true,null);//Coordinate Z
	/**
	 * Render the panorama snapshot.
	 * @param login The login.
	 * @param header The request header.
	 * @param parameters The request parameters.
	 */
	private Object renderPanoramaSnapshot(Login login,RequestHeaderReader header,HTTPQuery parameters)
		throws Exception
	{
		MappingUser mappingUser=readPanoramaUser(header,parameters);
		double fieldOfView=Numbers.getDouble(parameters.getParameterValue(imageFieldOfViewParameter),90);//Image FOV
		int imageWidth=Numbers.getInteger(parameters.getParameterValue(imageWidthParameter),1024);//Image width
		int imageHeight=Numbers.getInteger(parameters.getParameterValue(imageHeightParameter),768);//Image height
		int quality=Numbers.getInteger(parameters.getParameterValue(imageQualityParameter),75);//Target the image quality (0-100)
		String publicationName=parameters.getParameterValue(publicationNameParameter);//Publication name
		String categoryList=parameters.getParameterValue(categoryNameParameter);//Get the category list
		String[] categories=(categoryList==null?null:Strings.split(categoryList,","));//Target publication project categories (null if not limitation to selected categories)
		String crs=parameters.getParameterValue(coordinateCrsParameter);//Target coordinate CRS
		double targetX=Numbers.getDouble(parameters.getParameterValue(coordinateXParameter),0);//Target coordinate X
		double targetY=Numbers.getDouble(parameters.getParameterValue(coordinateYParameter),0);//Target coordinate Y
		String Zstring=parameters.getParameterValue(coordinateZParameter);//Target coordinate Z
		if (quality<=0) quality=1;
		else
		{
			if (quality>100) quality=100;
		}
		//Find the target publication
		PublicationSetup publicationSetup;
		if ((publicationSetup=projectManager.getPublisherService().findPublication(login,publicationName))==null) return new ErrorResponse(404,"not_found","Publication '"+publicationName+"' not found.");
		double maximumDistance=100;//Maximum search distance
		//Find the photo closest to the given coordinate in the publication
		Coord2dDouble target=new Coord2dDouble(targetX,targetY);
		Message.print("PanoramaService","Found photo at "+target+" (crs "+crs+")");
		if (crs==null) crs=publicationSetup.getPublicationCRS();//Get the publication crs
		//Get the target bounds
		SpatialBounds targetBounds=Project.addMetricBounds(crs,target,maximumDistance);
		Message.print("PanoramaService","Found photo with search area "+targetBounds);
		ObjectWrapper targetPhoto=null;//Found photo and project
		ServerProject targetPhotoProject=null;
		double maximumPhotoDistance=0;//Maximum found photo distance
		//Iterate through the target photo datasets
		for (PublicationProject photoSet:(List<PublicationProject>)(List)publicationSetup.getProjects())
		{
			String projectName=photoSet.getProjectName();
			Message.print("PanoramaService","Checking project '"+projectName+"' not found");
			//Get the target project
			ServerProject project;
			if ((project=projectManager.getProject(login,projectName))==null)
			{
				Message.print("PanoramaService","Project not found");
				continue;
			}
			//Get the project category
			String projectCategory=photoSet.getLabel();
			if ((projectCategory!=null) && (categoryList!=null) && (Strings.indexOf(categories,projectCategory)<0))
			{
				Message.print("PanoramaService","Project category '"+projectCategory+"' skipped");
				continue;//Skip category
			}
			//Get the panorama photo dataset
			I_DataSet photoDataSet;
			if ((photoDataSet=project.getProject().getPhotoDataSet("Panorama"))==null)
			{
				Message.print("PanoramaService","Project '"+projectName+"' has no panorama photo dataset");
				continue;//No panorama in project
			}
			//Get the photos from the dataset
			ObjectWrapper[] photos;
			photos=Project.getPhotosFromDataSet(photoDataSet,crs,targetBounds);//Get the photos
			Message.print("PanoramaService","Checking "+photos.length+" photos");
			//Iterate through photos
			for (ObjectWrapper photo:photos)
			{
				//Get the photo position
				OPoint3D photoPosition=project.getProject().getPhotoPosition3(photo,crs);
				double distance=photoPosition.getCoordinateDistance2D(target);//Get the photo distance
				if ((targetPhoto==null) || (distance<maximumPhotoDistance))
				{
					targetPhoto=photo;
					targetPhotoProject=project;
					maximumPhotoDistance=distance;
				}
			}
		}
		//Test we found a photo
		if (targetPhoto==null) return new ErrorResponse(404,"not_found","No closest panorama found within the search radius at ("+targetX+","+targetY+") in CRS "+crs);//Exit if no photo
		Message.print("PanoramaService","Found photo "+targetPhoto);
		//Get the photo position in the publication crs
		OPoint3D publicationPosition=targetPhotoProject.getProject().getPhotoPosition3(targetPhoto,publicationSetup.getPublicationCRS());
		//Get the photo position in the target crs
		OPoint3D photoPosition=targetPhotoProject.getProject().getPhotoPosition3(targetPhoto,crs);
		Message.print("PanoramaService","Photo position "+photoPosition);
		//Compute the target Z
		double Z=(Zstring==null?photoPosition.getZ():Numbers.getDouble(Zstring,photoPosition.getZ()));
		//Compute the photo to target vector
		OPoint3D targetVector=new OPoint3D(targetX,targetY,Z,false).subtract(photoPosition);
		//Compute the photo to target pan
		double targetPan=ViewProjection.getPanAngle(targetVector);//Get the computed pan
		double targetTilt=ViewProjection.getTiltAngle(targetVector);//Get the computed tilt
		Message.print("PanoramaService","Focus pan "+targetPan);
		Message.print("PanoramaService","Focus tilt "+targetTilt);
		//Create the view raster
		double f=1;//Windows scaling factor
		double pixelSize=ViewRasterPerspective.getPixelSizeForFOV(imageWidth,fieldOfView,f);
		ViewRasterPerspective viewRaster=ViewRasterPerspective.create(f,imageWidth,imageHeight,pixelSize);//Create the view raster
		//Create the view projection
		ViewProjection viewProjection=new ViewProjection(photoPosition,crs,targetPan,targetTilt,0,viewRaster);
		Message.print("PanoramaService","Rendering view "+viewProjection);
		//Get the photo
		int[] pixels=new int[imageWidth*imageHeight];
		PhotoImage image=targetPhotoProject.getProject().getType().getPhotoImage(mappingUser,targetPhoto,crs,null,null,null);
		ColorBuffer colorBuffer=new ColorBuffer(pixels,imageWidth,imageHeight);//Create the color buffer
		image.render(viewProjection,colorBuffer);
		image.close();
		//Create the HTTP info properties
		String imageRun="";
		if (targetPhotoProject.getProject().getType() instanceof GroupProject)
		{
			GroupProject groupProject=(GroupProject)targetPhotoProject.getProject().getType();
			Project run=groupProject.findOriginalRun(targetPhoto);//Get the original run
			if (run!=null) imageRun=run.getName();
		}
		Properties properties=new Properties();
		properties.setProperty("ImageProject",targetPhotoProject.getProjectName());
		properties.setProperty("ImageRun",imageRun);
		properties.setProperty("ImageID",""+targetPhotoProject.getProject().getPhotoId(targetPhoto));
		properties.setProperty("ImageTimestamp",""+targetPhotoProject.getProject().getTimestamp(targetPhoto));
		properties.setProperty("ImageCoordinateCRS",""+publicationSetup.getPublicationCRS());
		properties.setProperty("ImageCoordinateX",""+publicationPosition.getX());
		properties.setProperty("ImageCoordinateY",""+publicationPosition.getY());
		properties.setProperty("ImageCoordinateZ",""+publicationPosition.getZ());
		properties.setProperty("ImageDistance",""+maximumPhotoDistance);
		properties.setProperty("ImageHeading",""+targetPan);
		properties.setProperty("ImageTilt",""+targetTilt);
		Message.print("PanoramaService","Returning image ("+imageWidth+","+imageHeight+")");
		BufferedImage bufferedImage=BufferedImageFactory.createRGBInt(imageWidth,imageHeight,pixels,false);
		ImageResponse imageService=new ImageResponse(bufferedImage,"jpeg",quality);//Create the image service response
		imageService.setResponseHeaderFields(properties);//Set the response header fields
		//Return the image response
		return imageService;
	}

	/**
	 * Log the panorama access.
	 */
	private void logPanoramaAccess(Project project,MappingUser user,ObjectWrapper photo,Login login,RequestHeaderReader header,HTTPQuery parameters,String publicationName,String projectName,String runName,String photoName,int restrictionRate,int requestRate,boolean exceedsMaximumRate)
	{
		//Log throughput request
		if (!exceedsMaximumRate)
		{
			//Count the panorama size
			panoramaSizeCounter.add(1);
			Map fields=Logging.getBasicRecord(login,header,parameters);
			fields.put("publication",publicationName);
			fields.put("project",projectName);
			fields.put("run",runName);
			fields.put("photo",photoName);
			fields.put("current_throughput_volume",requestRate);
			//Log the image request
			projectManager.getPublisherService().getLogManager().pushRecord("log_mm_publisher_image_requests",fields);
		}
		else
		{
			Map fields=Logging.getBasicRecord(login,header,parameters);
			fields.put("publication",publicationName);
			fields.put("project",projectName);
			fields.put("run",runName);
			fields.put("photo",photoName);
			fields.put("restriction_type","throughput_volume");
			fields.put("restriction_value",requestRate);
			fields.put("restriction_count",restrictionRate);
			//Log the exceeded license
			projectManager.getPublisherService().getLogManager().pushRecord("log_mm_publisher_license_exceeded",fields);
		}
		//Signal the panorama access to listeners
		try
		{
			synchronized (listeners)
			{
				PhotoProjection projection=project.getType().getPhotoProjection(user,photo,null,false,false);
				String crs=projection.getPositionCRS();
				//Get the photo position
				Coord3dDouble position=projection.getPosition().getCoordinate();
				//Signal the panorama access to the listeners
				for (IPanoramaServiceListener listener:listeners)
				{
					listener.panoramaAccess(login.getUser(),position,crs);
				}
			}
		}
		catch (Exception exception)
		{
			Message.printError("PanoramaService",exception,"Error notifying panorama access listeners.");
		}
	}

	/**
	 * Do the operation.
	 *
	 * @param operation The operation identifier.
	 * @param login The request login.
	 * @param header The request header.
	 * @param parameters The parameters.
	 * @param requestContent The operation input data stream.
	 * @return The return value.
	 */
	protected final Object doOperation(String operation,Login login,ServiceUser serviceUser,RequestHeaderReader header,HTTPQuery parameters,InputStream requestContent)
		throws Exception
	{
		Message.print("PanoramaService","Running request '"+operation+"'");
		if (operation.equalsIgnoreCase("GetPanorama"))//Get a panorama photo
		{
			//Read the image name
			String imageName=parameters.getParameterValue(imageNameParameter);
			if (imageName.length()==0) return new ErrorResponse(400,"missing_parameter","Missing parameter value '"+imageNameParameter.getName()+"'");
			//Get the project name
			int projectSeparator=imageName.indexOf("/");//Get the project separator
			if (projectSeparator<0) return new ErrorResponse(400,"invalid_image_name","Invalid image name '"+imageName+"'");
			//Get the target project
			String projectName=imageName.substring(0,projectSeparator);
			String requestedImageName=imageName;//Full requested image name
			//Get the photo name in the project
			imageName=imageName.substring(projectSeparator+1);
			//Get the target photo name
			Message.print("PanoramaService","Getting panorama '"+imageName+"' of '"+projectName+"'");
			Pair<String,String> credentials=HTTPLogin.getCredentials(header,parameters);//Read login
			MappingUser mappingUser=new MappingUser();//Get the user name
			mappingUser.setUserName(credentials.getElement0());
			mappingUser.setUserPassword(credentials.getElement1());
			//Get the target project
			ServerProject project; //The target project
			if ((project=projectManager.getProject(login,projectName))==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Project '"+projectName+"' not found.");
			}
			//Find the target photo
			ObjectWrapper photo=PhotoPositionService.findPhoto(mappingUser,project.getProject(),imageName);
			if (photo==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Image '"+imageName+"' not found in project '"+projectName+"'.");
			}
			boolean firstRequest=Numbers.getBoolean(parameters.getParameterValue(firstRequestParameter),false);//Get the first request flag
			String version=parameters.getParameterValue(VersionUtil.PARAMETER_VERSION);
			Version parsedVersion=VersionUtil.parseVersion(version);
			boolean exceedsMaximumRate=false;//Is maximum throughput exceeded
			if (parsedVersion.after(VersionUtil.V10_3_0) && firstRequest)
			{
				//Count the request
				requestCounter.count();
				//Compute and count the image volume
				exceedsMaximumRate=throughputVolumeCounter.exceedsRate(maximumThroughputRate-1);//Signal if maximum rate exceeded
				if (!exceedsMaximumRate) throughputVolumeCounter.count();
			}
			if (parsedVersion.after(VersionUtil.V10_3_0) && firstRequest)
			{
				//Get the photo splitted name
				String runName=null;//Target run name
				String photoName=imageName;//Target photo name
				int runSeparatorIndex=imageName.indexOf("/");//Run separator index
				if (runSeparatorIndex>0)
				{
					//Get the run name
					runName=photoName.substring(0,runSeparatorIndex);//Get the run name
					photoName=photoName.substring(runSeparatorIndex+1);//Get the photo name
				}
				String seatId=parameters.getParameterValue(SEAT_ID);//Target seat id
				String publicationName=parameters.getParameterValue(publicationContextParameter);//Target publication context
				//Log the panorama access
				logPanoramaAccess(project.getProject(),mappingUser,photo,login,header,parameters,publicationName,projectName,runName,photoName,requestCounter.getRate(),throughputVolumeCounter.getRate(),exceedsMaximumRate);
			}
			if (exceedsMaximumRate) return new ErrorResponse(503,"throughput_exceeded","The maximum image rate "+maximumThroughputRate+" (images/minute) has been exceeded. Rejecting image request '"+requestedImageName+"'");
			//Get the target width
			int targetWidth=Numbers.getInteger(parameters.getParameterValue(targetWidthParameter),0);
			int targetHeight=Numbers.getInteger(parameters.getParameterValue(targetHeightParameter),0);
			if ((targetWidth==0) && (targetHeight>0)) targetWidth=targetHeight<<1;
			if ((targetWidth>0) && (targetHeight==0)) targetHeight=targetWidth/2;
			int clipX=Numbers.getInteger(parameters.getParameterValue(clipXParameter),0);
			int clipY=Numbers.getInteger(parameters.getParameterValue(clipYParameter),0);
			int clipWidth=Numbers.getInteger(parameters.getParameterValue(clipWidthParameter),0);
			int clipHeight=Numbers.getInteger(parameters.getParameterValue(clipHeightParameter),0);
			//Get the Jpeg quality
			int quality=Numbers.getInteger(parameters.getParameterValue(qualityParameter),ServiceUtil.getDefaulJPEGCompression());
			if (quality<=0) quality=1;
			else
			{
				if (quality>100) quality=100;
			}
			Message.printDebug("PanoramaService","JPEG Quality : " + quality);
			String imageOperationsString=parameters.getParameterValue(imageOperationsParameter);//Image operations
			boolean hasImageOperations=(imageOperationsString.length()>0);
			//Get the image format parameter
			String imageFormatParameter=parameters.getParameterValue(formatParameter);
			String imageFormat="jpeg";//null for no compression
			if (imageFormatParameter.equals("nocompression"))
			{
				imageFormat=null;
			}
			//Instanciate BufferedImage rendering parameters properties
			Properties properties=new Properties();
			properties.setProperty("ForceSync","true");
			properties.setProperty("TargetWidth",""+targetWidth);
			properties.setProperty("TargetHeight",""+targetHeight);
			//Get the publication context name
			String publicationName=parameters.getParameterValue(publicationContextParameter);
			Message.print("PanoramaService","Publication context is "+publicationName);
			//Get the publication setup
			PublicationSetup publicationSetup=null;
			if (publicationName.length()>0) publicationSetup=projectManager.getPublisherService().findPublication(login,publicationName);
			if (publicationSetup!=null)
			{
				properties.setProperty("BlurEnabled",""+publicationSetup.blurEnabled);
				properties.setProperty("BlurStrict",""+true);
				properties.setProperty("EraseEnabled",""+publicationSetup.eraseEnabled);
				properties.setProperty("EraseAboveHorizonColor",Colors.toString(publicationSetup.eraseAboveHorizon));
				properties.setProperty("EraseBelowHorizonColor",Colors.toString(publicationSetup.eraseBelowHorizon));
			}
			//Read the cached photo part
			BufferedImage bufferedImage=project.getProject().getType().getProcessedPhotoPart(mappingUser,photo,targetWidth,targetHeight,clipX,clipY,clipWidth,clipHeight,properties);
			if (bufferedImage==null)
			{
				//Create the target image
				TargetImage targetImage=new TargetImage(login.getLoginId(),mappingUser,projectName,imageName,photo,targetWidth,targetHeight);
				targetImage.properties=properties;
				targetImage.publicationName=publicationName;
				//Read the scaled image
				if ((bufferedImage=imageCache.get(targetImage))==null)
				{
					//Return error according to the requested operation
					return new ErrorResponse(404,"not_found","Image '"+imageName+"' of project '"+projectName+"' not found");
				}
				//Perform the image operations
				if (hasImageOperations)
				{
					Message.print("PanoramaService","Running operations '"+imageOperationsString+"'");
					bufferedImage=applyImageOperations(project,null,imageName,bufferedImage,imageOperationsString);
				}
				//Clip the image
				Message.print("PanoramaService","Clipping image ("+clipX+","+clipY+","+clipWidth+","+clipHeight+")");
				int width=bufferedImage.getWidth();
				int height=bufferedImage.getHeight();
				if (clipWidth<=0) bufferedImage=bufferedImage;
				else
				{
					if (clipHeight<=0) bufferedImage=bufferedImage;
					else
					{
						if ((clipX==0) && (clipY==0) && (clipWidth==width) && (clipHeight==height)) bufferedImage=bufferedImage;
						else
						{
							//We have clipping and the outer image is large enough
							if ((clipX>=0) && (clipY>=0) && (clipX+clipWidth<=width) && (clipY+clipHeight<=height))
							{
								//Create a sub-image
								bufferedImage=bufferedImage.getSubimage(clipX,clipY,clipWidth,clipHeight);
							}
							else
							{
								//Create image
								BufferedImage oldImage=bufferedImage;
								bufferedImage=new BufferedImage(clipWidth,clipHeight,oldImage.getType());
								//Create the graphics
								Graphics2D graphics=bufferedImage.createGraphics();
								graphics.setColor(java.awt.Color.WHITE);
								graphics.fillRect(0,0,bufferedImage.getWidth(),bufferedImage.getHeight());
								//Paint the image
								graphics.drawImage(oldImage,-clipX,-clipY,null);
								graphics.dispose();
							}
						}
					}
				}
			}
			return new ImageResponse(bufferedImage,imageFormat,quality);
		}
		if (operation.equalsIgnoreCase("GetPointCloudPanorama"))
		{
			return renderPointCloudPanorama(login,header,parameters);
		}
		if (operation.equalsIgnoreCase("GetPanoramaSize"))
		{
			//Read user
			Pair<String,String> credentials=HTTPLogin.getCredentials(header,parameters);//Read login
			MappingUser mappingUser=new MappingUser();//Get the user name
			mappingUser.setUserName(credentials.getElement0());
			mappingUser.setUserPassword(credentials.getElement1());

			//Read the image name
			String imageName=parameters.getParameterValue(imageNameParameter);
			if (imageName.length()==0) return new ErrorResponse(400,"missing_parameter","Missing parameter value '"+imageNameParameter.getName()+"'");
			//Get the project name
			int projectSeparator=imageName.indexOf("/");//Get the project separator
			if (projectSeparator<0) return new ErrorResponse(400,"invalid_image_name","Invalid image name '"+imageName+"'");
			//Get the target project
			String projectName=imageName.substring(0,projectSeparator);
			String requestedImageName=imageName;//Full requested image name
			//Get the photo name in the project
			imageName=imageName.substring(projectSeparator+1);
			//Get the target photo name
			Message.print("PanoramaService","Getting panorama size '"+imageName+"' of '"+projectName+"'");
			//Get the target project
			ServerProject project; //The target project
			if ((project=projectManager.getProject(login,projectName))==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Project '"+projectName+"' not found");
			}
			//Find the target photo
			ObjectWrapper photo=PhotoPositionService.findPhoto(mappingUser,project.getProject(),imageName);
			if (photo==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Image '"+imageName+"' not found in project '"+projectName+"'.");
			}
			//Read the file name
			String imageFileName=project.getProject().getType().getPhotoImageFileNames(photo)[0];
			if (imageFileName==null) return new ErrorResponse(404,"not_found","Failed to retrieve filename for photo '"+requestedImageName+"'.");
			//Get the size of the image
			if (FileSystem.exists(imageFileName)==false) return new ErrorResponse(404,"not_found","Failed to access file for photo '"+requestedImageName+"'.");
			String fileName=imageFileName;//Compute the local file name
			Dimension size;
			//Check if image exists
			if (FileSystem.exists(fileName)==false)
			{
				Message.print("PanoramaService","Image file '"+fileName+"' not found");
				size=null;
			}
			else
			{
				//Check if JPG file
				if (fileName.toLowerCase().endsWith(".jpg"))
				{
					size=CheckJPEGSize.getSize(fileName);
				}
				else
				{
					//Read the image
					FileImage image=new FileImage(fileName);
					//Get the size from the image
					size=new Dimension(image.getWidth(),image.getHeight());
					image.close(true);
				}
			}
			//Test size
			if (size==null) return new ErrorResponse(404,"not_found","Failed to get size from image file '"+imageFileName+"'");
			Message.print("PanoramaService","Returning panorama size ("+size.width+","+size.height+")");
			//Create the XML document
			Document document=XMLDocuments.newDocument();
			Element root=XMLDocuments.appendElement(document,"Size",null);//Create the root element
			XMLDocuments.appendElement(root,"Width",""+size.width);
			XMLDocuments.appendElement(root,"Height",""+size.height);
			return document;//Return the XML document
		}
		if (operation.equalsIgnoreCase("GetPanoramaNorthDeviation"))
		{
			//Read user
			Pair<String,String> credentials=HTTPLogin.getCredentials(header,parameters);//Read login
			MappingUser mappingUser=new MappingUser();//Get the user name
			mappingUser.setUserName(credentials.getElement0());
			mappingUser.setUserPassword(credentials.getElement1());

			//Read the image name
			String imageName=parameters.getParameterValue(imageNameParameter);
			if (imageName.length()==0) return new ErrorResponse(400,"missing_parameter","Missing parameter value '"+imageNameParameter.getName()+"'");
			//Get the project name
			int projectSeparator=imageName.indexOf("/");//Get the project separator
			if (projectSeparator<0) return new ErrorResponse(400,"invalid_image_name","Invalid image name '"+imageName+"'");
			//Get the target project
			String projectName=imageName.substring(0,projectSeparator);
			//Get the photo name in the project
			imageName=imageName.substring(projectSeparator+1);
			//Get the target photo name
			Message.print("PanoramaService","Getting panorama size '"+imageName+"' of '"+projectName+"'");
			//Get the target project
			ServerProject project; //The target project
			if ((project=projectManager.getProject(login,projectName))==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Project '"+projectName+"' not found");
			}
			//Find the target photo
			ObjectWrapper photo=PhotoPositionService.findPhoto(mappingUser,project.getProject(),imageName);
			if (photo==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Image '"+imageName+"' not found in project '"+projectName+"'.");
			}
			//Get the photo CRS
			CRS crs=CRS.getCRS(photo.getDataSet().getDataSetDescription().getCRS());//Get the dataset CRS
			//Get the photo position
			CRSCoordinate photoCoordinate=project.getProject().getPhotoPosition2(photo);//Get the photo position
			//Compute the CRS north deviation
			double pan=0;//North is up
			double scaleX=1;//No scale
			double scaleY=1;//No scale
			if (crs.isProjected())
			{
				double[] northDeviation=WGSNorthDeviation.getWGSNorthDeviations(photoCoordinate);//Get the WGS north deviations along X and Y axis
				pan=northDeviation[0];
				scaleX=northDeviation[1];
				scaleY=northDeviation[2];
			}
			Message.print("PanoramaService","Returning panorama pan offset "+pan+", xscale "+scaleX+", yscale "+scaleY);
			//Create the XML document
			Document document=XMLDocuments.newDocument();
			//Create the root element
			Element root=XMLDocuments.appendElement(document,"Response",null);
			XMLDocuments.appendElement(root,"ProjectName",projectName);
			XMLDocuments.appendElement(root,"ImageName",imageName);
			XMLDocuments.appendElement(root,"PhotoCRS",CRS.encodeCRS(crs));
			XMLDocuments.appendElement(root,"PhotoPositionX",""+photoCoordinate.getCoordinate().getX());
			XMLDocuments.appendElement(root,"PhotoPositionY",""+photoCoordinate.getCoordinate().getY());
			XMLDocuments.appendElement(root,"PhotoPositionZ",""+photoCoordinate.getCoordinate().getZ());
			XMLDocuments.appendElement(root,"NorthDeviation",""+pan);
			XMLDocuments.appendElement(root,"XScale",""+scaleX);
			XMLDocuments.appendElement(root,"YScale",""+scaleY);
			return document;//Return the XML document
		}
		if (operation.equalsIgnoreCase("GetPanoramaCopyrights"))
		{
			//Read login
			Pair<String,String> credentials=HTTPLogin.getCredentials(header,parameters);//Read login
			MappingUser mappingUser=new MappingUser();//Get the user name
			mappingUser.setUserName(credentials.getElement0());
			mappingUser.setUserPassword(credentials.getElement1());
			//Read the image name
			String imageName=parameters.getParameterValue(imageNameParameter); //Image name
			if (imageName.length()==0) return new ErrorResponse(400,"missing_parameter","Missing parameter value '"+imageNameParameter.getName()+"'");
			//Get the project name
			int projectSeparator=imageName.indexOf("/");//Get the project separator
			if (projectSeparator<0) return new ErrorResponse(400,"invalid_image_name","Invalid image name '"+imageName+"'");
			//Get the target project
			String projectName=imageName.substring(0,projectSeparator);
			//Get the photo name in the project
			imageName=imageName.substring(projectSeparator+1);
			//Get the target project
			ServerProject project; //The target project
			if ((project=projectManager.getProject(login,projectName))==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Project '"+projectName+"' not found");
			}
			Project resource=project.getProject();//By default resource is project
			if (resource.getType() instanceof GroupProject)
			{
				GroupProject groupProject=(GroupProject)project.getProject().getType();//Get the group project
				Project run=null;//Target run
				String runName=null;

				int runSeparator=imageName.indexOf("/");//Get the run separator
				//Try to read the run
				if (runSeparator>0)
				{
					//Get the run name
					runName=imageName.substring(0,runSeparator);
					//Get the run
					run=groupProject.findRun(runName);
				}
				//Test the run was found
				if (run==null) return new ErrorResponse(404,"not_found","Mapping Resource '"+runName+"' not found in project '"+projectName+"'.");
				//Set the run as the resource to use
				resource=run;
			}
			//Now read the metadata document for the resource
			MetaDataConfigurationList metaDataConfigurationList=MappingUtil.loadMetaDataConfigurationList(resource.getProjectFileName());
			//Get the copyright name
			String copyrightName=metaDataConfigurationList.findMetaDataConfiguration("metadata_type_copyright").value;
			//Get the copyright link
			String copyrightUrl=metaDataConfigurationList.findMetaDataConfiguration("metadata_type_copyright_url").value;
			//Create the XML document
			Document document=XMLDocuments.newDocument();
			//Create the root element
			Element root=XMLDocuments.appendElement(document,"List",null);
			//Add the copyright to the root element
			Element copyrightElement=XMLDocuments.appendElement(root,"Copyright",null);
			XMLDocuments.appendElement(copyrightElement,"Name",copyrightName);
			XMLDocuments.appendElement(copyrightElement,"Link",copyrightUrl);
			//Return the XML document
			return document;
		}
		if (operation.equalsIgnoreCase("GetRawPanorama"))//Get a raw panorama photo
		{
			//Read login
			Pair<String,String> credentials=HTTPLogin.getCredentials(header,parameters);//Read login
			MappingUser mappingUser=new MappingUser();//Get the user name
			mappingUser.setUserName(credentials.getElement0());
			mappingUser.setUserPassword(credentials.getElement1());
			//Read the image name
			String imageName=parameters.getParameterValue(imageNameParameter);
			if (imageName.length()==0) return new ErrorResponse(400,"missing_parameter","Missing parameter value '"+imageNameParameter.getName()+"'");
			//Get the project name
			int projectSeparator=imageName.indexOf("/");//Get the project separator
			if (projectSeparator<0) return new ErrorResponse(400,"invalid_image_name","Invalid image name '"+imageName+"'");
			//Get the target project
			String projectName=imageName.substring(0,projectSeparator);
			String requestedImageName=imageName;//Full requested image name
			//Get the photo name in the project
			imageName=imageName.substring(projectSeparator+1);
			//Get the target photo name
			Message.print("PanoramaService","Getting panorama '"+imageName+"' of '"+projectName+"'");
			//Get the target project
			ServerProject project; //The target project
			if ((project=projectManager.getProject(login,projectName))==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Project '"+projectName+"' not found.");
			}
			//Find the target photo
			ObjectWrapper photo=PhotoPositionService.findPhoto(mappingUser,project.getProject(),imageName);
			if (photo==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Image '"+imageName+"' not found in project '"+projectName+"'.");
			}
			//Read the file name
			String rawFileName=project.getProject().getType().getPhotoImageFileNames(photo)[0];//Get the raw file name
			if (rawFileName==null) return new ErrorResponse(404,"not_found","Image '"+imageName+"' has no raw filename.");
			//Test the file exists
			if (FileSystem.fileExists(rawFileName)==false) return new ErrorResponse(404,"not_found","Image '"+imageName+"' raw file '"+rawFileName+"' not found.");
			//Get the protocol version
			String version=parameters.getParameterValue(VersionUtil.PARAMETER_VERSION);
			Version parsedVersion=VersionUtil.parseVersion(version);
			Message.print("PanoramaService","Protocol version is "+parsedVersion.toString());
			boolean exceedsMaximumRate=false;//Is maximum throughput exceeded
			if (parsedVersion.after(VersionUtil.V10_3_0))
			{
				//Count the request
				requestCounter.count();
				//Compute and count the image volume
				exceedsMaximumRate=throughputVolumeCounter.exceedsRate(maximumThroughputRate-1);//Signal if maximum rate exceeded
				if (!exceedsMaximumRate) throughputVolumeCounter.count();
			}
			//Get the photo splitted name
			String runName=null;//Target run name
			String photoName=imageName;//Target photo name
			int runSeparatorIndex=imageName.indexOf("/");//Run separator index
			if (runSeparatorIndex>0)
			{
				//Get the run name
				runName=photoName.substring(0,runSeparatorIndex);//Get the run name
				photoName=photoName.substring(runSeparatorIndex+1);//Get the photo name
			}
			//Log the request
			if (parsedVersion.after(VersionUtil.V10_3_0))
			{
				//Log the photo request
				String seatId=parameters.getParameterValue(SEAT_ID);//Target seat id
				String publicationName=parameters.getParameterValue(publicationContextParameter);//Target publication context
				//Log the panorama access
				logPanoramaAccess(project.getProject(),mappingUser,photo,login,header,parameters,publicationName,projectName,runName,photoName,requestCounter.getRate(),throughputVolumeCounter.getRate(),exceedsMaximumRate);
			}
			if (exceedsMaximumRate) return new ErrorResponse(503,"throughput_exceeded","The maximum image rate "+maximumThroughputRate+" (images/minute) has been exceeded. Rejecting image request '"+requestedImageName+"'");
			//Read the raw image 
			Message.print("PanoramaService","Reading raw image");
			byte[] rawImage=FileSystem.readFile(rawFileName);//Read the raw image
			//Determine the image format
			String extension=Files.getExtension(rawFileName);//Get the file extension
			String format;//The target format
			if (extension.equalsIgnoreCase("jpg")) format="jpeg";
			else
			{
				if (extension.equalsIgnoreCase("jpeg")) format="jpeg";
				else
				{
					if (extension.equalsIgnoreCase("omi")) format="omi";
					else
					{
						//Format not supported
						return new ErrorResponse(415,"unsupported_encoding","Unknown content encoding for image file extension '"+extension+"'");
					}
				}
			}
			//Return the raw response
			return new RawResponse("image/"+format,rawImage);
		}
		if (operation.equalsIgnoreCase("GetRawProcessedPanorama"))//Get a processed panorama photo
		{
			//Read login
			Pair<String,String> credentials=HTTPLogin.getCredentials(header,parameters);//Read login
			MappingUser mappingUser=new MappingUser();//Get the user name
			mappingUser.setUserName(credentials.getElement0());
			mappingUser.setUserPassword(credentials.getElement1());
			//Read the image name
			String imageName=parameters.getParameterValue(imageNameParameter);
			if (imageName.length()==0) return new ErrorResponse(400,"missing_parameter","Missing parameter value '"+imageNameParameter.getName()+"'");
			//Get the project name
			int projectSeparator=imageName.indexOf("/");//Get the project separator
			if (projectSeparator<0) return new ErrorResponse(400,"invalid_image_name","Invalid image name '"+imageName+"'");
			//Get the target project
			String projectName=imageName.substring(0,projectSeparator);
			String requestedImageName=imageName;//Full requested image name
			//Get the photo name in the project
			imageName=imageName.substring(projectSeparator+1);
			//Get the target photo name
			Message.print("PanoramaService","Getting panorama '"+imageName+"' of '"+projectName+"'");
			//Get the target project
			ServerProject project; //The target project
			if ((project=projectManager.getProject(login,projectName))==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Project '"+projectName+"' not found.");
			}
			//Find the target photo
			ObjectWrapper photo=PhotoPositionService.findPhoto(mappingUser,project.getProject(),imageName);
			if (photo==null)
			{
				//Return exit
				return new ErrorResponse(404,"not_found","Image '"+imageName+"' not found in project '"+projectName+"'.");
			}
			//Read the file name
			MBoolean processed=new MBoolean(false);//Declare the processed flag
			String rawFileName=project.getProject().getType().getPhotoImageFileNames(photo,true,false,processed)[0];//Get the raw file name
			if (rawFileName==null) return new ErrorResponse(404,"not_found","Image '"+imageName+"' has no raw filename.");
			//Test the file exists
			if (FileSystem.fileExists(rawFileName)==false) return new ErrorResponse(404,"not_found","Image '"+imageName+"' raw file '"+rawFileName+"' not found.");
			//Return exit if the image is not processed
			if (!processed.get()) return new ErrorResponse(404,"not_found","Image '"+imageName+"' is not processed.");
			//Get the protocol version
			String version=parameters.getParameterValue(VersionUtil.PARAMETER_VERSION);
			Version parsedVersion=VersionUtil.parseVersion(version);
			Message.print("PanoramaService","Protocol version is "+parsedVersion.toString());
			boolean exceedsMaximumRate=false;//Is maximum throughput exceeded
			if (parsedVersion.after(VersionUtil.V10_3_0))
			{
				//Count the request
				requestCounter.count();
				//Compute and count the image volume
				exceedsMaximumRate=throughputVolumeCounter.exceedsRate(maximumThroughputRate-1);//Signal if maximum rate exceeded
				if (!exceedsMaximumRate) throughputVolumeCounter.count();
			}
			//Get the photo splitted name
			String runName=null;//Target run name
			String photoName=imageName;//Target photo name
			int runSeparatorIndex=imageName.indexOf("/");//Run separator index
			if (runSeparatorIndex>0)
			{
				//Get the run name
				runName=photoName.substring(0,runSeparatorIndex);//Get the run name
				photoName=photoName.substring(runSeparatorIndex+1);//Get the photo name
			}
			//Log the request
			if (parsedVersion.after(VersionUtil.V10_3_0))
			{
				//Log the photo request
				String seatId=parameters.getParameterValue(SEAT_ID);//Target seat id
				String publicationName=parameters.getParameterValue(publicationContextParameter);//Target publication context
				//Log the panorama access
				logPanoramaAccess(project.getProject(),mappingUser,photo,login,header,parameters,publicationName,projectName,runName,photoName,requestCounter.getRate(),throughputVolumeCounter.getRate(),exceedsMaximumRate);
			}
			if (exceedsMaximumRate) return new ErrorResponse(503,"throughput_exceeded","The maximum image rate "+maximumThroughputRate+" (images/minute) has been exceeded. Rejecting image request '"+requestedImageName+"'");
			//Read the raw image
			Message.print("PanoramaService","Reading raw image");
			byte[] rawImage=FileSystem.readFile(rawFileName);//Read the raw image
			//Determine the image format
			String extension=Files.getExtension(rawFileName);//Get the file extension
			String format;//The target format
			if (extension.equalsIgnoreCase("jpg")) format="jpeg";
			else
			{
				if (extension.equalsIgnoreCase("jpeg")) format="jpeg";
				else
				{
					if (extension.equalsIgnoreCase("omi")) format="omi";
					else
					{
						//Format not supported
						return new ErrorResponse(415,"unsupported_encoding","Unknown content encoding for image file extension '"+extension+"'");
					}
				}
			}
			//Return the raw response
			return new RawResponse("image/"+format,rawImage);
		}
		if (operation.equalsIgnoreCase("GetPanoramaSnapshot"))
		{
			return renderPanoramaSnapshot(login,header,parameters);
		}
		return null;
	}

	/**
	 * Add memory use.
	 *
	 * @param memoryUse The memory use counter.
	 */
	public final void addMemoryUse(MemoryUse memoryUse)
	{
		//Get the image cache key list
		TargetImage[] keyList=imageCache.listKeys(new TargetImage[0]);
		//Iterate through key list
		for (TargetImage key:keyList)
		{
			if (key!=null) memoryUse.add(key.getDescription(),key.targetWidth*key.targetHeight*4);
		}
	}

	/**
	 * The panorama image cache key.
	 */
	public static class TargetImage implements Comparable<TargetImage>
	{
		//Target image parameters
		protected String loginIdentifier; //The login identifier
		protected MappingUser user;//The user
		protected Properties properties;//Image properties
		protected String publicationName; //The pubication name if any
		protected String projectName;//The target project name
		protected String imageName;//The photo name
		protected ObjectWrapper photo;//The target photo
		protected int targetWidth;//Target image width
		protected int targetHeight;//Target image height

		/**
		 * Constructor of the TargetImage class.
		 *
		 * @param projectName The project name.
		 * @param imageName The photo name.
		 * @param photo The target photo.
		 * @param targetWidth The target width.
		 * @param targetHeight The target height.
		 */
		protected TargetImage(String loginIdentifier,MappingUser user,String projectName,String imageName,ObjectWrapper photo,int targetWidth,int targetHeight)
		{
			this.loginIdentifier=loginIdentifier;
			this.user=user;
			this.projectName=projectName;
			this.imageName=imageName;
			this.photo=photo;
			this.targetWidth=targetWidth;
			this.targetHeight=targetHeight;
		}

		/**
		 * Get the photo description.
		 *
		 * @return The photo description.
		 */
		protected String getDescription()
		{
			return projectName+"/"+imageName+" ("+targetWidth+"x"+targetHeight+")";
		}

		/**
		 * Compare to other key.
		 * @param key The key to compare to.
		 * @return The comparison result.
		 */
		@Override
		public int compareTo(TargetImage key)
		{
			int comparison;
			//Compare project
			comparison=projectName.compareTo(key.projectName);
			if (comparison!=0) return comparison;
			//Compare image
			comparison=imageName.compareTo(key.imageName);
			if (comparison!=0) return comparison;
			//Compare width
			comparison=targetWidth-key.targetWidth;
			if (comparison!=0) return comparison;
			//Compare height
			comparison=targetHeight-key.targetHeight;
			if (comparison!=0) return comparison;
			//Compare publication names
			if (publicationName==null) return -1;
			if (key.publicationName==null) return 1;
			comparison=publicationName.compareTo(key.publicationName);
			if (comparison!=0) return comparison;
			//Compare properties
			if (properties==null) return -1;
			if (key.properties==null) return 1;
			if (!properties.equals(key.properties)) return -1;
			//The instances are identic
			return 0;
		}
	}

	/**
	 * Set the maximum throughput rate.
	 * @param maximumThroughputRate The maximum throughput rate in (photos/minute), null for default.
	 */
	public final void setMaximumThroughputRate(Integer maximumThroughputRate)
	{
		this.maximumThroughputRate=(maximumThroughputRate==null?PanoramaService.defaultMaximumThroughputRate:maximumThroughputRate);
		Message.print("PanoramaService","Maximum throughput rate set to "+this.maximumThroughputRate+" photo(s)/minute.");
	}

	/**
	 * Read the panorama user.
	 * @param header The request header.
	 * @param query The query parameters.
	 * @return The user with name and password.
	 */
	protected static MappingUser readPanoramaUser(RequestHeaderReader header,HTTPQuery query)
		throws Exception
	{
		//Read login
		Pair<String,String> credentials=HTTPLogin.getCredentials(header,query);//Read login
		MappingUser mappingUser=new MappingUser();//Get the user name
		mappingUser.setUserName(credentials.getElement0());
		mappingUser.setUserPassword(credentials.getElement1());
		return mappingUser;
	}

}
