/*
 * Wraps an orthophoto loaded as a DEM and finds the pixel under a world point given in the ortho's
 * CRS. The constructor maps the four raster corners to world space to get the ortho's bounds and
 * center. getPixelPositionWorld maps a world X,Y back to integer pixel indices through the DEM's
 * inverse transform, which is fetched on first use, and isPixelPositionOk checks those indices
 * against the raster size. Pixel data is read from the file only when getImage is called.
 * getOrthoPhoto is the entry point and gives a holder only for .omi files that load as a DEM.
 */
package com.torvibex.app.ext.feature_detection.colorize_from_ortho;

import com.torvibex.app.ext.feature_detection.dem.DEM;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * Holder for photo as Java image.
 * 
 *
 */
public class PhotoHolderOrtho {

	private String path;
	private DEM dem;

	// the bounds in world coordinate of the ortho
	private SpatialBounds bounds;
	
	/**
	 * location of ortho in world
	 */
	
	protected Coord3dDouble position;

	
	
	/**
	 * Transformation from world position to bufferimage
	 */
	private AffineTransform worldToPixelTransform;


	/**
	 * All four corners are used so the bounds stay correct when the transform flips or rotates the
	 * axes. Example: a 1000×800 raster at 0.1 units per pixel, with origin (500,2000) and Y
	 * running down, spans X 500..600 and Y 1920..2000, so its center is (550,1960).
	 */
	public PhotoHolderOrtho(String path, DEM dem) {
		this.path = path;
		this.dem = dem;

		// computing the world bounds of the ortho from its pixel corners,
		// the position is the center of these bounds

		AffineTransform pixToWorldTransfo = this.dem.getPixelsToWorldTransformation();
		int width = this.dem.getRasterWidth();
		int height = this.dem.getRasterHeight();

		Point2D.Double p2 = new Point2D.Double();
		this.bounds = new SpatialBounds();

		pixToWorldTransfo.transform(new Point2D.Double(0, 0), p2);
		bounds.addXY(p2.x, p2.y);
		pixToWorldTransfo.transform(new Point2D.Double(0, height), p2);
		bounds.addXY(p2.x, p2.y);
		pixToWorldTransfo.transform(new Point2D.Double(width, 0), p2);
		bounds.addXY(p2.x, p2.y);
		pixToWorldTransfo.transform(new Point2D.Double(width, height), p2);
		bounds.addXY(p2.x, p2.y);
		
		this.position = bounds.getCenterPoint3D().getCoordinate();
	}


	/**
	 * Compute the pixel coordinates to the world position in the ortho
	 */
	protected void getPixelPositionWorld(OPoint3D pos, BufferPixelPosition ret) {
		// Fetched from the DEM on the first call and reused for every later point.
		if (this.worldToPixelTransform == null) this.worldToPixelTransform = this.dem.getWorldToPixelsTransformation();
		
		Point2D.Double res = new Point2D.Double();
		this.worldToPixelTransform.transform(new Point2D.Double(pos.getX(), pos.getY()), res);
		
		
		// Flooring rounds down: 12.7 gives 12, and -0.4 gives -1, which fails
		// isPixelPositionOk.
		ret.ix = (int)Math.floor(res.x);
		ret.iy = (int)Math.floor(res.y);
	}

	protected boolean isPixelPositionOk(BufferPixelPosition ret) {
		// Valid indices are 0..width-1 and 0..height-1. A point exactly on the right or bottom
		// edge floors to width or height and is rejected.
		if (ret.getXi() < 0) return false;
		if (ret.getYi() < 0) return false;
		if (ret.getXi() >= this.dem.getRasterWidth()) return false;
		if (ret.getYi() >= this.dem.getRasterHeight()) return false;
		
		return true;
	}


	protected int getRGB(int x, int y) {
		// Reads the color through the DEM, not from the image returned by getImage.
		return this.dem.getPixelColor(x, y);
	}

	protected String getCRS() {
		return this.dem.getCRS();
	}
	
	protected static PhotoHolderOrtho getOrthoPhoto(String filepath) {

		Message.print(ColorizedPointCloudCreator.MODULE, "Getting orthophoto from "+filepath);

		PhotoHolderOrtho photoHolder;

		photoHolder = null;
		// Any file that is not .omi gives null without being opened, and a .omi that fails to load
		// as a DEM also gives null.
		if(Files.hasExtension(filepath,"omi")){
			DEM dem = DEM.getDEM2(ColorizedPointCloudCreator.MODULE, filepath);
			if(dem == null)
				return photoHolder;
			photoHolder = new PhotoHolderOrtho(filepath, dem);
		}
		return photoHolder;
	}


	protected BufferedImage getImage() throws Exception {
		// Reads the whole image from disk on every call; the creator keeps the result for the rest
		// of its run.
		BufferedImage image = ImageReadManager.readBufferedImage(this.path);
		
		Message.print(ColorizedPointCloudCreator.MODULE, "Loaded image "+this.path);
		
		return image;
	}

}
