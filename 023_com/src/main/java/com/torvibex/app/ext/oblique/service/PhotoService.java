/*
 * Returns one oblique photo, or a clipped region of one of its resolution levels, as a JPEG
 * response. doOperation handles only the "GetPhoto" request. It resolves the project through
 * PhotoPositionService.findProjects and maps the photo id to an image file through that project.
 * It then checks the clip size and clamps the quality before reading the region into an ARGB pixel
 * array. That array is wrapped in a BufferedImage and returned inside an ImageResponse. Each
 * failed check returns the document built by createErrorDocument.
 */
package com.torvibex.app.ext.oblique.service;

import com.torvibex.app.ext.publisher.service.AbstractService;
import com.torvibex.app.ext.publisher.service.ServiceUtil;
import com.torvibex.app.ext.publisher.util.ImageResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.images.FileImageMR;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Service used to get a photograph.
 */
public final class PhotoService extends AbstractService
{
	private final static ParameterDefinition directionParameter = new ParameterDefinition("Direction",false,"");
	private final static ParameterDefinition photoIdParameter = new ParameterDefinition("PhotoId",false,"");
	/**
	 * Resolution level and the clip rectangle default to "0", so a request without ClipWidth and
	 * ClipHeight fails the clip-size check below.
	 */
	private final static ParameterDefinition resolutionLevelParameter = new ParameterDefinition("ResolutionLevel",false,"0");
	private final static ParameterDefinition clipXParameter           = new ParameterDefinition("ClipX",false,"0");
	private final static ParameterDefinition clipYParameter           = new ParameterDefinition("ClipY",false,"0");
	private final static ParameterDefinition clipWidthParameter       = new ParameterDefinition("ClipWidth",false,"0");
	private final static ParameterDefinition clipHeightParameter      = new ParameterDefinition("ClipHeight",false,"0");
	private final static ParameterDefinition qualityParameter         = new ParameterDefinition("Quality",true, "");

	/**
	 * Set once by the constructor and used to look up projects by name for each request.
	 */
	private ServerProjectManager projectManager;

	/**
	 * Creates a service.
	 * @param Container The service container.
	 * @param ProjectManager Project manager.
	 * @param maximumThroughputRate Ignored.
	 * @throws Exception if a problem occurs.
	 */
	public PhotoService(final I_ServiceContainer Container,
		final ServerProjectManager ProjectManager,
		final int maximumThroughputRate)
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

    public void setMaximumThroughputRate(Integer maximumThroughputRate) {
    }
	/**
	 * @see com.torvibex.app.ext.publisher.publics.I_Service#getName()
	 */
	public String getName()
	{
		return "ObliquePhoto";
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
        Message.print("PhotoService","Running request '"+RequestName+"'");
        /*
         * Run the request.
         */
        if(RequestName.equalsIgnoreCase("GetPhoto"))
        {
            /*
             * Get the user query.
             */
            //Get the projects if specified.
            final ArrayList<ServerProject> projectList = PhotoPositionService.findProjects(query ,projectManager);
            // findProjects skips empty names and drops unknown ones with a warning, so an empty
            // list means no Project value named a known project.
            if(projectList.size() == 0)
                return createErrorDocument("project_not_found","Project not found");
            // Only the first resolved project is used, even if several Project values were given.
            final ServerProject project = projectList.get(0);
            Message.print("PhotoService","Found project '"+project.getName()+"'");
            @SuppressWarnings("unused")
            final String direction = query.getParameterValue(directionParameter);
            final String photoId = query.getParameterValue(photoIdParameter);
            final String photoFile = project.getPhotoFileName(photoId);
            // A null file name means the project has no file for this id, which is reported
            // separately from a file that is missing on disk.
            if(photoFile == null)
                return createErrorDocument("no_photo_file","No file for photo '"+photoId+"'");
            if(!FileSystem.exists(photoFile))
                return createErrorDocument("file_not_found","File '"+photoFile+"' not found");
            //Get parameters.
            final int level = Numbers.getInteger(query.getParameterValue(resolutionLevelParameter),0);
            // Numbers.getInteger falls back to 0 for each of these values, so absent or unparsable
            // values end up as 0.
            final int clipX = Numbers.getInteger(query.getParameterValue(clipXParameter),0);
            final int clipY = Numbers.getInteger(query.getParameterValue(clipYParameter),0);
            final int clipWidth = Numbers.getInteger(query.getParameterValue(clipWidthParameter),0);
            final int clipHeight = Numbers.getInteger(query.getParameterValue(clipHeightParameter),0);
            int compressionQuality = Numbers.getInteger(query.getParameterValue(qualityParameter),ServiceUtil.getDefaulJPEGCompression());
            // Quality is clamped into 1..100. For example, 0 or a negative value becomes 1, and
            // 150 becomes 100.
            if(compressionQuality <= 0)
                compressionQuality = 1;
            else if(compressionQuality > 100)
                compressionQuality = 100;
            // A missing orientation is treated as 0. Here it is only used in the log line below;
            // the pixels are returned unrotated.
            Integer orientation = project.getPhotoImageOrientation(photoId);
            if(orientation == null)
                orientation = 0;
            Message.print("PhotoService","Getting photo image '"+photoFile+"'");
            Message.print("PhotoService","Rotation is "+PlanarCamera.describeImageOrientation(orientation));
            Message.print("PhotoService","Resolution level "+level);
            Message.print("PhotoService","Clipping ("+clipX+","+clipY+") size ("+clipWidth+","+clipHeight+")");
            /*
             * Get the file and decode the image.
             */
            final FileImageMR fileImage = new FileImageMR(photoFile);
            // The absolute value is taken so the dimension comparisons below work with
            // non-negative sizes.
            final long imageWidth = (long)Math.abs(fileImage.getWidth());
            final long imageHeight = (long)Math.abs(fileImage.getHeight());
            // The clip must be non-empty and no larger than the file's reported width and height.
            // Its pixel count must also fit in an int, because the pixel array is
            // int[clipWidth*clipHeight]. For example, 50000 by 50000 gives 2,500,000,000, which is
            // above 2,147,483,647, so the request is rejected.
            if(clipWidth <= 0 || clipHeight <= 0 || clipWidth > imageWidth || clipHeight > imageHeight
                || (long)clipWidth*(long)clipHeight > Integer.MAX_VALUE)
            {
                // The file image is already open at this point, so it is closed before the error
                // is returned.
                fileImage.close(true);
                return createErrorDocument("invalid_parameter","Invalid clipping size ("+clipWidth+","+clipHeight+")");
            }
            final int[] pixels;
            try
            {
                // The region is read from the requested resolution level. The outer finally closes
                // the file image even if this read fails.
                final ImageSampleRaster image = fileImage.grabLevel(level,clipX,clipY,clipWidth,clipHeight);
                try
                {
                    // One int per pixel is allocated. toARGB fills it with packed ARGB values,
                    // which createRGBInt later consumes in row order.
                    pixels = new int[clipWidth*clipHeight];
                    ImageARGB32.toARGB(image,pixels);
                }
                finally
                {
                    // The raster is closed before its file image, which is closed in the outer
                    // finally.
                    image.close();
                }
            }
            finally
            {
                fileImage.close(true);
            }
            // The last argument is false, and the image is then encoded as JPEG at the clamped
            // quality.
            final BufferedImage outputImage = BufferedImageFactory.createRGBInt(clipWidth,clipHeight, pixels,false);
            return new ImageResponse(outputImage, "jpeg", compressionQuality);
        }
        // Any request name other than GetPhoto produces no response object.
        return null;
    }

}
