/*
 * Holds one configured search: its type, dataset name, model id, button label and an ordered list
 * of SearchAttribute. Attribute order is significant, because index i pairs with the i-th field of
 * the user's search text and with the number of restrictions already entered. setSearchValues
 * fills autocomplete candidates for the attribute whose index equals that number. doSearch,
 * showIntersection and doSearchWithIntersections each clear the panel's location first, then
 * resolve the dataset, its CRS and the model through the panel's client. They then query objects,
 * zoom the panel's desktop and, on success, store a CRS-tagged geometry as the panel's location.
 */
package com.torvibex.app.ext.search_location.model;

import com.torvibex.app.ext.search_location.components.SearchPanel;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Holds data about search queries. There can be three types of queries:
 * <ul>
 * <li>Location</li>
 * <li>Intersection</li>
 * <li>AddressRange</li>
 * </ul>
 * 
 */
public final class SearchQuery {

	/**
	 * The panel
	 */
	private SearchPanel panel;

	/**
	 * Query type
	 */
	private String type;

	/**
	 * Data set name
	 */
	private String dataSet;

	/**
	 * Model id
	 */
	private long modelId;

	/**
	 * Button label
	 */
	private String label;

	/**
	 * Attributes
	 */
	private ArrayList<SearchAttribute> attributes;

	/**
	 * Creates a new object
	 * 
	 * @param dataSet
	 *            Data set name
	 * @param modelId
	 *            Model id
	 * @param label
	 *            Button label
	 * @param type
	 *            Query type
	 */
	public SearchQuery(SearchPanel panel, String type, String dataSet,
			long modelId, String label) {
		this.panel = panel;
		this.type = type;
		this.dataSet = dataSet;
		this.modelId = modelId;
		this.label = label;
		attributes = new ArrayList<SearchAttribute>();
	}

	/**
	 * Returns les type
	 */
	public final String getType() {
		return type;
	}

	/**
	 * Returns the data set name
	 */
	public final String getDataSet() {
		return dataSet;
	}

	/**
	 * Returns the model id
	 */
	public final long getModelId() {
		return modelId;
	}

	/**
	 * Returns the label
	 */
	public final String getLabel() {
		return label;
	}

	/**
	 * Adds a new attribute
	 */
	public final void addAttribute(SearchAttribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * Returns a label at given position
	 */
	public final String getOption(int i) {
		// An index outside the attribute list gives null rather than throwing.
		if (i < 0 || i >= attributes.size())
			return null;
		SearchAttribute a = attributes.get(i);
		return a.getLabel();
	}

	/**
	 * Returns options
	 */
	public final ArrayList<String> getOptions() {
		ArrayList<String> opts = new ArrayList<String>();
		for (int i = 0; i < attributes.size(); i++) {
			SearchAttribute sa = attributes.get(i);
			opts.add(sa.getLabel());
		}
		return opts;
	}

	/**
	 * Sets stored autocomplete values
	 */
	public final void setStoredAutocompleteValues(ArrayList<String> strings) {
		if (attributes.size() == 0)
			return;
		// Stored values are attached only to the first attribute. The other attributes always load
		// their values from the dataset.
		SearchAttribute a = attributes.get(0);
		a.setStoredAutocompleteValues(strings);
	}

	/**
	 * Sets search values
	 */
	public final void setSearchValues(AttributeRestrictionItem[] restrictions) {
		try {
			I_DataSet set = panel.getOrbitClient().findDataSet(dataSet);
			if (set == null)
				return;
			ModelDefinition modelDefinition;
			modelDefinition = set.getModelDefinition(modelId);
			if (modelDefinition == null)
				return;

			for (int i = 0; i < attributes.size(); i++) {
				// Only the attribute whose index equals the number of given restrictions is
				// filled, using those restrictions as filters. For example, two restrictions fill
				// attribute 2. When there are as many restrictions as attributes, or more, nothing
				// is filled.
				if (restrictions.length == i) {
					SearchAttribute a = attributes.get(i);
					a.setSearchValues(set, modelDefinition, restrictions);
				}
			}

		} catch (Exception e) {
			Message.printError("SearchQuery", e, "Error while set search values");
		}
	}

	/**
	 * Clears search values
	 */
	public final void clearSearchValues(int from) {
		for (int i = 0; i < attributes.size(); i++) {
			// Clears every attribute from index from onward. For example, from = 1 with three
			// attributes clears attributes 1 and 2, and from = 0 clears them all.
			if (from <= i) {
				SearchAttribute a = attributes.get(i);
				a.clearSearchValues();
			}
		}
	}

	/**
	 * Checks if there is exact attempt
	 */
	public final boolean exactMatch(int i) {
		if (i >= 0 && i < attributes.size())
			return attributes.get(i).exactMatch();
		return false;
	}

	/**
	 * Returns autocomplete values
	 */
	public final ArrayList<String> getAutocompleteValues(int i) {
		// An index in range returns the attribute's own list, so changes to it change the
		// attribute. An index out of range gets a fresh empty list.
		if (i >= 0 && i < attributes.size())
			return attributes.get(i).getAutocompleteValues();
		else
			return new ArrayList<String>();
	}

	/**
	 * Returns label values
	 */
	public final ArrayList<String> getLabelValues(int i) {
		if (i >= 0 && i < attributes.size())
			return attributes.get(i).getLabelValues();
		else
			return new ArrayList<String>();
	}

	/**
	 * Checks if has stored autocomplete values
	 */
	public final boolean hasStoredAutocompleteValues(int i) {
		if (i >= 0 && i < attributes.size()) {
			return attributes.get(i).hasStoredAutocompleteValues();
		}
		return false;
	}

	/**
	 * Returns restriction item
	 */
	public final AttributeRestrictionItem getAttributeRestrictionItem(int i,
			String value) {
		if (i >= 0 && i < attributes.size()) {
			return attributes.get(i).getAttributeRestrictionItem(value);
		} else {
			return null;
		}
	}

	/**
	 * Clears location
	 */
	public final void clearlocation() {
		// Passing null removes whatever location the panel currently shows.
		panel.setLocation(null);
	}

	/**
	 * Show intersections
	 */
	public final ArrayList<SearchCoordinateIntersection> showIntersection(
			String search) {
		try {

			// Clear previous location
			clearlocation();

			if (search == null)
				return null;
			String[] fields = SearchUtils.getFields(search);
			// No fields means there is nothing to restrict on, so no intersections are returned.
			if (fields.length == 0)
				return null;

			AttributeRestriction restrictions;

			I_DataSet set = panel.getOrbitClient().findDataSet(dataSet);
			if (set == null) {
				Message.printError("SearchQuery", "No dataset!");
				return null;
			}

			String crs = set.getDataSetDescription().getCRS();
			if (crs == null) {
				Message.printError("SearchQuery", "No dataset CRS!");
				return null;
			}

			ModelDefinition modelDefinition;
			modelDefinition = set.getModelDefinition(modelId);
			if (modelDefinition == null) {
				Message.printError("SearchQuery", "No model!!");
				return null;
			}

			// Restrictions
			restrictions = SearchUtils.getAttributeRestrictions(modelId,
					attributes, fields);
			int restrictionsCount = restrictions.getRestrictionCount();
			// Zero restrictions, for example fields that all produced no usable value, would match
			// nothing meaningful, so the search stops.
			if (restrictionsCount == 0)
				return null;

			// Retrieve
			ObjectHolder[] holders;
			holders = set.findObjects(restrictions);
			if (holders == null || holders.length == 0)
				return null;
			Message.print("SearchQuery", "Holders : " + holders.length);

			// Locate the bounds
			SpatialBounds bnds = SearchUtils.getSpatialBounds(holders);

			// If there is a single restriction, zoom to bounds
			if (restrictionsCount == 1) {
				// A single restriction has nothing to intersect with, so the view zooms to a copy
				// of the matched bounds and returns null instead of a list.
				SearchUtils.zoomToBounds(panel.getDesktop(), crs, bnds.copy());
				return null;
			} else {
				// With two or more restrictions, the bounds are widened before the area filter
				// below, so that objects in the surrounding area are also fetched.
				SearchUtils.extendSpatialBounds(bnds);
			}

			// Filter : use initial bounds, but extend them
			ObjectHolder[] fHolders = set.filterObjects(new AreaFilter(bnds));
			if (fHolders == null || fHolders.length == 0)
				return null;
			Message.print("SearchQuery", "Filtered Holders : "
					+ fHolders.length);

			// Filter object ids
			ObjectHolder[] cHolders = SearchUtils.filterObjectIds(fHolders,
					holders);
			// The objects found in the area are narrowed against the originally matched holders
			// before the intersections are computed.
			if (cHolders == null || cHolders.length == 0)
				return null;
			Message.print("SearchQuery", "Checked Holders : " + cHolders.length);

			// Locate the intersections between first attribute and others
			ArrayList<SearchCoordinateIntersection> coordinateIntersections = SearchUtils
					.getCoordinateIntersections(cHolders, holders,
							modelDefinition, attributes.get(1));
			// The second attribute, attributes.get(1), is passed in. A query with fewer than two
			// attributes throws here, and the catch returns null.
			Message.print("SearchQuery", "Coordinate intersections : "
					+ coordinateIntersections.size());

			// If there is an intersection, the zoom
			Coordinate coordinates[] = SearchUtils
					.getCoordinates(coordinateIntersections);
			SearchUtils.zoomToBounds(panel.getDesktop(), crs,
					SearchUtils.getSpatialBounds(coordinates));

			// Set location text
			SpatialPoint geometry;
			CRSSpatialObject crsObject;
			// Every intersection coordinate goes into one 3D point geometry, which is tagged with
			// the dataset CRS and becomes the panel's location.
			geometry = new SpatialPoint(CoordinateModel.CM_3D, coordinates);
			crsObject = new CRSSpatialObject(crs, geometry);
			panel.setLocation(crsObject);

			// The caller receives the intersection objects, with their coordinates and names, in
			// addition to the zoom and the location already set.
			return coordinateIntersections;
		} catch (Exception e) {
			Message.printError("SearchQuery", e, "Error while show intersections");
			return null;
		}
	}

	/**
	 * Does search
	 */
	public final boolean doSearch(String search) {
		try {

			// Clear previous location
			clearlocation();

			if (search == null)
				return false;
			String[] fields = SearchUtils.getFields(search);
			if (fields.length == 0)
				return false;

			AttributeRestriction restrictions;

			I_DataSet set = panel.getOrbitClient().findDataSet(dataSet);
			if (set == null) {
				Message.printError("SearchQuery", "No dataset!");
				return false;
			}

			String crs = set.getDataSetDescription().getCRS();
			if (crs == null) {
				Message.printError("SearchQuery", "No dataset CRS!");
				return false;
			}

			ModelDefinition modelDefinition;
			modelDefinition = set.getModelDefinition(modelId);
			if (modelDefinition == null) {
				Message.printError("SearchQuery", "No model!");
				return false;
			}

			// Types are matched exactly and case-sensitively against "Location", "Intersection"
			// and "AddressRange". Any other type falls through and returns false after the dataset
			// checks have run.
			if (type.equals("Location")) {

				// Restrictions
				restrictions = SearchUtils.getAttributeRestrictions(modelId,
						attributes, fields);
				int restrictionsCount = restrictions.getRestrictionCount();
				if (restrictionsCount == 0)
					return false;

				// Retrieve
				ObjectHolder[] holders;
				holders = set.findObjects(restrictions);
				if (holders == null || holders.length == 0)
					return false;

				// Show
				boolean isLastPressed = attributes.size() == restrictionsCount;
				CRSSpatialObject crsObject = SearchUtils.showLocation(
						panel.getDesktop(), crs, holders, isLastPressed);

				// Set location text
				panel.setLocation(crsObject);
				return true;
			} else if (type.equals("Intersection")) {

				// Restrictions
				restrictions = SearchUtils.getAttributeRestrictions(modelId,
						attributes, fields);
				int restrictionsCount = restrictions.getRestrictionCount();
				if (restrictionsCount == 0)
					return false;

				// Retrieve
				ObjectHolder[] holders;
				holders = set.findObjects(restrictions);
				if (holders == null || holders.length == 0)
					return false;

				// Locate zoom bounds
				SpatialBounds bnds = SearchUtils.getSpatialBounds(holders);
				// This branch only zooms and never sets a location, so the panel's location stays
				// cleared.
				SearchUtils.zoomToBounds(panel.getDesktop(), crs, bnds);

				return true;
			} else if (type.equals("AddressRange")) {

				String houseNumber = null;
				// The third field is treated as a house number. For example, fields [A, B, 12]
				// become [A, B, *] with houseNumber "12", so the query matches every object of
				// that street. With fewer than three fields, houseNumber stays null.
				if (fields.length > 2) {
					houseNumber = fields[2];
					fields[2] = "*";
				}
				Message.print("SearchQuery", "Address range with house number : "
						+ houseNumber);

				// Restrictions
				restrictions = SearchUtils.getAttributeRestrictions(modelId,
						attributes, fields);
				int restrictionsCount = restrictions.getRestrictionCount();
				if (restrictionsCount == 0)
					return false;

				// Retrieve
				ObjectHolder[] holders;
				holders = set.findObjects(restrictions);
				if (holders == null || holders.length == 0)
					return false;

				// Show address
				SearchAttribute a = attributes.get(2);
				CRSSpatialObject crsObject = SearchUtils.showAddressRange(
						panel.getDesktop(), crs, modelDefinition, holders,
						restrictionsCount, a, houseNumber);

				// Set location text
				panel.setLocation(crsObject);

				// Address range failed when there is a complete
				// restriction
				if (restrictionsCount == 3 && crsObject == null)
					return false;

				return true;
			}

			return false;
		} catch (Exception e) {
			Message.printError("SearchQuery", e, "Error while do search");
			return false;
		}
	}

	/**
	 * Does search with intersections
	 * 
	 * @param coordinates
	 *            Intersection coordinates
	 */
	public final void doSearchWithIntersections(Coordinate[] coordinates) {
		try {

			// Clear previous location
			clearlocation();
			// The location is cleared even when no coordinates are given.
			if (coordinates == null || coordinates.length == 0)
				return;

			I_DataSet set = panel.getOrbitClient().findDataSet(dataSet);
			if (set == null) {
				Message.printError("SearchQuery", "No dataset!");
				return;
			}
			String crs = set.getDataSetDescription().getCRS();
			if (crs == null) {
				Message.printError("SearchQuery", "No dataset CRS!");
				return;
			}

			// Locate bounds
			SpatialBounds bnds = SearchUtils.getSpatialBounds(coordinates);
			// The bounds of the given coordinates are widened before the zoom, in the same way as
			// for multiple restrictions in showIntersection.
			SearchUtils.extendSpatialBounds(bnds);
			SearchUtils.zoomToBounds(panel.getDesktop(), crs, bnds);

			// Set location text
			SpatialPoint geometry;
			CRSSpatialObject crsObject;
			// As in showIntersection, every given coordinate becomes part of one 3D point geometry
			// in the dataset CRS.
			geometry = new SpatialPoint(CoordinateModel.CM_3D, coordinates);
			crsObject = new CRSSpatialObject(crs, geometry);
			panel.setLocation(crsObject);

		} catch (Exception e) {
			Message.printError("SearchQuery", e, "Error while do search with intersections");
		}
	}
}
