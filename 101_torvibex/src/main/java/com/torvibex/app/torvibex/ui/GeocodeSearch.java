package com.torvibex.app.torvibex.ui;

import com.torvibex.app.torvibex.application.ActionCenter;
import com.torvibex.app.torvibex.preferencepanel.UIFPreferenceManager;
import com.torvibex.app.torvibex.tool.search_geocode.GeocodeManager;
import com.torvibex.app.torvibex.tool.search_geocode.GeocodeResult;
import com.torvibex.app.torvibex.tool.search_geocode.SuggestionResult;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUnit;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.mapping.IMappingUpListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.timer.Timer;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.search.SearchOption;
import com.torvibex.tool.ui.search.SearchTextField;
import com.torvibex.tool.ui.search.SearchTextField2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * The search feature in toolbar.
 */
public class GeocodeSearch implements IMappingUpListener,
        PreferenceManager.ChangeListener, Timer.Listener,
        ActionListener, FocusListener, KeyListener,
        MouseListener, MouseMotionListener {

    /**
     * Owns the desktop, preferences and object finder used by every handler below.
     */
    private ActionCenter actionCenter;

    /**
     * The manager to geocode something
     */
    private GeocodeManager geocodeManager;

    /**
     * Display unit for radius field (km, ft, mi...)
     */
    private String distanceUnit;

    /**
     * The search field, with button (icon at the left
     * and clear at the right).
     * This field is used the search feature.
     */
    private SearchTextField searchField;

    /**
     * The search field for the distance.
     * This field is used the search feature.
     */
    private SearchTextField2 distanceSearchField;

    /**
     * The input field (JTextField).
     */
    private JTextField searchInput;

    /**
     * The input field (JTextField) for distance.
     */
    private JTextField distanceInput;

    /**
     * Red dot when no results.
     */
    private JLabel noResultsLabel;

    /**
     * The panel that contains the search panel.
     */
    private JPanel searchPanel;

    /**
     * The popup menu that contains the choice for
     * geocoding.
     */
    private JPopupMenu popupMenu;

    /**
     * The list of available menu items.
     */
    private ArrayList<JMenuItem> genericMenuItems;

    /**
     * The list of available hook menu items.
     */
    private ArrayList<JMenuItem> mappingMenuItems;

    /**
     * The list of available hook menu items for linear referencing.
     */
    private ArrayList<JMenuItem> linearReferenceMenuItems;

    /**
     * the cursor when user is hover the middle of the field
     */
    private Cursor textCursor;

    /**
     * the cursor when user is hover the left arrow (this popup
     * change the list of geocoding result).
     */
    private Cursor leftCursor;

    /**
     * the cursor when user is hover the right arrow (this popup
     * just clear the field).
     */
    private Cursor clearCursor;

    /**
     * Timer to load suggestions.
     */
    private Timer suggestionTimer;

    /**
     * True if suggestions are loading.
     */
    private boolean suggestionsLoading;

    /**
     * Create the controller.
     * @param actionCenter
     */
    public GeocodeSearch(ActionCenter actionCenter) {
        // The unit is read once here and refreshed only in packageChanged when the "uif"
        // preferences change.
        this.actionCenter = actionCenter;
        this.distanceUnit = PreferenceManager.getDefaultUnit();
        // build a geocode manager that will do the real work to
        // get the right method (vector, location, linear requires...)
        this.geocodeManager = new GeocodeManager(this.actionCenter.getDesktop());

        // get the right ui component that can manage each
        // search case (vector, location, linear)
        this.searchField = new SearchTextField(this.geocodeManager.getSearchOption());
        // The distance placeholder depends on the unit, so it must be rebuilt whenever
        // distanceUnit changes.
        this.distanceSearchField = new SearchTextField2(GeocodeManager.getDistancePlaceHolder(this.distanceUnit));

        // get the input panel
        this.searchInput = new JTextField("", 0);
        // The UI delegate draws the icons and the clear button; its getTextRect drives the cursor
        // zones in mouseMoved.
        this.searchInput.setUI(this.searchField);
        this.searchInput.putClientProperty("useSearchIcon", "true");

        // get the input panel for distance (second parameter)
        this.distanceInput = new JTextField("", 0);
        // No action listener is added to this field, so Enter here is handled only in keyReleased.
        this.distanceInput.setUI(this.distanceSearchField);
        Components.setPreferredWidth(this.distanceInput, 120);

        // set the red dot
        this.noResultsLabel = ManageProjectUtils.getRedDotLabelNoSearchResults();

        // insert these component into a global panel
        this.searchPanel = OrbitComponents
                .createPanel(new HorizontalLayout());
        // Both inputs and the red dot share one horizontal row; updateFieldLayout resizes the
        // first field when the second is hidden.
        this.searchPanel.add(this.searchInput,
                HorizontalLayout.place(0));
        this.searchPanel.add(this.distanceInput,
                HorizontalLayout.place(0));
        this.searchPanel.add(this.noResultsLabel,
                HorizontalLayout.place(0));

        // add listener to search panel
        this.searchInput.addActionListener(this);
        this.searchInput.addMouseMotionListener(this);
        this.searchInput.addMouseListener(this);
        this.searchInput.addFocusListener(this);
        this.searchInput.addKeyListener(this);
        this.distanceInput.addMouseMotionListener(this);
        this.distanceInput.addMouseListener(this);
        this.distanceInput.addFocusListener(this);
        this.distanceInput.addKeyListener(this);

        // build the popup menu and listener
        this.genericMenuItems = this.geocodeManager.getGenericMenuItems(this);
        this.linearReferenceMenuItems = GeocodeManager.getLinearReferenceMenuItems(this, this.distanceUnit);
        this.mappingMenuItems = new ArrayList<JMenuItem>();
        this.popupMenu = new JPopupMenu();
        // The popup is rebuilt on each click on the left icon, and the field is its parent.
        this.searchInput.add(this.popupMenu);

        // change cursor
        this.textCursor = this.searchInput.getCursor();
        // leftCursor and clearCursor look the same but are separate instances. mouseClicked tells
        // the icon zones apart by reference, so they must not be merged into one object.
        this.leftCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        this.clearCursor = new Cursor(Cursor.DEFAULT_CURSOR);

        // no red dot by default
        this.noResultsLabel.setVisible(false);

        // get the refresh time for geocode
        long timeRefresh = Numbers.getLong(Settings.get("geocode.search.time", "500"), 500L);
        // The delay, 500 by default, is how long typing must pause before suggestions are
        // requested.
        Message.print("GeocodeSearch", "Time refresh geocode search : " + timeRefresh);
        // The timer is restarted on every key release, so it fires only once the user stops
        // typing.
        this.suggestionTimer = new Timer(timeRefresh);
        this.suggestionTimer.addListener(this);

        // apply the search option saved in the preferences
        this.loadGeocode();

        // get notification when primary mapping extension change
        this.actionCenter.getDesktop().getMappingManager().addUpListener(this);
        // Listeners are registered last, once the fields and the search option are ready.
        this.actionCenter.getDesktop().getPreferenceManager().addChangeListener(this);
    }

    /**
     * To change the main component
     * when the primary geocode extension change.
     * @param visible True to show the second (distance) field.
     * When the second is not visible, the first field get more space.
     */
    private void updateFieldLayout(boolean visible) {
        // reset distance field
        this.distanceInput.setText("");
        // 200 plus the 120 of the distance field gives the same 320 total as the single field, so
        // the toolbar width does not change.
        if(visible) {
            Components.setPreferredWidth(this.searchInput, 200);
            this.distanceInput.setVisible(true);
        }
        else {
            Components.setPreferredWidth(this.searchInput, 320);
            this.distanceInput.setVisible(false);
        }
        // revalidate is needed because preferred widths changed; repaint alone would not relayout
        // the row.
        this.searchPanel.revalidate();
        this.searchPanel.repaint();
    }

    /**
     * The field shows the single attribute value when the manager has one, otherwise the
     * placeholder text.
     */
    private void updateSearchText() {
        // show the attribute value if there is one,
        // otherwise the place holder
        String value = this.geocodeManager.hasOneAttributeValue();
        if(value == null) {
            this.searchInput.setText(this.geocodeManager.getPlaceHolder());
        }
        else {
            this.searchInput.setText(value);
        }

        this.searchInput.repaint();
    }

    /**
     * Get the main component to show.
     * @return The panel that contains the geocode
     * search tool.
     */
    public JPanel getComponent() {
        return this.searchPanel;
    }

    /**
     * To add or remove place holder text.
     */
    private void togglePlaceHolder() {
        // no red dot at the beginning
        this.noResultsLabel.setVisible(false);

        // The placeholder is real text in the field, shown in gray. A value equal to the
        // placeholder is therefore treated as no input, even if the user typed it.
        String sPlaceHolder = this.geocodeManager.getPlaceHolder();
        // On focus the placeholder is removed; on focus loss it is put back only if the field is
        // empty. An empty placeholder leaves the field untouched in both cases.
        if(this.searchInput.hasFocus()) {
            // in this case, we remove the place holder
            // (only if it is a real place holder
            // --> we check if place holder is not empty and if its value
            // is the place holder value)
            if(sPlaceHolder.length() != 0) {
                String sValue = this.searchInput.getText();
                if(sValue != null) {
                    if(sValue.equals(sPlaceHolder)) {
                        // remove the place holder
                        this.searchInput.setForeground(this.searchField.getForegroundColor());
                        this.searchInput.setText("");
                    }
                }
            }
        }
        else {
            // we need to put the palce holder is there is no value.
            if(sPlaceHolder.length() != 0) {
                String sValue = this.searchInput.getText();
                if(sValue == null || sValue.length() == 0) {
                    // no user entered value, put a place holder
                    this.searchInput.setForeground(Color.GRAY);
                    this.searchInput.setText(sPlaceHolder);
                }
            }
        }
    }

    /**
     * To add or remove place holder text in the case of
     * distance search field.
     */
    private void toggleDistancePlaceHolder() {
        // no red dot at the beginning
        this.noResultsLabel.setVisible(false);

        // Unlike the main field, the distance placeholder is a flag on the UI delegate, not text.
        // getText never returns it, so the equality test below matches only a value typed equal to
        // it.
        String sPlaceHolder = GeocodeManager.getDistancePlaceHolder(this.distanceUnit);
        if(this.distanceInput.hasFocus()) {
            // in this case, we remove the place holder
            // (only if it is a real place holder
            // --> we check if place holder is not empty and if its value
            // is the place holder value)
            if(sPlaceHolder.length() != 0) {
                String sValue = this.distanceInput.getText();
                if(sValue != null) {
                    if(sValue.equals(sPlaceHolder)) {
                        // remove the place holder
                        this.distanceInput.setForeground(this.distanceSearchField.getForegroundColor());
                        this.distanceSearchField.setPlaceHolder(false);
                    }
                }
            }
        }
        else {
            // we need to put the palce holder is there is no value.
            if(sPlaceHolder.length() != 0) {
                String sValue = this.distanceInput.getText();
                if(sValue == null || sValue.length() == 0) {
                    // no user entered value, put a place holder
                    this.distanceInput.setForeground(Color.GRAY);
                    this.distanceSearchField.setPlaceHolder(true);
                }
            }
        }
    }

    /**
     * Get the view coordinate to improve the geocode search.
     * @param desktop
     * @param geocodeManager
     * @return Null if there is an error. If something can be successfully
     * retrieved, a new CRSCoordinate is created with the coordinate
     * of the view position and the view crs.
     */
    private static CRSCoordinate getViewCoordinate(UIFDesktop desktop, GeocodeManager geocodeManager) {
        // in fact, this works only for google search
        if(!geocodeManager.isGoogle()) {
            return null;
        }

        // The GL view is checked before the 3D view, and the 2D viewport is the fallback.
        if(desktop.isViewGL()) {
            Viewer view = desktop.getViewerComponentGL().getViewer();
            if(view == null) {
                return null;
            }
            String viewCRS = view.getViewCRS();
            if(viewCRS == null) {
                return null;
            }
            OPoint3D position = view.getViewPosition();
            if(position == null) {
                return null;
            }
            return new CRSCoordinate(viewCRS, position.getCoordinate());
        }
        else if(desktop.isView3D()) {
            Viewer view = desktop.getViewerComponent3D().getViewer();
            if(view == null) {
                return null;
            }
            String viewCRS = view.getViewCRS();
            if(viewCRS == null) {
                return null;
            }
            OPoint3D position = view.getViewPosition();
            if(position == null) {
                return null;
            }
            return new CRSCoordinate(viewCRS, position.getCoordinate());
        }
        else {
            I_Viewport view = desktop.getViewportComponent2D().getViewport();
            ViewDefinition viewDefinition = view.getViewDefinition();
            String viewCRS = viewDefinition.getCRS();
            if(viewCRS == null) {
                return null;
            }
            Coord3dDouble position = viewDefinition.getOrigin3D();
            if(position ==  null) {
                return null;
            }
            return new CRSCoordinate(viewCRS, position.copy());
        }
    }

    /**
     * Try to get the geocode result and get a zoom on it.
     * @param value The search value
     */
    private void search(String value) {
        // value2 stays null unless the second field is shown.
        String value2 = null;

        // The parameters are swapped. The caller's text becomes the attribute value, and the
        // distance field supplies the search value.
        if(this.geocodeManager.showSecondField()) {
            // when the second field is shown, the given value is the
            // attribute value and the search value is read from the
            // distance field.
            value2 = value;
            value = this.distanceInput.getText();
        }

        Message.print("GeocodeSearch", "Try to get geocode result with search value = " + value);
        Message.print("GeocodeSearch", "Attribute value = " + value2);

        // case linear reference
        if(this.geocodeManager.getSearchOption().isLinearRef()) {
            String sUnit = this.distanceUnit;
            // A radius that cannot be read, or a negative one, gives a negative result here, so
            // the text is passed on unchanged.
            double radius = Numbers.getDouble(value, -1);
            // a negative or invalid radius keeps the value as it is
            if(radius >= 0) {
                // A null unit is handled like metre.
                if(sUnit == null || sUnit.equals("metre")) {
                    // The string form of a double is sent, so the value always carries a decimal
                    // part.
                    value = "" + CoordinateUnit._KILOMETER.toOther(radius, CoordinateUnit._METER);
                }
                else if(sUnit.equals("foot")) {
                    radius = CoordinateUnit._MILE.toOther(radius, CoordinateUnit._METER);
                    value = "" + radius;
                }
                else if(sUnit.equals("ftUS")) {
                    radius = CoordinateUnit._MILE.toOther(radius, CoordinateUnit._METER);
                    value = "" + radius;
                }
                else if(sUnit.equals("yard")) {
                    radius = CoordinateUnit._YARD.toOther(radius, CoordinateUnit._METER);
                    value = "" + radius;
                }
                else {
                    value = "" + CoordinateUnit._KILOMETER.toOther(radius, CoordinateUnit._METER);
                }
            }
            Message.print("GeocodeSearch", "Internal search value has been calculaled = " + value);
        }

        // try to geocode something
        UIFDesktop desktop =
                this.actionCenter.getDesktop();
        // Old results are cleared before the new request, so a failed search leaves an empty map
        // rather than stale markers.
        ViewingManager viewingManager =
                desktop.getViewingManager();

        // clear previous geocode before calculated new results
        viewingManager.clearGeocodeResults();

        // get the search result
        // in the case of google search, the view position
        // is given to complete the request
        ArrayList<GeocodeResult> geocodeResult =
                this.geocodeManager.loadGeocode(
                        value,
                        value2,
                        getViewCoordinate(desktop, this.geocodeManager));
        // A null list and an empty list are both shown as "no results" with the red dot.
        if(geocodeResult == null ||
                geocodeResult.size() == 0) {
            // no geocode result
            this.noResultsLabel.setVisible(true);

            // this will have no effect, just to ask repaint to the
            // map since we cleared geocode above
            viewingManager.renderAllViews(false);
        }
        else {
            Message.print("GeocodeSearch", "Number of geocode results = " + geocodeResult.size());

            // default : take the first one
            GeocodeResult centerToGeocodeResult = geocodeResult.get(0);

            // get the position to zoom to
            CRSCoordinate center = centerToGeocodeResult.getCoordinate();

            // get the bounds if defined
            CRSSpatialBounds bounds = centerToGeocodeResult.getBounds();

            // Bounds from a linear reference result are dropped, so the focus uses the center
            // point only.
            if(this.geocodeManager.isLinearRef()) {
                // don't try to set bounds in this mode
                bounds = null;
            }

            // if only mapping is allowed we don't focus on the result
            // but we just display it in the map
            if(!this.geocodeManager.isMapping()) {
                // zoom on the best view (the best view is calculated
                // on the result position and the current active view).
                viewingManager.focusAllViews(
                        center,
                        bounds,
                        true,
                        false); // no finder here
            }

            // define the position on the view
            viewingManager.setGeocodePosition(center);
            // Result bounds are drawn only in debug mode, and may be null here.
            if(Settings.isDebug()) {
                viewingManager.setGeocodeBounds(bounds);
            }
        }
    }

    /**
     * Run a process when search geocode field, or popup menu
     * item are used.
     * @param e
     */
    public void actionPerformed(ActionEvent e) {
        // JTextField fires this on Enter. keyReleased handles the same Enter afterwards and runs
        // the search, so this branch only clears and, in vector mode, runs the object finder.
        Object source = e.getSource();

        if(source == this.searchInput) {
            // if we do a vector search, we must use the 'object
            // finder' tool.

            // clear previous search result
            UIFDesktop desktop =
                    this.actionCenter.getDesktop();
            ViewingManager viewingManager =
                    desktop.getViewingManager();
            viewingManager.clearGeocodeResults();

            // Vector search does not go through the geocoder. The text is passed to the object
            // finder, which is shown before the find runs.
            if(this.geocodeManager.isVector()) {
                // launch find feature
                this.actionCenter.getObjectFinder().setFindValue(
                        this.searchInput.getText());
                this.actionCenter.getShowObjectFinder().doAction();
                this.actionCenter.getObjectFinder().doFind();
            }
        }
        else {
            // clear previous search result
            UIFDesktop desktop =
                    this.actionCenter.getDesktop();
            ViewingManager viewingManager =
                    desktop.getViewingManager();
            viewingManager.clearGeocodeResults();

            // may come from the popup menu
            if(source instanceof JMenuItem) {
                // we need to change the current geocoding method
                // or we need to load geocode results.
                String actionValue = e.getActionCommand();
                // Menu items are recognised by identity in the three lists. Anything else, such as
                // a suggestion item, falls through to step 3.
                JMenuItem menuItem = (JMenuItem)source;

                // 1. try to get the generic menu items
                boolean found = false;
                for(int i=0 ; i<this.genericMenuItems.size() ; i++) {
                    if(this.genericMenuItems.get(i) == menuItem) {
                        found = true;
                        break;
                    }
                }
                if(found) {
                    // yes, this is a generic item selected, we can change the search option
                    // in the geocode manager.
                    this.geocodeManager.setAction(e.getActionCommand(), this.distanceUnit);
                    this.updateFieldLayout(this.geocodeManager.showSecondField());
                    this.updateSearchText();

                    // reset place holder
                    this.togglePlaceHolder();

                    // default geocode action to settings
                    String geocodeAction = this.geocodeManager.getSearchOption().getAction();
                    // Only generic choices are saved in the preferences; linear reference and
                    // mapping choices last until restart.
                    UIFPreferenceManager pref = this.actionCenter.getPreferences();
                    pref.setGeocodeSearchOption(geocodeAction);
                    pref.savePreferences();

                    // we can return because
                    // we don't want to try to search something.
                    return;
                }

                // 1.1 try to get the menu item for linear reference
                found = false;
                for(int i=0 ; i<this.linearReferenceMenuItems.size() ; i++) {
                    if(this.linearReferenceMenuItems.get(i) == menuItem) {
                        found = true;
                        break;
                    }
                }
                if(found) {
                    // yes, this is a linear reference item selected, we can change the search option
                    // in the geocode manager.
                    this.geocodeManager.setAction(e.getActionCommand(), this.distanceUnit);
                    this.updateFieldLayout(this.geocodeManager.showSecondField());
                    this.updateSearchText();

                    // reset place holder
                    this.togglePlaceHolder();
                    // A linear reference choice can show the distance field, so its placeholder is
                    // reset as well.
                    this.toggleDistancePlaceHolder();

                    // we can return because
                    // we don't want to try to search something.
                    return;
                }

                // 2. try to get the mapping menu items
                found = false;
                // This list is filled only when the left popup is built, so it is empty until the
                // popup has been opened once.
                for(int i=0 ; i<this.mappingMenuItems.size() ; i++) {
                    if(this.mappingMenuItems.get(i) == menuItem) {
                        found = true;
                        break;
                    }
                }
                if(found) {
                    // yes, this is a mapping item selected, we can change the search option
                    // in the geocode manager.
                    this.geocodeManager.setAction(e.getActionCommand(), this.distanceUnit);
                    this.updateFieldLayout(this.geocodeManager.showSecondField());
                    this.updateSearchText();

                    // reset place holder
                    this.togglePlaceHolder();

                    // no geocode asked here
                    return;
                }

                // 3. get the geocode result when new search is requested
                // from one of the available result.
                this.searchInput.setText(actionValue);
                // The suggestion value, not its label, becomes the field text and the search
                // value.
                this.search(actionValue);

                // hide the suggestion popup
                JPopupMenu menu = this.searchInput.getComponentPopupMenu();
                if(menu != null) {
                    menu.setVisible(false);
                }
                return;
            }
        }
    }

    public void mouseDragged(MouseEvent e) {
    }

    /**
     * Update the mouse pointer when it moves over
     * the search panel.
     */
    public void mouseMoved(MouseEvent e) {
        // 1. control of cursor when we are on first field
        if(e.getSource() == this.searchInput) {
            // Zones come from the text rectangle. Left of it is the menu icon, inside is text, and
            // right of it is the clear icon.
            int xCurrent = e.getPoint().x;
            Rectangle r = this.searchField.getTextRect();

            if(xCurrent < r.x) {
                // mouse is on the left icon
                this.searchInput.setCursor(this.leftCursor);
                return;
            }
            if(xCurrent < r.x + r.width) {
                // mouse is on text input. No particular process
                this.searchInput.setCursor(this.textCursor);
                return;
            }

            // in this case, mouse is on the clear icon
            this.searchInput.setCursor(this.clearCursor);
            return;
        }

        // 2. control of cursor when we are on distance field
        if(e.getSource() == this.distanceInput) {
            int xCurrent = e.getPoint().x;
            Rectangle r = this.distanceSearchField.getTextRect();

            // The distance field has no menu, but mouseClicked does nothing for its left zone, so
            // the shared cursor is harmless.
            if(xCurrent < r.x) {
                // mouse is on the left icon (empty)
                this.distanceInput.setCursor(this.leftCursor);
                return;
            }
            if(xCurrent < r.x + r.width) {
                // mouse is on text input. No particular process
                this.distanceInput.setCursor(this.textCursor);
                return;
            }

            // in this case, mouse is on the clear icon
            this.distanceInput.setCursor(this.clearCursor);
            return;
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Run a process when user click on icons of the search
     * text field (at left, need to show menu item or
     * at right, need to clear search input and search geocode result).
     * @param e
     */
    public void mouseClicked(MouseEvent e) {
        // Errors while building or showing the popup are logged and not thrown back to Swing.
        try {
            // 1. control of mouse click in the first field
            if(e.getSource() == this.searchInput) {
                if(!this.searchInput.isEnabled()) {
                    // when searh input is disabled for project
                    return;
                }

                // The zone is read from the cursor set by mouseMoved, so a click with no prior
                // move falls in no zone.
                if(this.searchInput.getCursor() == this.leftCursor) {
                    // mouse is on the left icon
                    this.popupMenu.removeAll();

                    // add generic menu item
                    for(int i=0 ; i<this.genericMenuItems.size() ; i++) {
                        this.popupMenu.add(this.genericMenuItems.get(i));
                    }

                    // (and linear referencing)
                    for(int i=0 ; i<this.linearReferenceMenuItems.size() ; i++) {
                        this.popupMenu.add(this.linearReferenceMenuItems.get(i));
                    }

                    // add mapping menu items
                    this.geocodeManager.getMappingMenuItems(
                            this.mappingMenuItems,
                            this);
                    for(int i=0 ; i<this.mappingMenuItems.size() ; i++) {
                        this.popupMenu.add(this.mappingMenuItems.get(i));
                    }

                    // we need to put in bold style the type of search
                    // that is done
                    String action = this.geocodeManager.getAction();
                    // With no action set, the vector entry is the one shown in bold.
                    if(action == null) {
                        action = SearchOption.ACTION_VECTOR;
                    }
                    for (int i = 0; i < this.popupMenu.getComponentCount(); i++) {
                        Component c = this.popupMenu.getComponent(i);
                        if(c instanceof JMenuItem) {
                            JMenuItem item = (JMenuItem)c;
                            String actionValue = item.getActionCommand();
                            // Every item is set bold or plain, so the bold style does not stay on
                            // an item from an earlier choice.
                            if(actionValue.equals(action)) {
                                item.setFont(item.getFont().deriveFont(Font.BOLD));
                            }
                            else {
                                item.setFont(item.getFont().deriveFont(Font.PLAIN));
                            }
                        }
                    }

                    // show menu once built
                    this.popupMenu.show(
                            this.searchInput,
                            e.getX(),
                            e.getY());
                }
                else {
                    // when user wants to clear search field.
                    if(this.searchInput.getCursor() == this.clearCursor) {
                        // don't mind about search option
                        // and get the "red dot"
                        this.noResultsLabel.setVisible(false);

                        // Clearing empties the field but does not restore the placeholder; that
                        // happens on the next focus loss.
                        this.searchInput.setText("");

                        // remove the geocode results from desktop
                        UIFDesktop desktop =
                                this.actionCenter.getDesktop();
                        ViewingManager viewingManager =
                                desktop.getViewingManager();
                        viewingManager.clearGeocodeResults();

                        // this will have no effect, just to ask repaint to the
                        // map since we cleared geocode above
                        viewingManager.renderAllViews(false);
                    }
                } // case of clear icon

                // the operation has been done, we can return.
                return;
            }

            // 2. control of mouse click in the second field
            if(e.getSource() == this.distanceInput) {
                if(!this.distanceInput.isEnabled()) {
                    // when searh input is disabled for project
                    return;
                }

                // Only the clear icon acts in the distance field; its other zones do nothing on
                // click.
                if(this.distanceInput.getCursor() == this.clearCursor) {
                    // don't mind about search option
                    // and get the "red dot"
                    this.noResultsLabel.setVisible(false);

                    this.distanceInput.setText("");

                    // remove the geocode results from desktop
                    UIFDesktop desktop =
                            this.actionCenter.getDesktop();
                    ViewingManager viewingManager =
                            desktop.getViewingManager();
                    viewingManager.clearGeocodeResults();

                    // this will have no effect, just to ask repaint to the
                    // map since we cleared geocode above
                    viewingManager.renderAllViews(false);
                }

                // the operation has been done, we can return.
                return;
            }
        }
        catch(Exception ee) {
            Message.printError("GeocodeSearch", ee, "Error show popup");
        }
    }

    /**
     * Run a process when user gain focus on the input fields.
     * @param e
     */
    public void focusGained(FocusEvent e) {
        if(e.getSource() == this.searchInput) {
            this.togglePlaceHolder();
        }
        if(e.getSource() == this.distanceInput) {
            this.toggleDistancePlaceHolder();
        }
    }

    /**
     * Run a process when user lost focus on the input field.
     * @param e
     */
    public void focusLost(FocusEvent e) {
        if(e.getSource() == this.searchInput) {
            this.togglePlaceHolder();
        }
        if(e.getSource() == this.distanceInput) {
            this.toggleDistancePlaceHolder();
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * Launch a process when user type a key
     * (caution, the control is different if the user
     * use the first search field or the second one).
     * @param e
     */
    public void keyReleased(KeyEvent e) {
        // case : user type key to search
        if (e.getSource() == this.searchInput) {
            // if user need to clear the geocode,
            // we need also to remove the "red dot"
            this.noResultsLabel.setVisible(false);

            // Arrow keys move through the suggestion popup and must not start a search or restart
            // the timer.
            int key = e.getKeyCode();
            if(key == KeyEvent.VK_UP || key == KeyEvent.VK_DOWN) {
                return;
            }

            String value = this.searchInput.getText();
            // Enter on an empty field does nothing.
            if (key == KeyEvent.VK_ENTER) {
                if (value != null
                        && value.length() > 0) {

                    // A path of exactly two elements, the popup and an armed item, means a
                    // suggestion is highlighted. Any other length searches the typed text.
                    MenuSelectionManager m = MenuSelectionManager.defaultManager();
                    MenuElement[] selected = m.getSelectedPath();

                    // normal case
                    if(selected.length != 2) {
                        // search the typed value
                        this.search(value);

                        // hide the suggestion popup
                        JPopupMenu menu = this.searchInput.getComponentPopupMenu();
                        if(menu != null) {
                            menu.setVisible(false);
                        }
                        return;
                    }

                    // case when user select something in the popup
                    // and press enter. it will use one of the
                    // popup menu item selected.
                    JMenuItem selectedItem = (JMenuItem)selected[1];
                    String actionValue = selectedItem.getActionCommand();
                    this.searchInput.setText(actionValue);
                    this.search(actionValue);

                    // hide the suggestion popup
                    JPopupMenu menu = this.searchInput.getComponentPopupMenu();
                    if(menu != null) {
                        menu.setVisible(false);
                    }
                }
                return;
            }
            else {
                // While suggestions load, key releases do not restart the timer; the current
                // request finishes first.
                if(this.suggestionsLoading) {
                    // nothing more to do
                    return;
                }

                // may need to load some suggestions
                if(value != null && value.length() > 0) {
                    // stop timer and restart it (start again to count)
                    this.suggestionTimer.stop();
                    // Stopping before starting restarts the delay, so only the last key of a burst
                    // leads to a request.
                    this.suggestionTimer.start();
                }
                else {
                    // no value : hide the suggestion popup
                    JPopupMenu menu = this.searchInput.getComponentPopupMenu();
                    if(menu != null) {
                        menu.setVisible(false);
                    }
                }
            }
        }
        else if(e.getSource() == this.distanceInput) {
            // if user need to clear the geocode,
            // we need also to remove the "red dot"
            this.noResultsLabel.setVisible(false);

            int key = e.getKeyCode();
            // The main field's text is read here, and search() then takes the distance text itself
            // because the second field is shown.
            String value = this.searchInput.getText();

            if (key == KeyEvent.VK_ENTER) {
                if (value != null
                        && value.length() > 0) {
                    // If the main field still holds its placeholder, null is passed as the
                    // attribute value.
                    if(value.equals(this.geocodeManager.getPlaceHolder())) {
                        this.search(null);
                        return;
                    }
                    this.search(value);
                }
            }
        }
    }

    /**
     * Suggestions : build a list of items and put these suggestions
     * in the component popup menu.
     */
    public void timerEvent(Timer t) {
        // timer from suggestion
        if (this.suggestionTimer == t) {
            // suggestions can be loaded
            this.suggestionTimer.stop();

            // The text is read again because it may have changed since the last key release.
            String value = this.searchInput.getText();
            if (value != null
                    && value.length() > 0) {
                // try to load suggestions
                this.suggestionsLoading = true;
                ArrayList<SuggestionResult> suggestions =
                        this.geocodeManager.loadSuggestions(
                                value,
                                getViewCoordinate(this.actionCenter.getDesktop(), this.geocodeManager));
                if (suggestions != null
                        && suggestions.size() > 0) {
                    // A new popup is built each time; it replaces the previous one as the field's
                    // component popup menu.
                    JPopupMenu popup = new JPopupMenu();
                    SuggestionResult suggestion;
                    JMenuItem item;
                    for (int i = 0; i < suggestions.size(); i++) {
                        suggestion = suggestions.get(i);

                        item = OrbitComponents.createMenuItem(suggestion.getLabel());
                        item.setActionCommand(suggestion.getValue());
                        item.addActionListener(this);
                        popup.add(item);
                    }

                    // put popup at the right location
                    this.searchInput.setComponentPopupMenu(popup);
                    Point p = this.searchInput.getLocation();
                    // The popup is placed from the field's location in its parent, offset by -10
                    // and +20.
                    popup.show(this.searchInput, p.x - 10, p.y + 20);
                    // brings focus back to inputText
                    this.searchInput.requestFocus();
                }
                this.suggestionsLoading = false;
            }
        }
    }

    private void loadGeocode() {
        // choose which geocode system to use from the preferences
        UIFPreferenceManager pref = this.actionCenter.getPreferences();
        Message.print("GeocodeSearch", "Set search option from settings : " + pref.getGeocodeSearchOption());
        // The saved option is passed through the manager, which returns the option actually
        // applied; it is logged and may differ from the preference.
        String actionToUpdate = this.geocodeManager.canGeocodeSearchOptionBeUpdated(pref.getGeocodeSearchOption());

        // default active map tool, vector, etc.
        Message.print("GeocodeSearch", "Search option to update is '" + actionToUpdate + "'");
        this.geocodeManager.setAction(actionToUpdate, this.distanceUnit);
        this.updateFieldLayout(this.geocodeManager.showSecondField());
        this.updateSearchText();
    }

    @Override
    public void projectClosed(String projectName) {
        // A null name or no current project means there is nothing to reset.
        if(projectName == null) {
            return;
        }

        // project must be opened
        String proj = this.geocodeManager.getName();
        if(proj == null) {
            // no project opened
            return;
        }

        // closed project is the current opened project ?
        if(proj.equals(projectName)) {
            // set default geocode control : vector, location, linear...
            Message.print("GeocodeSearch", "Set default geocode control");
            // A null action restores the default search option, and the layout and text follow it.
            this.geocodeManager.setAction(null, this.distanceUnit);
            this.updateFieldLayout(this.geocodeManager.showSecondField());
            this.updateSearchText();
        }
    }

    @Override
    public void primaryMappingExtensionChanged(String newExtension) {
    }

    @Override
    public void packageAdded(PreferenceManager preferenceManager, String packageId) {
    }

    @Override
    public void packageRemoved(PreferenceManager preferenceManager, String packageId) {
    }

    @Override
    public void packageChanged(PreferenceManager preferenceManager, String packageId) {
        // Check if distance unit has changed
        if(this.actionCenter.getDesktop().getPreferenceManager() == preferenceManager) {
            // Only the desktop's own manager and the "uif" package can change the distance unit.
            if(packageId.equals("uif")) {
                if (distanceUnit == null || !distanceUnit.equals(PreferenceManager.getDefaultUnit())) {
                    distanceUnit = PreferenceManager.getDefaultUnit();
                    // The placeholder is rebuilt at once so it shows the new unit.
                    distanceSearchField.changePlaceHolder(GeocodeManager.getDistancePlaceHolder(this.distanceUnit));

                    if (this.geocodeManager.getSearchOption().isLinearRef()) {
                        // current selected query
                        String selectedItem = this.geocodeManager.getSearchOption().getAction();
                        for (int i = 0; i < this.linearReferenceMenuItems.size(); i++) {
                            JMenuItem jMenuItem = this.linearReferenceMenuItems.get(i);
                            if (jMenuItem.getActionCommand().equals(selectedItem)) {
                                // call the action again
                                Message.print("GeocodeSearch", "Change geocode search after switch display unit.");
                                // Clicking the current linear reference item again goes through
                                // actionPerformed, which calls setAction with the new unit and
                                // resets the fields.
                                jMenuItem.doClick();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void packageKeyChanged(PreferenceManager preferenceManager, String packageId, String keyId) {
    }
}
