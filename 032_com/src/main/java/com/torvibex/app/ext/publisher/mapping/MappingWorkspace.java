/*
 * Builds the JSON text of one workspace from the session's organisation, user and top-level
 * resources and the publication setup's settings. encodeWorkspace is the entry point: it writes
 * one resource entry and one ordered workspace entry per top-level resource, then calls
 * buildWorkspaceState for the configuration tree. That tree is JSON-encoded on its own and stored
 * as a string value inside the outer object. buildWorkspaceState uses addViewPosition for start
 * positions and addViewerLayout for the panel arrangement. The static helpers build small DataKey
 * subtrees, and they rename and re-value the child keys passed to them.
 */
package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Keeps only the session and setup references, so each call to encodeWorkspace rebuilds the whole
 * tree from their current contents.
 */
final class MappingWorkspace {
	private MappingSession session = null;
	private PublicationSetup setup = null;
	
	
	/**
	 * Nothing here checks for null, but encodeWorkspace and the builders dereference both
	 * arguments, so both must be non-null before encoding.
	 */
	MappingWorkspace(MappingSession session, PublicationSetup setup)
	{
		this.session = session;
		this.setup = setup;		
	}


	/**
	 * Prefers the setup's own startup CRS and falls back to the publication CRS; the result is
	 * null only when both are unset.
	 */
	private String getStartupCRS()
	{
		String startupCRS = null;
		if(setup.startupCoordinateCRS != null)
			startupCRS = setup.startupCoordinateCRS;
		else
			// use publication CRS for startup
			startupCRS = setup.publicationCRS;

		return startupCRS;		
	}
	
	
	/**
	 * Writes the start position into k, the viewState key chosen by the caller. It dereferences
	 * setup.startupCoordinate, so callers invoke it only after checking that coordinate is
	 * non-null.
	 */
	private void addViewPosition(DataKey k)
	{
		DataKey k1 = null;
		
		// The CRS is wrapped in literal quote characters here, while the coordinate values below
		// are written bare.
		k.addChild(new DataKey("viewCRS", "\"" + getStartupCRS() + "\""));

		// use the stored height if there is one
		double startupHeight = 10000;
		// A coordinate without a z component keeps the 10000 default; for example, a 2D start
		// point gives z = 10000 in both position blocks.
		Coordinate c = setup.startupCoordinate;
		if(c.getComponent("z") != null)
			startupHeight = setup.startupCoordinate.getZ();		

		// The same start point is written twice: once in the startup CRS and once transformed to
		// EPSG 4326. The transformed block reuses startupHeight rather than the z from the
		// transform result.
		k1 = k.addChild(new DataKey("viewPosition", ""));
		k1.addChild(new DataKey("x", "" + setup.startupCoordinate.getX()));
		k1.addChild(new DataKey("y", "" + setup.startupCoordinate.getY()));
		k1.addChild(new DataKey("z", "" + startupHeight));
	
		// same position in WGS84
		c = CRSTransform.transformCoordinate(
				setup.startupCoordinate, getStartupCRS(), "4326");
		k1 = k.addChild(new DataKey("viewPositionWGS", ""));
		k1.addChild(new DataKey("x", "" + c.getX()));
		k1.addChild(new DataKey("y", "" + c.getY()));
		k1.addChild(new DataKey("z", "" + startupHeight));		
	}

	
	private static DataKey createResourceReference(
			String uid, String renderMode, boolean reference)
	{
		// example:
	    //	"id": <resource_id>,
	    //	"reference": false,
	    //	"type": "orthophoto",
	    //	"external": false
		DataKey k1 = new DataKey("", "");
		// The id is quoted with Strings.quote, so both numeric view ids such as "3" and the name
		// "basemap" go through the same path.
		k1.addChild(new DataKey("id", Strings.quote("" + uid)));
		// A null render mode leaves out the type entry; the oblique viewer references built in
		// addViewerLayout pass null.
		if(renderMode != null)
			k1.addChild(new DataKey("type", renderMode));

		// For example, ("basemap", "2d", true) yields id "basemap", type 2d, reference true and
		// external false. The key's empty name is replaced later by whichever wrapper receives it.
		k1.addChild(new DataKey("reference", "" + reference));
		k1.addChild(new DataKey("external", "false"));
		
		return k1;
	}

	
	/**
	 * Mutates the passed key by renaming it to model and clearing its value, then nests it under a
	 * new unnamed Viewer object.
	 */
	private static DataKey wrapInViewerModel(DataKey child)
	{
		DataKey k1 = new DataKey("", "");
		k1.addChild(new DataKey("__type__", "Viewer"));
		child.setName("model");
		child.setValue("");
		k1.addChild(child);
		
		return k1;
	}


	/**
	 * In every layout branch of addViewerLayout, the percentages given to sibling wrappers add up
	 * to 100: 100, 30 + 70, or 33 + 34 + 33.
	 */
	private static DataKey wrapInSizedContent(int sizePercent, DataKey child)
	{
		DataKey k1 = new DataKey("", "");
		k1.addChild(new DataKey("sizePercent", "" + sizePercent));
		child.setName("content");
		child.setValue("");
		k1.addChild(child);
		
		return k1;
	}

	
	private static DataKey createViewerList(
			String direction, int maxSize, int columns, int margin, ArrayList<DataKey> viewers)
	{
		// the margin is always written as 5
		DataKey k1 = new DataKey("", "");
		// Returns an unnamed object; wrapInSizedContent later renames it to content.
		k1.addChild(new DataKey("__type__", "ViewerList"));
		DataKey model = k1.addChild(new DataKey("model", ""));
		
		model.addChild(new DataKey("direction", direction));
		model.addChild(new DataKey("maxSize", "" + maxSize));
		model.addChild(new DataKey("margin", "" + 5));
		// Only the tiled layout passes a positive column count (2), so horizontal and vertical
		// lists carry no columns entry.
		if(columns > 0)
			model.addChild(new DataKey("columns", "" + columns));
		
		// Each viewer reference is renamed viewers and given the value [], the same marker this
		// class uses for repeated entries such as resourceStates. Each passed key is therefore
		// modified in place.
		for(DataKey v : viewers)
		{
			v.setName("viewers");
			v.setValue("[]");
			model.addChild(v);
		}
		return k1;
	}


	private static DataKey createList(
			String type, int margin, ArrayList<DataKey> elements)
	{
		// the margin is always written as 5
		DataKey k1 = new DataKey("list", "[]");
		k1.addChild(new DataKey("__type__", "List"));
		DataKey model = k1.addChild(new DataKey("model", ""));
		
		// The list type is the internal direction, horizontal or vertical, chosen by the
		// map-position branch in addViewerLayout.
		model.addChild(new DataKey("type", type));
		model.addChild(new DataKey("margin", "" + 5));
		
		for(DataKey e : elements)
		{
			e.setName("elements");
			e.setValue("[]");
			model.addChild(e);
		}
		return k1;
	}

	
	private void addViewerLayout(DataKey k)
	{
		// Any MapVisibility value other than a case-insensitive true hides the map.
		boolean mapVisible = (setup.getSetting(
				"MapVisibility", "true")).equalsIgnoreCase("true");
		Message.print("MappingWorkspace", "Creating workspace layout: config mapVisible = " + mapVisible);
		
		String mapPosition = setup.getSetting("MapPosition", 
				"north");
		Message.print("MappingWorkspace", "Creating workspace layout: config mapPosition = " + mapPosition);
		
		// A hidden map overrides MapPosition entirely; for example, MapVisibility false with
		// MapPosition east still ends in the none branch, giving one viewer list at 100 percent.
		if(!mapVisible)
			mapPosition = "none";
		
		// Settings are compared without regard to case and then normalised to lower-case tags.
		// Unknown values fall back to left for the map and horizontal for the viewers.
		String viewerLayout = setup.getSetting("ViewerLayout", 
				"horizontal");
		Message.print("MappingWorkspace", "Creating workspace layout: config viewerLayout = " + viewerLayout);

		String obliqueViewerSelection = setup.getSetting("ObliqueViewerSelection", null);
		Message.print("MappingWorkspace", "Creating workspace layout: config obliqueViewerSelection = '" + obliqueViewerSelection + "'");
		
		// get map and viewer position tags
		String mapPositionValue = mapPosition;

		// Compass names become screen sides: north is top, south is bottom, east is right and west
		// is left. Because of the final default, mapPositionValue always ends as one of six tags,
		// so exactly one of the branches below runs.
		if(mapPosition.equalsIgnoreCase("north"))
			mapPositionValue = "top";
		else if(mapPosition.equalsIgnoreCase("south"))
			mapPositionValue = "bottom";
		else if(mapPosition.equalsIgnoreCase("east"))
			mapPositionValue = "right";
		else if(mapPosition.equalsIgnoreCase("west"))
			mapPositionValue = "left";
		else if(mapPositionValue.equalsIgnoreCase("center"))
			mapPositionValue = "center";
		else if(mapPositionValue.equalsIgnoreCase("none"))
			mapPositionValue = "none";
		else
			mapPositionValue = "left";	// default

		if(viewerLayout.equalsIgnoreCase("horizontal"))
			viewerLayout = "horizontal";
		else if(viewerLayout.equalsIgnoreCase("vertical"))
			viewerLayout = "vertical";
		else if(viewerLayout.equalsIgnoreCase("tiled"))
			viewerLayout = "tiled";
		else
			viewerLayout = "horizontal";	// default
		
		Message.print("MappingWorkspace", "Creating workspace layout with mapPosition '" + mapPositionValue + "'");
		Message.print("MappingWorkspace", "Creating workspace layout with viewerLayout '" + viewerLayout + "'");

		DataKey k1 = null;

		// A single basemap reference is shared. Only one map-position branch runs, so it is
		// wrapped at most once.
		DataKey basemapUserState = createResourceReference("basemap", "2d", true);
		
		// Only the center branch uses rightContent; every other branch puts its viewers in
		// leftContent.
		ArrayList<DataKey> leftContent = new ArrayList<DataKey>();
		String leftDirection = "right";
		int leftColumns = 0;

		ArrayList<DataKey> rightContent = new ArrayList<DataKey>();
		String rightDirection = "right";
		int rightColumns = 0;

		// internalDirection is set by whichever branch runs, and createList later writes it as the
		// list type.
		ArrayList<DataKey> internalElements = new ArrayList<DataKey>();
		String internalDirection = null;

		// a centered map always uses the vertical viewer layout
		if(mapPositionValue.equalsIgnoreCase("center"))
			viewerLayout = "vertical";
		
		// horizontal lays viewers out to the right, vertical lays them downward, and tiled lays
		// them to the right in two columns.
		if(viewerLayout.equalsIgnoreCase("horizontal"))
		{
			leftDirection = "right";
			rightDirection = "right";
		}
		if(viewerLayout.equalsIgnoreCase("vertical"))
		{
			leftDirection = "down";
			rightDirection = "down";
		}
		if(viewerLayout.equalsIgnoreCase("tiled"))
		{
			leftDirection = "right";
			leftColumns = 2;

			rightDirection = "right";
			rightColumns = 2;
		}
		
		// get the rest of defaults
		String viewId1 = "1";
		// View ids follow the oblique viewer numbering written in buildWorkspaceState: 1 is N, 2
		// is W, 3 is E and 4 is S.
		String viewId2 = null;
		String viewId3 = null;
		String viewId4 = null;

		// if one selected set view follows
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("n"))
			viewId1 = "1";		
		// A selection of e shows only viewer 3. A null or unrecognised selection leaves only
		// viewer 1 with no further ids.
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("e"))
			viewId1 = "3";		
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("s"))
			viewId1 = "4";		
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("w"))
			viewId1 = "2";

		// if two selected
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("ns"))
			viewId1 = "1";
		// ns selects viewers 1 and 4, and ew selects 3 and 2.
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("ns"))
			viewId2 = "4";

		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("ew"))
			viewId1 = "3";
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("ew"))
			viewId2 = "2";
		
		// if four selected
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("nesw"))
			viewId1 = "1";
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("nesw"))
			viewId2 = "3";
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("nesw"))
			viewId3 = "4";
		if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("nesw"))
			viewId4 = "2";

		// nesw yields the order 1, 3, 4, 2. Unset ids are logged as null.
		if(obliqueViewerSelection != null)
		{
			Message.print("MappingWorkspace", "First view id '" + viewId1 + "'");
			Message.print("MappingWorkspace", "Second view id '" + viewId2 + "'");
			Message.print("MappingWorkspace", "Third view id '" + viewId3 + "'");
			Message.print("MappingWorkspace", "Fourth view id '" + viewId4 + "'");
		}
		
		// The five non-centered branches fill the same ordered list of up to four viewers with
		// maxSize 4. They differ only in list direction and in whether the map comes before or
		// after the viewers.
		if(mapPositionValue.equalsIgnoreCase("none"))
		{
			// single list of viewers
			leftContent.add(createResourceReference(viewId1, null, false));
			if(viewId2 != null) 
				leftContent.add(createResourceReference(viewId2, null, false));
			if(viewId3 != null) 
				leftContent.add(createResourceReference(viewId3, null, false));
			if(viewId4 != null) 
				leftContent.add(createResourceReference(viewId4, null, false));

			internalDirection = "horizontal";

			k1 = wrapInSizedContent(100, createViewerList(leftDirection, 4, leftColumns, 5, leftContent));
			internalElements.add(k1);

		}

		// left puts the map first in a horizontal list at 30 percent, with the viewers taking the
		// remaining 70 percent.
		if(mapPositionValue.equalsIgnoreCase("left"))
		{
			// single list of viewers
			leftContent.add(createResourceReference(viewId1, null, false));
			if(viewId2 != null) 
				leftContent.add(createResourceReference(viewId2, null, false));
			if(viewId3 != null) 
				leftContent.add(createResourceReference(viewId3, null, false));
			if(viewId4 != null) 
				leftContent.add(createResourceReference(viewId4, null, false));

			internalDirection = "horizontal";

			// Wrapping renames basemapUserState to model, so its earlier empty name is not kept.
			k1 = wrapInSizedContent(30, wrapInViewerModel(basemapUserState));
			internalElements.add(k1);

			k1 = wrapInSizedContent(70, createViewerList(leftDirection, 4, leftColumns, 5, leftContent));
			internalElements.add(k1);

		}

		// top stacks the 30 percent map above the viewers in a vertical list.
		if(mapPositionValue.equalsIgnoreCase("top"))
		{
			// single list of viewers
			leftContent.add(createResourceReference(viewId1, null, false));
			if(viewId2 != null) 
				leftContent.add(createResourceReference(viewId2, null, false));
			if(viewId3 != null) 
				leftContent.add(createResourceReference(viewId3, null, false));
			if(viewId4 != null) 
				leftContent.add(createResourceReference(viewId4, null, false));

			internalDirection = "vertical";

			k1 = wrapInSizedContent(30, wrapInViewerModel(basemapUserState));
			internalElements.add(k1);

			k1 = wrapInSizedContent(70, createViewerList(leftDirection, 4, leftColumns, 5, leftContent));
			internalElements.add(k1);

		}

		// right reverses the left order: viewers first at 70 percent, then the map at 30 percent.
		if(mapPositionValue.equalsIgnoreCase("right"))
		{
			// single list of viewers
			leftContent.add(createResourceReference(viewId1, null, false));
			if(viewId2 != null) 
				leftContent.add(createResourceReference(viewId2, null, false));
			if(viewId3 != null) 
				leftContent.add(createResourceReference(viewId3, null, false));
			if(viewId4 != null) 
				leftContent.add(createResourceReference(viewId4, null, false));

			internalDirection = "horizontal";

			k1 = wrapInSizedContent(70, createViewerList(leftDirection, 4, leftColumns, 5, leftContent));
			internalElements.add(k1);

			k1 = wrapInSizedContent(30, wrapInViewerModel(basemapUserState));
			internalElements.add(k1);

		}

		// bottom reverses the top order: viewers first at 70 percent, then the map at 30 percent.
		if(mapPositionValue.equalsIgnoreCase("bottom"))
		{
			// single list of viewers
			leftContent.add(createResourceReference(viewId1, null, false));
			if(viewId2 != null) 
				leftContent.add(createResourceReference(viewId2, null, false));
			if(viewId3 != null) 
				leftContent.add(createResourceReference(viewId3, null, false));
			if(viewId4 != null) 
				leftContent.add(createResourceReference(viewId4, null, false));

			internalDirection = "vertical";

			k1 = wrapInSizedContent(70, createViewerList(leftDirection, 4, leftColumns, 5, leftContent));
			internalElements.add(k1);

			k1 = wrapInSizedContent(30, wrapInViewerModel(basemapUserState));
			internalElements.add(k1);

		}

		// The centered map splits the viewers into two lists on either side of the map, each
		// capped at maxSize 2. Because of the earlier override, the viewers run downward here.
		if(mapPositionValue.equalsIgnoreCase("center"))
		{
			// This branch sets its own view ids and ignores viewId1 to viewId4 computed above.
			String leftViewId = null;
			String rightViewId = null;
			String leftViewId2 = null;
			String rightViewId2 = null;

			// viewer lists on both sides of the map
			leftViewId = "1";
			// With no selection or an unrecognised one, the left list shows viewer 1 and the right
			// list shows viewer 2.
			rightViewId = "2";

			// if one selected set view follows
			if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("n"))
			{
				leftViewId = "1";
				rightViewId = "3";		
			}
			else if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("e"))
			{
				leftViewId = "3";		
				rightViewId = "1";
			}
			else if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("s"))
			{
				leftViewId = "4";		
				rightViewId = "2";
			}
			else if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("w"))
			{
				leftViewId = "2";
				rightViewId = "4";		
			}

			// if two selected
			else if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("ns"))
			{
				leftViewId = "1";
				rightViewId = "4";			
			}
			else if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("ew"))
			{
				leftViewId = "3";
				rightViewId = "2";			
			}
			
			// if four selected
			else if(obliqueViewerSelection != null && obliqueViewerSelection.equalsIgnoreCase("nesw"))
			{
				leftViewId = "1";
				leftViewId2 = "2";
				rightViewId = "3";
				rightViewId2 = "4";
			}
			
			// Each side always gets at least one viewer; only nesw adds a second one per side,
			// giving 1 and 2 on the left and 3 and 4 on the right.
			leftContent.add(createResourceReference(leftViewId, null, false));
			rightContent.add(createResourceReference(rightViewId, null, false));
			
			if(leftViewId2 != null) leftContent.add(createResourceReference(leftViewId2, null, false));
			if(rightViewId2 != null) rightContent.add(createResourceReference(rightViewId2, null, false));
			
			internalDirection = "horizontal";					

			// widths are defined as a slimer basemap (33 each side with 34% in the middle)
			k1 = wrapInSizedContent(33, createViewerList(leftDirection, 2, leftColumns, 5, leftContent));
			// The map sits between the two lists, so the element order is left list, map, right
			// list.
			internalElements.add(k1);

			k1 = wrapInSizedContent(34, wrapInViewerModel(basemapUserState));
			internalElements.add(k1);

			k1 = wrapInSizedContent(33, createViewerList(rightDirection, 2, rightColumns, 5, rightContent));
			internalElements.add(k1);
		}

		// For example, a north map with tiled viewers is named layout:top:tiled, and a centered
		// map is always named layout:center:vertical.
		k1 = new DataKey("viewerLayout", "");
		// The name uses the normalised tags, not the raw settings.
		k1.addChild(new DataKey("name", "layout:" + mapPositionValue + ":" + viewerLayout));
		k1.addChild(createList(internalDirection, 5, internalElements));

		DataKey k2 = k1;
		k2.setName("viewerLayout");
		k2.setValue("");
		k.addChild(k2);
	}

	
	private DataKey buildWorkspaceState(ArrayList<AResource> all)
	{
		DataKey k = new DataKey("", "");
		DataKey k1 = null;
		DataKey k2 = null;
		
		// The measuring CRS entry is omitted when the setup has no publication CRS.
		String measureDisplayCRS = setup.publicationCRS;
		if(measureDisplayCRS != null)
			k.addChild(new DataKey("measureDisplayCRS", "" + measureDisplayCRS));
		Message.print("MappingWorkspace", "The workspace 'measureDisplayCRS' is '" + measureDisplayCRS + "'");
		
		String measureDisplayUnit = setup.getSetting(
				"MeasureUnit", "m");
		// Units map as ft to foot, m to metre and yd to yard, and any case of ftus becomes ftUS.
		// Any other value is passed through unchanged.
		if(measureDisplayUnit.equalsIgnoreCase("ft"))
			measureDisplayUnit = "foot"; 
		if(measureDisplayUnit.equalsIgnoreCase("ftUS"))
			measureDisplayUnit = "ftUS"; 
		if(measureDisplayUnit.equalsIgnoreCase("m"))
			measureDisplayUnit = "metre"; 
		if(measureDisplayUnit.equalsIgnoreCase("yd"))
			measureDisplayUnit = "yard";
		
		k.addChild(new DataKey("measureDisplayUnit", measureDisplayUnit));
		Message.print("MappingWorkspace", "The workspace 'measureDisplayUnit' is '" + measureDisplayUnit + "'");
		
		// Point-cloud-on-image display is always written as true or false. The viewing-direction
		// label below is written only when enabled.
		boolean displayPointCloudOnImage = (setup.getSetting(
				"PanoramaPointcloudVisibility", "false")).equalsIgnoreCase("true");
		k.addChild(new DataKey("displayPointCloudOnImage", "" + displayPointCloudOnImage));
		Message.print("MappingWorkspace", "The workspace 'displayPointCloudOnImage' is '" + displayPointCloudOnImage + "'");

		boolean displayViewingDirectionLabel = (setup.getSetting(
				"ViewerInformationOverlayVisibility", "false")).equalsIgnoreCase("true");
		if(displayViewingDirectionLabel)	
			k.addChild(new DataKey("displayViewingDirectionLabel", "true"));

		// always legend on the reference map
		k.addChild(new DataKey("displayVectorsOnReference", "true"));

		// Adds one resourceStates entry per top-level resource, in the same order encodeWorkspace
		// uses.
		for(AResource r : all)
		{
			k1 = k.addChild(new DataKey("resourceStates", "[]"));
			k1.addChild(new DataKey("resourceReference", "")).addChild(
					new DataKey("id", "" + r.getResource().id));
			
			// Only the global legend visibility varies. For a data set, it is true when the data
			// set name appears in dataSetsVisibleOnMap. For projects and groups, it comes from
			// their publication. Any other resource type, or a missing list or publication, leaves
			// it false.
			boolean visibility = false;
			if(r instanceof AResourceDataSet)
			{
				String collectionName = 
					((AResourceDataSet)r).getDataSet().getDataSetName();
				if(setup.dataSetsVisibleOnMap != null)
					visibility = Strings.indexOf(setup.dataSetsVisibleOnMap, collectionName) >= 0;
			}
			else if(r instanceof AResourceProject)
			{
				PublicationProject p = ((AResourceProject)r).getPublication();
				if(p != null) visibility = p.getVisibility();
			}
			else if(r instanceof AResourceGroup)
			{
				PublicationProject p = ((AResourceGroup)r).getPublication();
				if(p != null) visibility = p.getVisibility();
			}

			// The image, point cloud and vector legends are always written as visible.
			k1.addChild(new DataKey("imageLegend", "")).addChild(new DataKey("visibility", "true"));			
			k1.addChild(new DataKey("pointCloudLegend", "")).addChild(new DataKey("visibility", "true"));			
			k1.addChild(new DataKey("vectorLegend", "")).addChild(new DataKey("visibility", "true"));			
			k1.addChild(new DataKey("globalLegend", "")).addChild(new DataKey("visibility", "" + visibility));			
		}

		// The basemap and DEM references are written only when the session provides them.
		AResource basemapResource = session.getBasemap();
		if(basemapResource != null)
			k.addChild(new DataKey("basemapResource", "")).addChild(
					new DataKey("id", "" + basemapResource.getResource().id));
		
		AResource demResource = session.getDem();
		if(demResource != null)
			k.addChild(new DataKey("demResource", "")).addChild(
					new DataKey("id", "" + demResource.getResource().id));

		// add a 2D starting model 
		k1 = k.addChild(new DataKey("viewerStates", "[]"));
		k1.addChild(new DataKey("viewerId", "basemap"));

		// Without a startup coordinate, the basemap viewer gets no viewState and keeps only its
		// render mode and scale.
		if(setup.startupCoordinate != null)
		{
			k2 = k1.addChild(new DataKey("viewState", ""));
			addViewPosition(k2);

			// The basemap viewer starts with fixed orientation values, pan 0, tilt -90 and roll 0,
			// rather than the panorama angles from the setup.
			k2.addChild(new DataKey("viewPan", "0.0"));
			k2.addChild(new DataKey("viewTilt", "-90.0"));
			k2.addChild(new DataKey("viewRoll", "0.0"));
		}
		
		// The render mode and map scale are written even when there is no viewState.
		k1.addChild(new DataKey("renderMode", "2d"));
		// 2D map scale 
		k1.addChild(new DataKey("viewScale2D", "" + setup.startupMapScale));

		// oblique setup: one viewer per direction
		if(session.getSetupId() == 3)	
		{
			// add viewer ids '1, 2, 3, 4' of type photo_oblique
			for(int i = 1; i <= 4; i++)
			{
				// Setup id 3 creates four oblique viewers with quoted ids "1" to "4". The
				// directions assigned to them match the view ids that addViewerLayout chooses.
				k1 = k.addChild(new DataKey("viewerStates", "[]"));
				k1.addChild(new DataKey("viewerId", Strings.quote("" + i)));

				k1.addChild(new DataKey("renderMode", "photo_oblique"));
				if(i == 1)	
					k1.addChild(new DataKey("direction", "N"));
				if(i == 2)	
					k1.addChild(new DataKey("direction", "W"));
				if(i == 3)	
					k1.addChild(new DataKey("direction", "E"));
				if(i == 4)	
					k1.addChild(new DataKey("direction", "S"));

				// The focusPosition key is always added, but it is filled, and focusCRS is added,
				// only when a startup coordinate exists.
				k2 = k1.addChild(new DataKey("focusPosition", ""));
				if(setup.startupCoordinate != null)
				{
					k2.addChild(new DataKey("x", "" + setup.startupCoordinate.getX()));
					k2.addChild(new DataKey("y", "" + setup.startupCoordinate.getY()));
					// A z value is written only if the coordinate has one; unlike addViewPosition,
					// no default height is used here.
					if(setup.startupCoordinate.getComponent("z") != null)	
						k2.addChild(new DataKey("z", "" + setup.startupCoordinate.getZ()));						
					// the CRS of the focus position goes in the enclosing object
					k1.addChild(new DataKey("focusCRS", "\"" + getStartupCRS() + "\""));
				}
			}

			// The layout is added after all viewer states in both branches, so viewerLayout is the
			// last entry in the configuration.
			addViewerLayout(k);
		}
		else
		{
			// add viewer id 1 of the kind matching the setup
			k1 = k.addChild(new DataKey("viewerStates", "[]"));
			// Every setup id other than 3 gets a single viewer with id "1". Its start view uses
			// the panorama pan, tilt and field of view from the setup.
			k1.addChild(new DataKey("viewerId", Strings.quote("" + 1)));

			if(setup.startupCoordinate != null)
			{
				k2 = k1.addChild(new DataKey("viewState", ""));
				addViewPosition(k2);

				k2.addChild(new DataKey("viewPan", "" + setup.startupPanoramaPan));
				k2.addChild(new DataKey("viewTilt", "" + setup.startupPanoramaTilt));
				k2.addChild(new DataKey("viewFOV", "" + setup.startupPanoramaFOV));
				k2.addChild(new DataKey("viewRoll", "0.0"));
				
			}
			
			String renderMode = null;
			// Setup id 1 gives photo_spherical and 2 gives photo_uav; any other id falls back to
			// 3d.
			if(session.getSetupId() == 1)
				renderMode = "photo_spherical";
			if(session.getSetupId() == 2)
				renderMode = "photo_uav";
			if(session.getSetupId() == 3)
				renderMode = "photo_oblique";
			if(renderMode == null)
				renderMode = "3d";

			if(renderMode != null)
				k1.addChild(new DataKey("renderMode", renderMode));
			
			addViewerLayout(k);
		}
			
		return k;
	}


	final String encodeWorkspace()
	{
		// a workspace holds id, name, organisation, user, the resources
		// with their workspace entries and the JSON encoded configuration

		DataKey k3 = null;
		DataKey k4 = null;

		DataKey k = new DataKey("", "");
		// The workspace id and the name Personal are fixed values.
		k.addChild(new DataKey("id", "" + "1"));

		k.addChild(new DataKey("name", "Personal"));

		k4 = k.addChild(new DataKey("organisation", ""));
		k4.addChild(new DataKey("id", "" + session.getOrganisation().id));

		k4 = k.addChild(new DataKey("user", ""));
		k4.addChild(new DataKey("id", "" + session.getUser().id));
		
		// Both loops, here and in buildWorkspaceState, walk this same list, so resource entries
		// and resource states keep the same order.
		ArrayList<AResource> all = session.getTopLevelResources();			
		for(int i = 0; i < all.size(); i++)
		{
			AResource r = all.get(i);
			
			// The resource itself serialises its fields into the new resource entry.
			k3 = k.addChild(new DataKey("resource", "[]"));
			r.getResource().toDataKey(k3);
			
			// workspace entries are ordered in reverse and written with id 0
			k3 = k.addChild(new DataKey("workspace_resource", "[]"));
			k3.addChild(new DataKey("resource", "")).addChild(
					new DataKey("id", "" + r.getResource().id));			
			// Orders run in reverse list position; for example, three resources get orders 2, 1
			// and 0.
			k3.addChild(new DataKey("order", "" + (all.size() - 1 - i)));
			k3.addChild(new DataKey("id", "0"));

			// The two checks are independent, so a resource that is both basemap and DEM gets two
			// role entries.
			if(r.isBasemap())
				k3.addChild(new DataKey("role", "basemap"));
			if(r.isDem())
				k3.addChild(new DataKey("role", "dem"));
		}

		// The configuration is encoded to a JSON string first and stored as a value, so the outer
		// encoding nests it as text rather than as an object.
		DataKey k1 = buildWorkspaceState(all);
		k.addChild(new DataKey("configuration", JSON.encode(k1)));

		return JSON.encode(k);
	}
}
