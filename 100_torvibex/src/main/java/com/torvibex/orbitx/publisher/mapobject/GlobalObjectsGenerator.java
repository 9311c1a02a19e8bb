/*
 * Produces the cross markers that one viewer should draw for the workspace's focus and hover
 * positions. getGlobalObjects reads both positions and their visibility flags from the workspace.
 * For each one that applies it calls createGlobalObject, which builds the cross and projects its
 * point into the requested geometry format.
 */
package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.publisher.publics.M3DResource;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.SDKCoordinate;
import com.torvibex.orbitx.publisher.publics.SDKUtil;
import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.tool.Strings;

import java.util.ArrayList;

import dalratra.mapping3d.sdk.viewer.Color;
import dalratra.mapping3d.sdk.viewer.Coordinate;
import dalratra.mapping3d.sdk.viewer.CoordinatePart;
import dalratra.mapping3d.sdk.viewer.CoordinatePath;
import dalratra.mapping3d.sdk.viewer.MapObject;

public class GlobalObjectsGenerator {
	
	/**
	 * The cross is two separate parts, each an 8-unit segment (r = 4 on either side of the
	 * origin), one horizontal and one vertical, coloured the same for line and fill.
	 */
	private static MapObject createGlobalObject(String id, CRSCoordinate crsPoint, Color color, String toCF, M3DResource tech)
	{
		CoordinatePart part = new CoordinatePart();
		double r = 4;
		part.points.add(Coordinate.fromXY("", -r, 0));
		part.points.add(Coordinate.fromXY("", +r, 0));

		CoordinatePart part2 = new CoordinatePart();
		part2.points.add(Coordinate.fromXY("", 0, -r));
		part2.points.add(Coordinate.fromXY("", 0, +r));

		CoordinatePath path = new CoordinatePath();
		path.parts.add(part);
		path.parts.add(part2);

		MapObject globalMapObject = new MapObject();		
		globalMapObject.objectType = MapObject.TYPE_GLOBAL;
		globalMapObject.objectId = "global-" + id;		
		// Without a resource the marker simply carries no resource id.
		if (tech != null)
			globalMapObject.resourceId = tech.getResourceId().toString();
		globalMapObject.spatialPoint = SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromCRSCoordinate(crsPoint.transformTo(toCF)));
		globalMapObject.symbolPath = path;
		globalMapObject.color = color;
		globalMapObject.lineWidth = 2;
		
		globalMapObject.fillColor = color;

		return globalMapObject;
	}

	public static ArrayList<MapObject> getGlobalObjects(M3DWorkspace workspace, M3DView view, String geometryFormat)
	{
		ArrayList<MapObject> globalObjects = new ArrayList<MapObject>();

		String gf = geometryFormat;
		// Without a geometry format no point can be projected, so an empty list is returned.
		if (gf == null)
			return globalObjects;

		ViewIntersectionResult focus = workspace.getFocusPosition();
		boolean focusVisible = workspace.getShowFocusPosition();
		M3DResource resource = (focus != null) ? focus.resource : null;

		// Focus is drawn green in every viewer, including the one it came from.
		if (focus != null && focusVisible)
			globalObjects.add(createGlobalObject("focus", focus.position, Color.fromRGB(0, 255, 0), gf, resource));
		
		ViewIntersectionResult hover = workspace.getHoverPosition();
		boolean hoverVisible = workspace.getShowHoverPosition();
		// Hover is drawn red only in other viewers: it is skipped when no view is given or when
		// the hover came from this same viewer id.
		if (hover != null && hoverVisible && view != null)
			if (!Strings.equals(hover.view.getViewerId(), view.getViewerId()))
				globalObjects.add(createGlobalObject("hover", hover.position, Color.fromRGB(255, 0, 0), gf, hover.resource));

		return globalObjects;
	}

}
