package com.torvibex.app.torvibex.tool.search_geocode;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.search.SearchOption;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;

/**
 * Chooses and runs the searches of the search field of the tool bar: objects of the open vector
 * datasets, typed coordinates, a distance along a linear reference, or a photo of a mapping run.
 * The current search is named by the action of a {@link SearchOption}.
 */
public class GeocodeManager {

    /** Action of the coordinate search. */
    public static final String ACTION_COORDINATE = "coordinate";

    /** Start of the actions of mapping searches; the mapping type follows it. */
    private static final String MAPPING_PREFIX = "mapping:";

    /** The most results a vector search gives. */
    private static final int MAX_VECTOR_RESULTS = 25;

    private final UIFDesktop desktop;
    private final SearchOption searchOption = new SearchOption();
    private final ArrayList<GeocodeControl> genericControls = new ArrayList<GeocodeControl>();
    private GeocodeControl control;
    private String distanceUnit;

    /**
     * @param desktop the desktop whose datasets and mappings are searched
     */
    public GeocodeManager(UIFDesktop desktop) {
        this.desktop = desktop;
        genericControls.add(new VectorControl(desktop));
        genericControls.add(new CoordinateControl());
        control = genericControls.get(0);
    }

    /**
     * @return the search option shared with the search field
     */
    public SearchOption getSearchOption() {
        return searchOption;
    }

    /**
     * Text shown in the distance field of a linear reference search.
     * @param unit the display unit of distances ("metre", "foot", "ftUS", "yard"...; null for metre)
     * @return the text, naming the unit in which the distance is typed
     */
    public static String getDistancePlaceHolder(String unit) {
        String abbreviation = "km";
        if ("foot".equals(unit) || "ftUS".equals(unit)) {
            abbreviation = "mi";
        }
        else if ("yard".equals(unit)) {
            abbreviation = "yd";
        }
        return Settings.getLanguage("geocode.search.distance", "Distance") + " (" + abbreviation + ")";
    }

    /**
     * Make the menu items of the searches that are always available.
     * @param listener told when an item is chosen (its action command is the search action)
     * @return the items
     */
    public ArrayList<JMenuItem> getGenericMenuItems(ActionListener listener) {
        ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
        for (GeocodeControl generic : genericControls) {
            items.add(createItem(generic.getName(), generic.getAction(), listener));
        }
        return items;
    }

    /**
     * Make one menu item per linear reference dataset of the settings.
     * @param listener told when an item is chosen (its action command is the search action)
     * @param unit the display unit of distances
     * @return the items
     */
    public static ArrayList<JMenuItem> getLinearReferenceMenuItems(ActionListener listener, String unit) {
        ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
        for (String file : SearchOption.getLinearReferenceFiles()) {
            String action = SearchOption.getLinearReferenceAction(file);
            String label = GeocodeLinearRef.getPlaceHolder(action, false, file, unit);
            items.add(createItem(label, action, listener));
        }
        return items;
    }

    /**
     * Fill a list with one menu item per mapping type of the open datasets.
     * @param items the list to fill (emptied first)
     * @param listener told when an item is chosen (its action command is the search action)
     */
    public void getMappingMenuItems(ArrayList<JMenuItem> items, ActionListener listener) {
        items.clear();
        for (String type : listMappingTypes()) {
            items.add(createItem(Settings.getLanguage("geocode.search.mapping", "Photos of") + " " + type,
                    MAPPING_PREFIX + type, listener));
        }
    }

    /**
     * Check an action saved in the preferences.
     * @param action the saved action (may be null)
     * @return the action when a search answers to it, else the vector search action
     */
    public String canGeocodeSearchOptionBeUpdated(String action) {
        if (action != null) {
            for (GeocodeControl generic : genericControls) {
                if (generic.getAction().equals(action)) {
                    return action;
                }
            }
            String file = SearchOption.getLinearReferenceFile(action);
            if (file != null && SearchOption.getLinearReferenceFiles().contains(file)) {
                return action;
            }
        }
        return SearchOption.ACTION_VECTOR;
    }

    /**
     * Choose the search.
     * @param action the action of the search; null or an unknown action chooses the vector search
     * @param unit the display unit of distances
     */
    public void setAction(String action, String unit) {
        this.distanceUnit = unit;
        GeocodeControl chosen = genericControls.get(0);
        if (action != null) {
            for (GeocodeControl generic : genericControls) {
                if (generic.getAction().equals(action)) {
                    chosen = generic;
                }
            }
            String file = SearchOption.getLinearReferenceFile(action);
            if (file != null) {
                chosen = new GeocodeLinearRef(file);
            }
            if (action.startsWith(MAPPING_PREFIX)) {
                chosen = new MappingControl(desktop, action.substring(MAPPING_PREFIX.length()));
            }
        }
        control = chosen;
        searchOption.setAction(control.getAction());
        Message.print("GeocodeManager", "Search with '" + control.getName() + "'");
    }

    /**
     * @return the action of the current search
     */
    public String getAction() {
        return control.getAction();
    }

    /**
     * @return the name of the current search
     */
    public String getName() {
        return control.getName();
    }

    /**
     * @return the text shown in the empty search field
     */
    public String getPlaceHolder() {
        if (control instanceof GeocodeLinearRef) {
            return GeocodeLinearRef.getPlaceHolder(control.getAction(), control.showSecondField(), control.getName(),
                    distanceUnit);
        }
        if (control instanceof CoordinateControl) {
            return Settings.getLanguage("geocode.search.placeholder.coordinate", "X Y");
        }
        if (control instanceof MappingControl) {
            return control.getName();
        }
        return Settings.getLanguage("geocode.search.placeholder.vector", "Search");
    }

    /**
     * @return true when the current search reads the position of the view (coordinate search)
     */
    public boolean isGoogle() {
        return control instanceof CoordinateControl;
    }

    /**
     * @return true when the current search searches objects of the vector datasets
     */
    public boolean isVector() {
        return control instanceof VectorControl;
    }

    /**
     * @return true when the current search goes along a linear reference
     */
    public boolean isLinearRef() {
        return searchOption.isLinearRef();
    }

    /**
     * @return true when the current search opens photos of a mapping run
     */
    public boolean isMapping() {
        return control instanceof MappingControl;
    }

    /**
     * @return true when the current search takes a second value
     */
    public boolean showSecondField() {
        return control.showSecondField();
    }

    /**
     * @return the only value of the first field, or null when it is typed
     */
    public String hasOneAttributeValue() {
        return control.hasOneAttributeValue();
    }

    /**
     * Propose values for a text being typed, with the current search.
     * @param text the text typed so far
     * @param center the position of the view (may be null)
     * @return the proposals, or null
     */
    public ArrayList<SuggestionResult> loadSuggestions(String text, CRSCoordinate center) {
        return control.loadSuggestions(text, center);
    }

    /**
     * Search places with the current search.
     * @param firstValue the value of the first field
     * @param secondValue the value of the second field (may be null)
     * @param extent the position of the view (may be null)
     * @return the places found, or null when the search failed
     */
    public ArrayList<GeocodeResult> loadGeocode(String firstValue, String secondValue, CRSCoordinate extent) {
        ArrayList<GeocodeResult> results = control.loadGeocode(firstValue, secondValue, extent);
        Message.print("GeocodeManager", "Search '" + firstValue + "' with '" + control.getName() + "' : "
                + (results == null ? "failed" : results.size() + " result(s)"));
        return results;
    }

    /** The mapping types of the datasets of the desktop, each once. */
    private ArrayList<String> listMappingTypes() {
        ArrayList<String> types = new ArrayList<String>();
        for (DataSetItem item : desktop.getDataSetList().getItems()) {
            String type = item.isMapping();
            if (type != null && !types.contains(type)) {
                types.add(type);
            }
        }
        return types;
    }

    /** Make a menu item. */
    private static JMenuItem createItem(String label, String action, ActionListener listener) {
        JMenuItem item = OrbitComponents.createMenuItem(label);
        item.setActionCommand(action);
        item.addActionListener(listener);
        return item;
    }

    /**
     * Searches the open vector datasets for objects with an attribute value equal to the text
     * (ignoring case).
     */
    static final class VectorControl extends GeocodeControl {

        private final UIFDesktop desktop;

        VectorControl(UIFDesktop desktop) {
            this.desktop = desktop;
        }

        @Override
        public String getName() {
            return Settings.getLanguage("geocode.search.vector", "Vector");
        }

        @Override
        public String getAction() {
            return SearchOption.ACTION_VECTOR;
        }

        @Override
        public ArrayList<SuggestionResult> loadSuggestions(String text, CRSCoordinate center) {
            // Objects are only searched on request, as the datasets may be large.
            return null;
        }

        @Override
        public ArrayList<GeocodeResult> loadGeocode(String firstValue, String secondValue, CRSCoordinate extent) {
            ArrayList<GeocodeResult> results = new ArrayList<GeocodeResult>();
            if (firstValue == null || firstValue.trim().length() == 0) {
                return results;
            }
            String text = firstValue.trim();
            for (I_DataSet dataSet : desktop.getOrbitClient().listDataSets()) {
                try {
                    searchDataSet(dataSet, text, results);
                }
                catch (Exception e) {
                    Message.printError("GeocodeManager", e, "Error while searching '" + dataSet.getDataSetName() + "'");
                }
                if (results.size() >= MAX_VECTOR_RESULTS) {
                    break;
                }
            }
            return results;
        }

        /** Add the objects of a dataset that hold the text. */
        private static void searchDataSet(I_DataSet dataSet, String text, ArrayList<GeocodeResult> results) throws Exception {
            /* The positions are in the data set's own CRS (none: as they are, like the map shows them). */
            String crs = dataSet.getDataSetDescription() == null ? null : dataSet.getDataSetDescription().getCRS();
            for (ModelDefinition definition : dataSet.getModelDefinitions()) {
                int type = definition.getSpatialObjectType();
                if (type != 1 && type != 2 && type != 5 && type != 6) {
                    continue;
                }
                Model model = dataSet.getModel(definition.getId());
                if (model == null) {
                    continue;
                }
                for (SpatialInformationObject object : model.listObjects()) {
                    if (!object.hasSpatialObject() || !holdsValue(definition, object, text)) {
                        continue;
                    }
                    Coord2dDouble centroid = object.getSpatialObject().getCentroid();
                    CRSCoordinate position = new CRSCoordinate(crs, new Coord3dDouble(centroid.getX(), centroid.getY(), 0.0));
                    results.add(new GeocodeResult(definition.getName(), text, position,
                            new CRSSpatialBounds(crs, object.getSpatialObjectBounds())));
                    if (results.size() >= MAX_VECTOR_RESULTS) {
                        return;
                    }
                }
            }
        }

        /** Tell if one of the attribute values of an object reads as the text. */
        private static boolean holdsValue(ModelDefinition definition, SpatialInformationObject object, String text) {
            for (AttributeSetDefinition set : definition.listAttributeSets()) {
                for (int i = 0; i < set.size(); i++) {
                    Object value = object.getAttribute(definition, set.getName(), set.get(i).getName());
                    if (value != null && set.get(i).valueToString(value).trim().equalsIgnoreCase(text)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Reads a typed coordinate: "X Y" (or "X, Y", "X; Y") in the CRS of the view, or, when the
     * view has no CRS, "latitude longitude" in WGS84.
     */
    static final class CoordinateControl extends GeocodeControl {

        /** The WGS84 CRS. */
        private static final String WGS84 = "4326";

        @Override
        public String getName() {
            return Settings.getLanguage("geocode.search.coordinate", "Coordinate");
        }

        @Override
        public String getAction() {
            return ACTION_COORDINATE;
        }

        @Override
        public ArrayList<SuggestionResult> loadSuggestions(String text, CRSCoordinate center) {
            // A coordinate is complete as typed; there is nothing to propose.
            return null;
        }

        @Override
        public ArrayList<GeocodeResult> loadGeocode(String firstValue, String secondValue, CRSCoordinate extent) {
            ArrayList<GeocodeResult> results = new ArrayList<GeocodeResult>();
            double[] values = parse(firstValue);
            if (values == null) {
                Message.printWarning("GeocodeManager", "No coordinate in '" + firstValue + "'");
                return results;
            }
            CRSCoordinate position;
            if (extent != null && extent.getCRS() != null) {
                position = new CRSCoordinate(extent.getCRS(), new Coord3dDouble(values[0], values[1], 0.0));
            }
            else {
                position = new CRSCoordinate(WGS84, new Coord3dDouble(values[1], values[0], 0.0));
            }
            results.add(new GeocodeResult("Coordinate", firstValue, position, null));
            return results;
        }

        /** Read two numbers separated by spaces, a comma or a semicolon; null when it is not that. */
        static double[] parse(String text) {
            if (text == null) {
                return null;
            }
            String[] parts = text.trim().split("\\s*[;,]\\s*|\\s+");
            if (parts.length != 2) {
                return null;
            }
            try {
                return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Opens the photo of a mapping run that matches the typed value.
     */
    static final class MappingControl extends GeocodeControl {

        private final UIFDesktop desktop;
        private final String mappingType;

        MappingControl(UIFDesktop desktop, String mappingType) {
            this.desktop = desktop;
            this.mappingType = mappingType;
        }

        @Override
        public String getName() {
            return mappingType;
        }

        @Override
        public String getAction() {
            return MAPPING_PREFIX + mappingType;
        }

        @Override
        public ArrayList<SuggestionResult> loadSuggestions(String text, CRSCoordinate center) {
            // Photos are only looked up on request.
            return null;
        }

        @Override
        public ArrayList<GeocodeResult> loadGeocode(String firstValue, String secondValue, CRSCoordinate extent) {
            ArrayList<GeocodeResult> results = new ArrayList<GeocodeResult>();
            CRSCoordinate position = desktop.getMappingManager().openPhotoBySearchValue(firstValue, mappingType);
            if (position != null) {
                results.add(new GeocodeResult(mappingType, firstValue, position, null));
            }
            return results;
        }
    }
}
