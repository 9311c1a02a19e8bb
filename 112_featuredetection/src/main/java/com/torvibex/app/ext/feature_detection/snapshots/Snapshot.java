/*
 * Represents one crop of a source photo around a detected feature: the feature position with its
 * CRS, the photo it comes from, the pixel rectangle to cut out, and a focus point. getImage
 * renders the photo, optionally draws a cross at the focus point, and crops the result into the
 * image field. print then writes that crop and does nothing until getImage has produced one. The
 * other methods derive geometry from the photo's projection and dataset object: the camera
 * position, the pan and tilt toward the feature, the driving direction and the crop's field of
 * view.
 */
package com.torvibex.app.ext.feature_detection.snapshots;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.detection.util.snapshots.SnapshotsParameters;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.tool.image.ImageWriteManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

public class Snapshot {
	
	private Coord3dDouble featurePosition;
	private String featureCrs;
	private Image photoSource;
	private Rectangle2D.Double pixelBounds;
	/**
	 * Given in full-photo pixel coordinates, because the cross is drawn before the crop is taken.
	 */
	private Point2D.Double focusPoint;
	private BufferedImage image;
	
	public Snapshot(Coord3dDouble featurePosition, String featureCrs, Image photoSource, Rectangle2D.Double pixelBounds, Point2D.Double focusPoint) {
		this.featurePosition = featurePosition;
		this.featureCrs = featureCrs;
		this.photoSource = photoSource;
		this.pixelBounds = pixelBounds;
		this.focusPoint = focusPoint;
	}
	
	protected int getSnapshotWidth() {
		// Truncates the bounds width, so 300.7 gives 300.
		return (int) pixelBounds.getWidth();
	}
	
	protected int getSnapshotHeight() {
		return (int) pixelBounds.getHeight();
	}
	
	protected Coord3dDouble getPosition(String toCrs) {
		String fromCrs = photoSource.getPhotoImage().getProjection().getPositionCRS();
		Coord3dDouble coord = photoSource.getPhotoImage().getProjection().getPosition().getCoordinate();
		return CRSTransform.transformCoordinate(coord, fromCrs, toCrs);
	}
	
	protected void getImage(boolean drawFocusPoint, Color color, float stroke) {
		BufferedImage bufferedImage = null;
		try {
			// If rendering fails, bufferedImage stays null and the getSubimage call below throws a
			// NullPointerException that is caught, so image stays null and print writes nothing.
			bufferedImage = photoSource.getPhotoImage().toBuffered().asBufferedImage(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(drawFocusPoint && bufferedImage != null) {
			Graphics2D g = bufferedImage.createGraphics();
			g.setColor(color);
			g.setStroke(new BasicStroke(stroke));
			SnapshotsParameters.drawCrossPoint(g, focusPoint.getX(), focusPoint.getY(), color, stroke);
			g.dispose();
		}
		image = null;
		try {
			// The bounds are truncated to int. A rectangle reaching outside the photo makes
			// getSubimage throw a RasterFormatException, which is caught and leaves image null.
			image = bufferedImage.getSubimage((int) pixelBounds.x, (int) pixelBounds.y, (int) pixelBounds.width, (int) pixelBounds.height);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void print(String path, int quality) throws Exception {
		if(image == null) {
			return;
		}
		Properties properties = new Properties();
		// The quality is passed to the writer as a string property.
		properties.put("quality", ""+quality);
		try {
			// Write errors are passed on to the caller.
			ImageWriteManager.write(path, image, properties, null);
		} catch(Exception e) {
			throw e;
		}
	}
	
	protected CRSCoordinate getCameraPosition() {
		return new CRSCoordinate(photoSource.getPhotoImage().getProjection().getPositionCRS(), photoSource.getPhotoImage().getProjection().getPosition().getCoordinate());
	}
	
	protected CRSCoordinate getFeaturePosition() {
		return new CRSCoordinate(featureCrs, featurePosition);
	}
	
	protected double getOrientation(String crs) {
		// Both positions are converted to the same CRS before the line is built from the camera to
		// the feature.
		Coord3dDouble posObj = CRSTransform.transformCoordinate(featurePosition, featureCrs, crs);
		Coord3dDouble posCam = CRSTransform.transformCoordinate(photoSource.getPhotoImage().getProjection().getPosition().getCoordinate(), photoSource.getPhotoImage().getProjection().getPositionCRS(), crs);
		OLine3D line = OLine3D.fromCoordinates(posCam, posObj);
		return ViewProjection.getPanAngle(line.getDirection());
	}
	
	protected double getTilt(String crs) {
		Coord3dDouble posObj = CRSTransform.transformCoordinate(featurePosition, featureCrs, crs);
		Coord3dDouble posCam = CRSTransform.transformCoordinate(photoSource.getPhotoImage().getProjection().getPosition().getCoordinate(), photoSource.getPhotoImage().getProjection().getPositionCRS(), crs);
		OLine3D line = OLine3D.fromCoordinates(posCam, posObj);
		return ViewProjection.getTiltAngle(line.getDirection());
	}
	
	protected double getFOV() {
		// Scales the camera FOV by the crop's share of the photo width. For example, a 500 px crop
		// of a 2000 px photo with a 90 degree FOV gives 22.5.
		return getSnapshotWidth() * 1d * photoSource.getPhotoImage().getProjection().getCamera().getFOV() / (photoSource.getPhotoImage().getWidth() * 1d);
	}
	
	protected OLine2D getDirection(String crs) {
		DataSetObject object =  photoSource.getObjectWrapper().asDataSetObject();
		
		Double driveDirection = PhotoProject.getDrivingDirection(object);
		
		// The driving direction is used when the dataset object has one; otherwise the angle is
		// the vehicle pan plus the delta pan.
		double panAngle = (driveDirection != null) ? 
				driveDirection : PhotoProject.getVehiclePan(object) + PhotoProject.getDeltaPan(object);

		CRSCoordinate camPosition = getCameraPosition();
		
		Coord3dDouble camera = CRSTransform.transformCoordinate(camPosition.getCoordinate(), camPosition.getCRS(), crs);
		// The pan angle is turned into 90 minus pan, so a pan of 30 gives a line at 60.
		return LineUtils.getLineFromAngle(camera, 90 - panAngle);
	}
	
	protected Rectangle2D.Double getPixelBounds() {
		return pixelBounds;
	}
	
	protected File getOriginalImageFile() {
		PhotoImage photoImage = photoSource.getPhotoImage();
		if(photoImage != null && photoImage instanceof PhotoImageFile) {
			// Only the first file name is used. Photos that are not file-backed give null.
			String originalPath = ((PhotoImageFile) photoImage).getFileNames()[0];
			return new File(originalPath);
		}
		return null;
	}
	
	protected String getOrbitPhotoId() {
		try {
			// Any exception during the lookup yields null.
			return PhotoProject.getOrbitPhotoIdViaDataSetObject(photoSource.getObjectWrapper().asDataSetObject());
		} catch(Exception ex) {
			return null;
		}
	}

}
