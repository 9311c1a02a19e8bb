/*
 * Locates the imagery folder that sits beside a detection result, reads the snapshot records
 * listed in its XML link file into DetectedSnapshot objects, and reads a feature's ID attribute.
 * It also holds drawing and sizing helpers for snapshots within a photo.
 * getImageryDirWithSnapshots yields the folder that getDetectedSnapshots expects, and the XML tag
 * constants are the vocabulary that parser relies on. The methods are static and share no state.
 */
package com.torvibex.detection.util.snapshots;

import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class containe the general parameters for snapshots content.
 * 
 */
public final class SnapshotsParameters {
	// Sub directory with the snapshot imagery.
	public static final String DIR_IMAGERY = "imagery";
	/**
	 * Name of the XML file, inside the imagery folder, that getDetectedSnapshots parses.
	 */
	public static final String FILENAME_LINK_PHOTOS = "link_photos.xml";
	// XML tags and attributes of the file
	public static final String ELEMENT_RECORDS = "RECORDS";
	/**
	 * Each RECORD under RECORDS must hold one child element per PARAMETER_ constant below, or
	 * parsing stops at that record.
	 */
	public static final String ELEMENT_RECORD = "RECORD";
	public static final String PARAMETER_ID = "ID";
	public static final String PARAMETER_NAME = "NAME";
	public static final String PARAMETER_PAN = "PAN";
	public static final String PARAMETER_TILT = "TILT";
	public static final String PARAMETER_FOV = "FOV";
	public static final String PARAMETER_COORD_X = "COORD_X";
	public static final String PARAMETER_COORD_Y = "COORD_Y";
	public static final String PARAMETER_COORD_Z = "COORD_Z";
	public static final String PARAMETER_COORD_CRS = "COORD_CRS";
	public static final String PARAMETER_TYPE = "TYPE";	
	
	// Snapshot size properties
	public static final String SNAPSHOT_HEIGHT = "Snapshot_Height";
	public static final String SNAPSHOT_HEIGHT_PX = "Snapshot_Height_Px";
	public static final String SNAPSHOT_HEIGHT_M = "Snapshot_Height_M";
	public static final String SNAPSHOT_WIDTH = "Snapshot_Width";
	public static final String SNAPSHOT_WIDTH_PX = "Snapshot_Width_Px";
	public static final String SNAPSHOT_WIDTH_M = "Snapshot_Width_M";

	/**
	 * Get the directory with the files/image of snapshots detected.
	 * @param path
	 */
	public static File getImageryDirWithSnapshots(String path) {
		// A null or blank path yields null rather than a folder relative to the working directory.
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		File dir = new File(path);
		if (!dir.exists()) {
			return null;
		}
		// The imagery folder is a sibling of the given path, so "/data/run/result.shp" resolves to
		// "/data/run/imagery"; a bare relative name has a null parent, and File then resolves
		// "imagery" against the working directory.
		File parentDir = dir.getParentFile();
		File imageryDir = new File(parentDir, SnapshotsParameters.DIR_IMAGERY);
		if (!imageryDir.exists()) {
			return null;
		}
		return imageryDir;
	}

	/**
	 * Get the value of ID object.
	 * @param attributesMap
	 * @return
	 */
	public static Object getIDObject(HashMap<String, Object> attributesMap) {
		// Looks up the ID field name produced by DetectionAttributes.getFD, so the result is null
		// when the map lacks that key.
		return attributesMap.get(DetectionAttributes.getFD(FeatureAttributes.ID));
	}

	/**
	 * Get the int value of the object ID
	 * @param dataSet
	 * @param modelDefinition
	 * @param object
	 * @return
	 * @throws Exception
	 */
	public static int getIDValue(I_DataSet dataSet, ModelDefinition modelDefinition, SpatialInformationObject object) throws Exception {
		// Attribute set definitions are scanned in order and the first one that contains the ID
		// field decides the result; later sets are never consulted.
		for (int i=0 ; i<modelDefinition.getAttributeSetCount() ; i++) {
			AttributeSetDefinition attrSetDefinition = modelDefinition.getAttributeSet(i);
			int position = attrSetDefinition.indexOf(DetectionAttributes.getFD(FeatureAttributes.ID));
			if (position >= 0) {
				AttributeSet attrSet = object.getAttributeSet(dataSet, modelDefinition, attrSetDefinition);
				if (attrSet == null) {
					return -1;
				}
				Object valueObj = attrSet.getObject(object, attrSetDefinition, DetectionAttributes.getFD(FeatureAttributes.ID), null);
				if (valueObj == null) {
					return -1;
				}
				// Text that Numbers.getInteger cannot read falls back to the -1 passed here, the
				// same value used for every "no ID" case.
				return Numbers.getInteger(valueObj.toString(), -1);
			}
		}
		// No attribute set defines an ID field.
		return -1;
	}

	/**
	 * Read the file which contains the data about snapshots detected
	 * and create snapshots list.
	 * @param imageryDir
	 * @return
	 */
	public static ArrayList<DetectedSnapshot> getDetectedSnapshots(File imageryDir) {
		ArrayList<DetectedSnapshot> list = new ArrayList<DetectedSnapshot>();
		// Each early return below hands back the empty list, so callers never receive null.
		try {
			if (imageryDir == null || !imageryDir.exists()) {
				return list;
			}
			File file = new File(imageryDir, SnapshotsParameters.FILENAME_LINK_PHOTOS);
			if (!file.exists()) {
				return list;
			}
			Document document = XMLDocuments.readDocument(file.getAbsolutePath());
			if (document == null) {
				return list;
			}
			Node masterNode = XMLDocuments.getChild(document, SnapshotsParameters.ELEMENT_RECORDS);
			if (masterNode == null) {
				return list;
			}
			Node[] nodes = XMLDocuments.getChildren(masterNode, SnapshotsParameters.ELEMENT_RECORD);
			if (nodes == null || nodes.length == 0) {
				return list;
			}
			for (Node node : nodes) {
				// Every child lookup is dereferenced directly: a missing element throws, the catch
				// below logs it, and the list keeps only the records parsed before the failing
				// one.
				int id = Integer.parseInt(XMLDocuments.getChild(node, SnapshotsParameters.PARAMETER_ID).getTextContent());
				String name = XMLDocuments.getChild(node, SnapshotsParameters.PARAMETER_NAME).getTextContent();
				double pan = Double.parseDouble(XMLDocuments.getChild(node, SnapshotsParameters.PARAMETER_PAN).getTextContent());
				double tilt = Double.parseDouble(XMLDocuments.getChild(node, SnapshotsParameters.PARAMETER_TILT).getTextContent());
				double fov = Double.parseDouble(XMLDocuments.getChild(node, SnapshotsParameters.PARAMETER_FOV).getTextContent());
				double x = Double.parseDouble(XMLDocuments.getChild(node, SnapshotsParameters.PARAMETER_COORD_X).getTextContent());
				double y = Double.parseDouble(XMLDocuments.getChild(node, SnapshotsParameters.PARAMETER_COORD_Y).getTextContent());
				double z = Double.parseDouble(XMLDocuments.getChild(node, SnapshotsParameters.PARAMETER_COORD_Z).getTextContent());
				String info = XMLDocuments.getChild(node, SnapshotsParameters.PARAMETER_COORD_CRS).getTextContent();
				String type = XMLDocuments.getChild(node, SnapshotsParameters.PARAMETER_TYPE).getTextContent();
				
				DetectedSnapshot snap = new DetectedSnapshot( id, 
						name, 
						pan, 
						tilt, 
						fov, 
						x, 
						y, 
						z, 
						info, 
						type);
				list.add(snap);
			}
		} catch (Exception e) {
			Message.printError("SnapshotsParameters" ,e , "Error while get detected snapshots.");
		}
		return list;
	}
	
	/**
	 * Paint a small cross at the specified pixel coordinates.
	 * @param g2d
	 * @param pixelX
	 * @param pixelY
	 * @param color
	 * @param thickness
	 */
	public static void drawCrossPoint(Graphics2D g2d, double pixelX, double pixelY, Color color, float thickness) {
		// Color and stroke are saved first and restored at the end so the caller's Graphics2D
		// state is unchanged after drawing.
		Color oldColor = g2d.getColor();
		Stroke oldStroke = g2d.getStroke();
		g2d.setColor(color);
		g2d.setStroke(new BasicStroke(thickness));
		double x = pixelX;
		double y = pixelY;
		// Draw the cross
		SPath pathCross = new SPath(CoordinateModel.CM_2D);
		// Each arm extends 4 pixels either side of the centre, giving a 9-pixel-wide plus sign
		// regardless of thickness.
		pathCross.moveTo(new Coord2dDouble(x-4, y));
		pathCross.lineTo(new Coord2dDouble(x+4, y));
		pathCross.moveTo(new Coord2dDouble(x, y-4));
		pathCross.lineTo(new Coord2dDouble(x, y+4));
		g2d.draw(pathCross);
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
	}

	/**
	 * Calculate the snapshot's dimension in the PhotoImage.
	 * @param photoImage
	 * @param point
	 * @param widthMetre
	 * @param heightMetre
	 * @param distMetres
	 * @return
	 */
	public static Rectangle2D.Double getSnapshotDimension(PhotoImage photoImage, OPoint2D point, double widthMetre, double heightMetre, double distMetres) {
		PhotoCamera cam = photoImage.getCamera();
		double angle = cam.getFOV();
		double widthPx = photoImage.getWidth();
		// Width in pixels scales the metre width by the image's pixels per FOV unit: widthMetre 2,
		// image width 3600, FOV 360 gives 2*3600/360 = 20.
		int width = (int)(widthMetre * widthPx / angle);
		// Height is derived from the pixel width, not from the image height: heightMetre 5, width
		// 20, distMetres 10 gives 5*20/10 = 10.
		int height = (int)(heightMetre * width / distMetres);
		// The rectangle is centred on the point; a point at x 5 with width 20 gives floor(5 - 10)
		// = -5.
		int startX = (int)Math.floor(point.getX() - (width*0.50));
		int startY = (int)Math.floor(point.getY() - (height*0.50));
		// A negative start wraps around the image width, so -5 in a 3600-pixel image becomes 3595
		// and the rectangle runs past the right edge.
		if (startX < 0) {
			startX = (int)(startX + widthPx);
		}
		// Vertically there is no wrap: a start of -2 is clipped to 0 and height shrinks from 10 to
		// 8 so the bottom edge stays put.
		if (startY < 0) {
			height = height + startY;
			startY = 0;
		}
		return new Rectangle2D.Double(startX, startY, width, height);
	}

}
