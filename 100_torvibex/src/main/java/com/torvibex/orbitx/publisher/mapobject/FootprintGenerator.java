/*
 * Builds the map markers for the relevant photos of a workspace's viewers. getFootprints picks the
 * non-reference views allowed by the include and exclude id lists. It keeps those whose active
 * resource is a MobileResource with visible photo coverage at the given scale, then hands each
 * relevant photo to addPhotoPositionPlanar or addPhotoPositionSpherical. Both helpers project the
 * photo position into the requested geometry format, colour the marker from the resource colour
 * and the state string, and append it to the shared list, logging any failure per photo.
 */
package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.publisher.mobile.MobileResource;
import com.torvibex.orbitx.publisher.mobile.MobileResourceView;
import com.torvibex.orbitx.publisher.mobile.PhotoObject;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.SDKColor;
import com.torvibex.orbitx.publisher.publics.SDKCoordinate;
import com.torvibex.orbitx.publisher.publics.SDKUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Properties;

import dalratra.mapping3d.sdk.viewer.Color;
import dalratra.mapping3d.sdk.viewer.Coordinate;
import dalratra.mapping3d.sdk.viewer.CoordinatePart;
import dalratra.mapping3d.sdk.viewer.CoordinatePath;
import dalratra.mapping3d.sdk.viewer.MapObject;

public class FootprintGenerator {

	/**
	 * Config key read by getFootprints; when it parses as true, planar photos from non-UAS-mapping
	 * runs get no marker at all instead of a planar one.
	 */
	public static final String CONFIG_DISABLE_STREETLEVEL_PLANAR_PHOTO_INDICATORS = "configDisablePlanarPhotoIndicators";

	/**
	 * scale may be null, which skips the scale check; geometryFormat is the target passed to
	 * transformTo for every marker, and the result is a new list, empty when nothing qualifies.
	 */
	public static ArrayList<MapObject> getFootprints(M3DWorkspace workspace, CRSSpatialBounds spatialBounds, String[] includeViewerIds, String[] excludeViewerIds, Properties config, Double scale, String geometryFormat)
	{
		boolean showRelevantPhotos = workspace.getShowRelevantPhotos();
		boolean disablePlanarPhotoIndicators = false;
		// Without a config the planar indicators stay enabled; otherwise the property is parsed
		// with false as its default.
		if (config != null)
			disablePlanarPhotoIndicators = Numbers.getBoolean(config.getProperty(CONFIG_DISABLE_STREETLEVEL_PLANAR_PHOTO_INDICATORS), false);

		ArrayList<MapObject> footprints = new ArrayList<MapObject>();

		ArrayList<M3DView> selectedViews = new ArrayList<M3DView>();
		// Reference views never get footprints, whatever the id lists say.
		for (M3DView view : workspace.getViews())
			if (!view.isReference())
			{
				boolean include = true;
				// A null include list admits every viewer and a non-null one admits only listed
				// ids; exclusion wins, so with include {a, b} and exclude {b} only view a is
				// selected.
				if (includeViewerIds != null && !Strings.listContains(includeViewerIds, view.getViewerId()))
					include = false;

				boolean exclude = false;
				if (excludeViewerIds != null && Strings.listContains(excludeViewerIds, view.getViewerId()))
					exclude = true;

				if (include && !exclude)
					selectedViews.add(view);
			}

		for (M3DView view : selectedViews)
		{
			Object tech = view.getActiveResource();

			// Only views whose active resource is a MobileResource carry photos; any other
			// resource, or null, fails instanceof and is skipped.
			if (!(tech instanceof MobileResource))
				continue;

			String cf = geometryFormat;

			MobileResource mobileResource = (MobileResource)tech;
			MobileResourceView mobileView = (MobileResourceView)mobileResource.findView(view);
			if (mobileView == null)
				continue;

			// Both the coverage layer and its photo part must be switched on before any marker is
			// drawn.
			boolean isCoverageVisible = mobileView.getCoverageVisibility() && mobileView.getCoveragePhotoVisibility();

			if (isCoverageVisible && scale != null)
			{
				// The legend's photoScaleLimitMin becomes the smallest scale of an otherwise open
				// range, and the inverse of the given scale is tested against it, e.g. a scale of
				// 0.001 is tested as 1000.
				Double scaleLimitMin = mobileView.getResource().getClientCoverageLegend().getDouble("photoScaleLimitMin");
				ScaleRange r = new ScaleRange(null, null);
				r.setSmallestScale(scaleLimitMin);
				isCoverageVisible = r.isVisible2D(1.0 / scale.doubleValue());
			}

			// showRelevantPhotos is a workspace-wide switch: when it is off, no view contributes
			// markers.
			if (isCoverageVisible && showRelevantPhotos)
			{
				// Counter shared by both marker kinds within one view, so ids such as relevant1,
				// relevant2 stay distinct per viewer; it advances even when the helper fails,
				// which leaves gaps.
				int index = 1;
				if (mobileView.getRelevantPhotos() != null)
				{
					for (PhotoObject photo : mobileView.getRelevantPhotos())
					{
						// With the config flag set, planar non-UAS-mapping photos are dropped
						// before the index is consumed, so they leave no gap.
						if (disablePlanarPhotoIndicators && !photo.run.isUASMapping() && photo.isPlanarPhoto())
							continue;

						// Planar photos from non-UAS-mapping runs get the rotated rectangle; UAS
						// mapping photos and non-planar photos get the round symbol.
						if (!photo.run.isUASMapping() && photo.isPlanarPhoto())
							addPhotoPositionPlanar(footprints, view, mobileResource, photo, cf, "relevant", index++);
						else
							addPhotoPositionSpherical(footprints, view, mobileResource, photo, cf, "relevant", index++);
					}
				}
			}
		}
		
		//cleaning footprints array
		int size = footprints.size();
		for(int i = 0; i<size; i++) {
			int idx = footprints.size() - 1 - i;
			if(footprints.get(idx) == null) {
				footprints.remove(idx);
			}
		}

		Message.print("FootprintGenerator", "Rendering " + footprints.size() + " map objects.");

		return footprints;
	}

	/**
	 * Returns a closed rectangle 22 by 4 units centred on the origin, turned by pan degrees with
	 * the standard 2D rotation; for pan 90 the corner (11, 2) maps to (-2, 11), so the long side
	 * moves from the x axis to the y axis.
	 */
	public static CoordinatePath getPhotoPositionPlanarSymbolPath(double pan) {

		double radPan = pan * (Math.PI / 180);

		CoordinatePath cp = new CoordinatePath();
		double dx = 11, dy = 2;

		CoordinatePart part = new CoordinatePart();
		part.points.add(Coordinate.fromXY(null, -dx, -dy));
		part.points.add(Coordinate.fromXY(null, -dx, +dy));
		part.points.add(Coordinate.fromXY(null, +dx, +dy));
		part.points.add(Coordinate.fromXY(null, +dx, -dy));
		// Repeating the first corner closes the ring, giving five points.
		part.points.add(Coordinate.fromXY(null, -dx, -dy));

		for (int i = 0; i < part.points.size(); i++)
		{
			Coordinate pt = part.points.get(i);
			// Both old values are copied first because pt.x is overwritten before pt.y is computed
			// from it.
			double x = pt.x, y = pt.y;
			pt.x = x * Math.cos(radPan) - y * Math.sin(radPan);
			pt.y = y * Math.cos(radPan) + x * Math.sin(radPan);
		}

		cp.parts.add(part);
		return cp;
	}

	/**
	 * Adds one rectangle marker oriented by the photo's pan. State active gives a white outline
	 * with resource-colour fill, relevant a resource-colour outline with half-transparent white
	 * fill, and focus a blended outline; any other state leaves colours unset. An id reads
	 * footprint-v1-relevant3 for viewer v1, state relevant, index 3.
	 */
	static
	public void addPhotoPositionPlanar(ArrayList<MapObject> footprints, M3DView view, MobileResource tech, PhotoObject photo, String cf, String state, int index) {
		
		try {
			// Any exception from projection, transformation or colour conversion is caught below
			// and logged; that photo then gets no marker and the list is left unchanged.
			PhotoProjection photoProjection = tech.getMobileProject().getPhotoProjection(photo, false);
			CRSCoordinate crsCoordinate = photoProjection.getCRSPosition();

			//COORDINATE CALCULATION
			CRSCoordinate crsCoordinateWGS84 = crsCoordinate.transformTo(cf);
			Coordinate sdkCoordinate = SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromCRSCoordinate(crsCoordinateWGS84));

			//COLORS
			Color photoColor = Color.fromRGB(255, 255, 255);
			// Alpha 128 makes the fill half transparent.
			Color fillColor = Color.fromRGBA(255, 255, 255, 128);
			Color lineColor = SDKColor.unwrap(SDKUtil.createSDKColorFromColor(tech.getResourceColor()));

			Color photoColors = FootprintGenerator.blendColors(lineColor, photoColor);
			CoordinatePath symbolPath = FootprintGenerator.getPhotoPositionPlanarSymbolPath(photoProjection.getPan());

			//DATASETOBJECT & MAP OBJECT CREATION
			DataSetObject dataSetObject = new DataSetObject(photo.photoDataSet, photo.photoModel, photo.photoObject);
			DataSetMapObject mapObject = new DataSetMapObject(dataSetObject);
			mapObject.objectType = "footprint";
			mapObject.objectId = "footprint-" + view.getViewerId() + "-" + state + index;
			mapObject.spatialPoint = sdkCoordinate;
			mapObject.symbolPath = symbolPath;
			mapObject.lineWidth = 2;

			if (Strings.equals(state, "active"))
			{
				mapObject.color = photoColor; //lighter
				mapObject.fillColor = lineColor;
			}
			else if (Strings.equals(state, "relevant"))
			{
				mapObject.color = lineColor; //darker
				mapObject.fillColor = fillColor;
			}
			else if (Strings.equals(state, "focus"))
			{
				mapObject.color = photoColors; //average
				mapObject.fillColor = fillColor;
			}
			footprints.add(mapObject);
		} catch (Exception e) {
			Message.printError("FootprintGenerator", e, "Failed to retrieve photo projection.");
		}
	}

	/**
	 * Works like the planar helper, but the marker is a filled circle of size 10 with type fov and
	 * ids starting fov-, and the pan angle is not used.
	 */
	static
	public void addPhotoPositionSpherical(ArrayList<MapObject> footprints, M3DView view, MobileResource tech, PhotoObject photo, String cf, String state, int index) {
			
		try {
			PhotoProjection photoProjection = tech.getMobileProject().getPhotoProjection(photo, false);
			CRSCoordinate crsCoordinate = photoProjection.getCRSPosition();

			//COORDINATE CALCULATION
			CRSCoordinate crsCoordinateWGS84 = crsCoordinate.transformTo(cf);
			Coordinate sdkCoordinate = SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromCRSCoordinate(crsCoordinateWGS84));

			//COLORS
			Color photoColor = Color.fromRGB(255, 255, 255);
			Color fillColor = Color.fromRGBA(255, 255, 255, 128);
			Color lineColor = SDKColor.unwrap(SDKUtil.createSDKColorFromColor(tech.getResourceColor()));

			Color photoColors = FootprintGenerator.blendColors(lineColor, photoColor);

			//DATASETOBJECT & MAP OBJECT CREATION
			DataSetObject dataSetObject = new DataSetObject(photo.photoDataSet, photo.photoModel, photo.photoObject);
			DataSetMapObject mapObject = new DataSetMapObject(dataSetObject);
			mapObject.objectType = "fov";
			mapObject.objectId = "fov-" + view.getViewerId() + "-" + state + index;
			mapObject.spatialPoint = sdkCoordinate;
			mapObject.symbolName = "circle_filled";
			mapObject.symbolSize = 10;
			mapObject.lineWidth = 2;

			if (Strings.equals(state, "active"))
			{
				mapObject.color = photoColor; //lighter
				mapObject.fillColor = lineColor;
			}
			else if (Strings.equals(state, "relevant"))
			{
				mapObject.color = lineColor; //darker
				mapObject.fillColor = fillColor;
			}
			else if (Strings.equals(state, "focus"))
			{
				mapObject.color = photoColors; //average
				mapObject.fillColor = fillColor;
			}
			footprints.add(mapObject);
		} catch (Exception e) {
			Message.printError("FootprintGenerator", e, "Failed to retrieve photo projection.");

		}
	}

	/**
	 * Averages each RGB channel with integer division, so (255, 0, 100) blended with white gives
	 * (255, 127, 177); both input alphas are ignored and the result is opaque.
	 */
	private static Color blendColors(Color color1, Color color2) {

	    int red = (color1.red + color2.red) / 2;
	    int green = (color1.green + color2.green) / 2;
	    int blue = (color1.blue + color2.blue) / 2;

	    red = Math.round(red);
	    green = Math.round(green);
	    blue = Math.round(blue);

	    return new Color(red, green, blue , 255);
	}
}
