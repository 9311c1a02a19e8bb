package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.coordinatedisplay.CoordinateDisplay;
import com.torvibex.orbitx.uif.coordinatedisplay.CoordinateUtil;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.crschooser.CRSUtil;
import com.torvibex.orbitx.uif.ground_height.GroundHeightPanel;
import com.torvibex.orbitx.uif.scale.ScalePanel;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.widget.I_ViewportWidget;
import com.torvibex.orbitx.uif.viewport.widget.WidgetContainer;
import com.torvibex.orbitx.uif.viewport.widget.WidgetPlacement;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.tool.ui.component.OTransparentPanel;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * ViewStateWidget is a I_ViewportWidget providing information about the current viewport.
 * <p/>
 * This widget shows the scale, crs, ground-height, coordinate (of the mouse),
 * and the currently active ViewportFunction in the viewer.
 */
public class ViewStateWidget implements ViewportListener, ViewportFunctionManager.FunctionListener, I_ViewportWidget, ToolAction.Listener, MouseMotionListener {

    //Preference values for displaying pixel color
    public static final String PIXEL_COLOR_VALUE_RGB   = "rgb";
    /**
     * Compared with the "MapPixelColorValue" preference. Any other value, or none, shows the XXX
     * placeholder.
     */
    public static final String PIXEL_COLOR_VALUE_HEX   = "hex";

    //Preference values for displaying coordinates
    public static final String DISPLAY_COORDINATES_IN_WGS_84        = "wgs84";
    public static final String DISPLAY_COORDINATES_IN_LAT_LONG      = "lat_long";
    /**
     * Compared with the "MapDisplayCoordIn" preference. Any other value leaves the coordinate text
     * empty.
     */
    public static final String DISPLAY_COORDINATES_IN_MAPCANVAS_CRS = "mapcanvas_crs";

    //The uif desktop
    private UIFDesktop desktop;

    //Actions
    private ToolAction editCoordinateAction;
    private ToolAction editScaleAction;
    private ToolAction editCrsAction;
    private ToolAction editGroundHeightAction;

    // The main jPanel
    private OTransparentPanel widgetPanel;

    //The function Label
    private JLabel functionLabel;

    //The button to open the coordinate display
    private JButton coordinateButton;

    //The coordinate display
    private CoordinateDisplay coordinateDisplay;
    /**
     * Null until the coordinate button is first clicked.
     */
    private ComponentWindow   coordinateWindow;

    //The number of decimal places to use for displaying coordinates.
    private int decimalPlaces;

    //The button to control the displayed scale.
    private JButton scaleButton;

    //The button to control the displayed CRS
    private JButton crsButton;

    //The button to control the displayed ground height
    private JButton groundHeightButton;

    //ROBOT class instance, for getting the color of pixels
    private Robot robot;

    //Label to display the selected pixel's color
    private JLabel pixelColorLabel;

    //Current color of pixel on the screen
    private Color pixelColor;

    //Current container object
    private WidgetContainer container;


    /**
     * The container argument is used here only to decide whether the scale button goes on the
     * toolbar. The container field stays null until setContainer runs, and most update methods
     * dereference it, so setContainer must be called before any listener or action fires.
     */
    public ViewStateWidget(final UIFDesktop desktop, final WidgetContainer container) {
        this.desktop = desktop;

        //Create the actions.
        editCoordinateAction = ToolActionFactory.create("", "uif.standardfunctions.editcoordinate",
                                                        "",
                                                        "Click to open the coordinate display.",
                                                        this);
        editScaleAction = ToolActionFactory.create("", "uif.standardfunctions.editscale",
                                                   "",
                                                   "Click to edit the scale.",
                                                   this);
        editCrsAction = ToolActionFactory.create("", "uif.standardfunctions.editcrs",
                                                 "",
                                                 "Click to edit the projection.",
                                                 this);
        editGroundHeightAction = ToolActionFactory.create("", "uif.standardfunctions.editgroundheight",
                                                          "",
                                                          "Click to edit the ground height.",
                                                          this);

        // Decided once from the constructor argument. If a later container is of the other kind,
        // setContainer handles it through visibility only, never by adding or removing the button.
        final boolean isViewer = container.getViewportComponent() instanceof ViewerComponent;

        //coordinate display.
        coordinateDisplay = new CoordinateDisplay();
        coordinateDisplay.addDisplayPanel(Settings.getLanguage("uif.coordinatedisplay.display" +
                                                               ".mapcanvas.crs", "Mapcanvas CRS"), null, 0);
        coordinateDisplay.addDisplayPanel(Settings.getLanguage("uif.coordinatedisplay.display" +
                                                               ".worldmercator", "World Mercator"),
                                          "3395", 10);
        coordinateDisplay.addDisplayPanel(Settings.getLanguage("uif.coordinatedisplay.display" +
                                                               ".wgsdecimal", "WGS84"), "4326",
                                          10);
        coordinateDisplay.addDisplayPanel(Settings.getLanguage("uif.coordinatedisplay.display" +
                                                               ".wgslatlon", "Lat/Long"), "4326",
                                          20);

        //Panel to display the current function.
        functionLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "            ");

        //Establish the buttons.
        coordinateButton = editCoordinateAction.createButton(true, false, true);
        // Clicking these buttons does not take keyboard focus.
        coordinateButton.setFocusable(false);
        crsButton = editCrsAction.createButton(true, false, true);
        crsButton.setFocusable(false);
        scaleButton = editScaleAction.createButton(true, false, true);
        scaleButton.setFocusable(false);
        groundHeightButton = editGroundHeightAction.createButton(true, false, true);
        groundHeightButton.setFocusable(false);

        //Create pixel color label
        pixelColorLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "  ");
        pixelColorLabel.setBorder(new EmptyBorder(0, 0, 3, 0));

        //Set the preferred widths.
        Components.setPreferredWidth(coordinateButton, 200);
        Components.setPreferredWidth(scaleButton, 100);
        Components.setPreferredWidth(crsButton, 250);
        Components.setPreferredWidth(groundHeightButton, 100);
        Components.setPreferredWidth(functionLabel, 200);
        Components.setPreferredWidth(pixelColorLabel, 100);

        //Toolbar.
        OToolBar bar = OrbitComponents.createToolBar(SwingConstants.HORIZONTAL);
        bar.setOpaque(true);
        bar.setContentAreaFilled(false);

        //Add the left side (the current function)
        bar.addLeft(functionLabel);

        // For a viewer, the scale button is left off the bar. setContainer also hides it.
        if (!isViewer) {
            bar.addRight(scaleButton);
        }

        bar.addRight(crsButton);
        bar.addRight(groundHeightButton);
        bar.addRight(pixelColorLabel);
        bar.addRight(coordinateButton);

        //Change colors
        crsButton.setForeground(Color.WHITE);
        scaleButton.setForeground(Color.WHITE);
        groundHeightButton.setForeground(Color.WHITE);
        coordinateButton.setForeground(Color.WHITE);
        // An alpha of 178 out of 255 makes the toolbar background partly transparent.
        bar.setBackground(new Color(100, 100, 100, 178));

        Components.addBorder(bar, new EmptyBorder(0, 5, 0, 0));

        //Create the result panel holding the toolbar.
        widgetPanel = new OTransparentPanel(new BorderLayout());
        widgetPanel.setAlpha(0.99f);
        widgetPanel.add(bar, BorderLayout.CENTER);
    }

    @Override
    public JComponent getComponent() {
        return widgetPanel;
    }

    @Override
    public WidgetPlacement getDefaultPosition() {
        return new WidgetPlacement("bottom", 0, true);
    }

    @Override
    public void setContainer(WidgetContainer container) {
        //Remove any previous listeners on the old IView, if there is an old IView.
        if (this.container != null) {
            // Detach from the old container before attaching to the new one. Otherwise a widget
            // moved between containers would receive function, mouse and render events from both.
            this.container.getViewportComponent().getFunctionManager().removeListener(this);
            this.container.getViewportComponent().getComponent().removeMouseMotionListener(this);
            this.container.getViewport().removeListener(this);
        }

        //Set the new container.
        this.container = container;

        //Apply listeners to the container.
        this.container.getViewportComponent().getFunctionManager().addListener(this);
        this.container.getViewportComponent().getComponent().addMouseMotionListener(this);
        this.container.getViewport().addListener(this);

        //Toggle off if a viewer
        scaleButton.setVisible(!isViewerComponent());

        //Update the labels.
        updateScaleLabel();
        updateCrsLabel();
        updateReferenceHeightLabel();
        // A null point resets the coordinate text to the "X:- , Y:-" placeholder. A null event
        // shows the pixel placeholder, or the last sampled color if there is one.
        updateCoordinateLabel((Point) null);
        updateMouseInfo(null);
        updateFunctionIndicator(this.container.getViewportComponent().getFunctionManager().getActiveFunction());
    }

    /**
     * Use the current container to show info about the current active function.
     */
    public void updateCurrentFunctionIndicator() {
        // Safe to call before setContainer. In that case it does nothing.
        if (container == null) {
            return;
        }

        updateFunctionIndicator(container.getViewportComponent().getFunctionManager().getActiveFunction());
    }

    /**
     * @return True if the current container given to this Widget is a {@link ViewerComponent}.
     */
    private boolean isViewerComponent() {
        return container.getViewportComponent() instanceof ViewerComponent;
    }

    /**
     * Update the scale label with the current scale factor of the map,
     */
    private void updateScaleLabel() {
        if (isViewerComponent()) {
            //No scale on viewer.
            decimalPlaces = 2;
            return;
        }

        ViewDefinition vd = container.getViewport().getViewDefinition();

        //There is no system area, or the viewport is closed.  Set scale default values.
        if (!vd.hasSystemArea() || container.getViewport().isClosed()) {
            // This early return leaves decimalPlaces at whatever an earlier render set.
            // Coordinates keep the last precision while the viewport has no system area.
            scaleButton.setText("1/1");
            return;
        }

        //Update the scale label.
        long scale = Math.round(1 / vd.getScale());
        // Example: a view scale of 0.0004 gives round(1 / 0.0004) = 2500, shown as "1/2500".
        scaleButton.setText("1/" + scale);

        //Set the decimal places accuracy.
        decimalPlaces = getDecimalPlaces(vd);
    }

    private static String describeCrs(CRS crs) {
        if (crs == null) {
            return "";
        }

        if (crs.isProjected() && crs.getProjection() != null &&
                crs.getProjection().getMethod() instanceof LocalGeoGraphicPlane) {
            LocalGeoGraphicPlane geo = (LocalGeoGraphicPlane) crs.getProjection().getMethod();
            // The projection origin is held in radians. It is converted to degrees with six
            // decimals, e.g. 0.1 rad becomes "5.729578".
            return "Local: lon=" + Numbers.doubleToString(geo.getLon0() * (180 / Math.PI), 6) +
                    ",lat=" + Numbers.doubleToString(geo.getLat0() * (180 / Math.PI), 6);
        } else {
            return crs.getName();
        }
    }

    /**
     * Update the CRS label with the current CRS of the map,
     */
    private void updateCrsLabel() {
        ViewDefinition vd = container.getViewport().getViewDefinition();

        //There is no system area, or the viewport is closed.  Set default values.
        if (!vd.hasSystemArea() || container.getViewport().isClosed()) {
            // Placeholder when there is no system area or the viewport is closed. The tooltip is
            // left as it was.
            crsButton.setText("-");
        }
        //Viewport is valid.  Update the label.
        else {
            String crsCode = container.getViewport().getViewDefinition().getCRS();
            //Default
            String crsDesc = null;
            String crsTip = Settings.getLanguage("uif.standardfunctions.editcrs.tooltip",
                                                 "Click to edit the projection.");

            if (crsCode == null) {
                crsDesc = Settings.getLanguage("uif.viewport.projection.undefined", "Undefined");
            } else {
                CRS crs = CRSFactory.getCRS(crsCode);

                //Display the name.
                crsDesc = describeCrs(crs);
                // The tooltip is only replaced when a code exists. Otherwise it keeps the generic
                // edit hint.
                if (crs != null) {
                    crsTip = "EPSG:" + crs.getCode() + " (" + crs.getName() + ")";
                }
            }

            crsButton.setText(crsDesc);
            crsButton.setToolTipText(crsTip);
        }
    }

    /**
     * Update the ref height label with the current reference height factor of the map,
     */
    private void updateReferenceHeightLabel() {
        if (desktop != null) {
            ViewingManager vm = desktop.getViewingManager();
            double height = vm.getReferenceGroundHeight();
            // Shows the raw double, e.g. "Ref Z : 12.5". Nothing is shown when there is no
            // desktop.
            groundHeightButton.setText("Ref Z : " + height);
        }
    }

    /**
     * Gets Setting value for "display-coordinates-in" from "uif" Preference package
     * @return Setting string value
     */
    private String getCoordinateDisplayMode(){
        // Any missing link in the desktop → preference manager → "uif" package chain, or any
        // exception, falls back to map canvas CRS mode. A null value from the package itself is
        // returned as is.
        try {
            //Make sure that desktop object is not null
            if (desktop == null) return DISPLAY_COORDINATES_IN_MAPCANVAS_CRS;

            //Get the preference manager from the desktop object
            PreferenceManager pm = desktop.getPreferenceManager();

            //Make sure that preference manager is not null
            if(pm == null) return DISPLAY_COORDINATES_IN_MAPCANVAS_CRS;

            //Get "uif" preference package
            PreferencePackage pp = pm.getPackage("uif");

            //Make sure that preference package is not null
            if(pp == null) return DISPLAY_COORDINATES_IN_MAPCANVAS_CRS;

            return pp.getValue("MapDisplayCoordIn");
        } catch (Exception e) {
            Message.printError("ViewStateWidget", e, "Error while getting 'display-coordinates-in' setting");
        }

        return DISPLAY_COORDINATES_IN_MAPCANVAS_CRS;
    }

    /**
     * Format coordinates in given string buffer, according to global settings, and return formatted string buffer
     * @param crs crs
     * @param coordinate coordinates
     * @return formatted coordinates
     */
    private StringBuffer formatCoordinates(String crs, Coord3dDouble coordinate){
        //Create string buffer
        StringBuffer crdBuff = new StringBuffer();

        try {
            //Get coordinate display mode
            String dispmode = getCoordinateDisplayMode();

            // A null mode throws inside this try and is logged. A mode matching none of the three
            // constants falls through. Both cases return an empty buffer, so the button text
            // becomes empty.
            if(dispmode.equals(DISPLAY_COORDINATES_IN_MAPCANVAS_CRS)){
                // "X:" value
                String xString =  Numbers.doubleToString(coordinate.getX(), decimalPlaces);

                // "Y:" value
                String yString =  Numbers.doubleToString(coordinate.getY(), decimalPlaces);

                // "Z:" value
                String zString =  Numbers.doubleToString(coordinate.getZ(), decimalPlaces);

                // Z is only appended for a viewer. On a map canvas the working Z is always 0.
                crdBuff.append("X:"+xString);
                crdBuff.append(" , Y:"+yString);

                if (isViewerComponent()) {
                    //Also show the Z value.
                    crdBuff.append(" , Z:"+zString);
                }
            }

            /**
             * If "display-coordinates-in" setting is set to "wgs84"
             * then display coordinates in WGS 84
             */
            else if(dispmode.equals(DISPLAY_COORDINATES_IN_WGS_84)){
                if(Transform.canTransform(crs, "4326")){
                    Coord3dDouble wgs84 = Coord3dDouble.fromCoordinate(coordinate);
                    // Source and destination are the same object, so the copy is converted in
                    // place. The caller's coordinate is left unchanged.
                    Transform.transform(crs, wgs84, "4326", wgs84);

                    // "X:" value
                    String xString =  Numbers.doubleToString(wgs84.getX(), decimalPlaces);

                    // "Y:" value
                    String yString =  Numbers.doubleToString(wgs84.getY(), decimalPlaces);

                    // "Z:" value
                    String zString =  Numbers.doubleToString(wgs84.getZ(), decimalPlaces);

                    crdBuff.append("X:"+xString);
                    crdBuff.append(" , Y:"+yString);

                    if (isViewerComponent()) {
                        //Also show the Z value.
                        crdBuff.append(" , Z:"+zString);
                    }
                }
                else crdBuff.append(" - ");
            }

            /**
             * If "display-coordinates-in" setting is set to "lat_long"
             * then display coordinates in lat/long
             */
            else if (dispmode.equals(DISPLAY_COORDINATES_IN_LAT_LONG)){
                if(Transform.canTransform(crs, "4326")){
                    Coord3dDouble wgs84 = Coord3dDouble.fromCoordinate(coordinate);
                    Transform.transform(crs, wgs84, "4326", wgs84);

                    // Latitude value
                    String xString =  CoordinateUtil.formatDecimalLatitude   (wgs84.getY(), decimalPlaces);

                    // Longitude value
                    String yString =  CoordinateUtil.formatDecimalLongitude  (wgs84.getX(), decimalPlaces);

                    // "Z:" value
                    String zString =  Numbers.doubleToString(wgs84.getZ(), decimalPlaces);

                    crdBuff.append(xString);
                    crdBuff.append(" , "+yString);

                    if (isViewerComponent()) {
                        //Also show the Z value.
                        crdBuff.append(" , Z:"+zString);
                    }
                }
                else crdBuff.append(" - ");
            }

        } catch (Exception e) {
            Message.printError("ViewStateWidget", e, "Error while get string buffer for coordinate indicator");
        }

        return crdBuff;
    }

    /**
     * Update the coordinate label with the current coordinate position based on the mouse position.
     *
     * @param mousePoint The point the mouse is at, in the local coordinate (0-width,0-height) system.  null if not known.
     */
    private void updateCoordinateLabel(final Point mousePoint) {
        // The preference is read twice, once for visibility and once for the check. A change
        // between the two reads only affects this call.
        coordinateButton.setVisible(isCoordinatesShown());
        if (!isCoordinatesShown()) {
            coordinateButton.setText("X:- , Y:-");
            return;
        }

        ViewDefinition vd = container.getViewport().getViewDefinition();

        //There is no system area, or the viewport is closed.  Set default values.
        if (!vd.hasSystemArea() || mousePoint == null || container.getViewport().isClosed()) {
            // With no mouse position, for example during pre-render, the text falls back to the
            // placeholder.
            coordinateButton.setText("X:- , Y:-");
            return;
        }

        // Z stays 0 on the map canvas path. Only the viewer path supplies a Z value.
        Coord3dDouble working = new Coord3dDouble(0, 0, 0);

        try {
            //Modify the value based on what the container is.
            if (!isViewerComponent()) {
                // Two steps: component pixels to viewport space (scale and pan), then render space
                // to system coordinates. They must run in this order.
                Point2D.Double work = new Point2D.Double(mousePoint.getX(), mousePoint.getY());

                //Adjust by scale and panning.
                AffineTransform transform = container.getViewportComponent().getComponentToViewportTransform();

                if (transform != null) {
                    transform.transform(work, work);
                }

                //Transform to system space.
                AffineTransform sh = vd.getWorkSet().getRenderToSystemTransform();

                // This return, and the two in the viewer branch, leave the button showing the
                // previous coordinate text instead of a placeholder.
                if (sh == null) {
                    return;
                }

                sh.transform(work, work);
                working.setX(work.getX());
                working.setY(work.getY());
            } else {
                //Get the point the viewer is at by making sure that that viewer DOES have a position.
                Viewer viewer = ((ViewerComponent) container.getViewportComponent()).getViewer();
                ViewCursorPosition pos = viewer.getViewCursor().getCurrentPosition();

                // The viewer cursor may have no position yet, for example before the cursor has
                // hit anything.
                if (pos == null) {
                    return;
                }

                OPoint3D point = pos.getPosition();

                if (point == null) {
                    return;
                }

                working.setX(point.getX());
                working.setY(point.getY());
                working.setZ(point.getZ());
            }

            String crs = container.getViewport().getViewDefinition().getCRS();

            //Format the coordinates.
            StringBuffer crdBuff = formatCoordinates(crs, working);

            // The detached coordinate display is only fed while its window is visible. A closed
            // window does not get updates.
            coordinateButton.setText(crdBuff.toString());

            //Update the coordinate display if it is visible.
            if (coordinateWindow != null && coordinateWindow.getWindow().isVisible()) {
                //Update the window if it is visible.
                coordinateDisplay.updateCoordinate(crs, working);
            }
        }
        //Error trying to update the coordinate string.
        catch (RuntimeException ee) {
            // Only runtime exceptions are caught. The label keeps its previous text.
            Message.printError("ViewStateWidget", ee, "Error while processing mouse move event");

            return;
        }
    }

    /**
     * Get the color of the pixel in the specified location (x,y) in the screen.
     *
     * @param x x position of the pixel.
     * @param y y position of the pixel.
     *
     * @return The RGB color of the pixel, null if a problem occurs.
     */
    private Color samplePixelColor(int x, int y) {
        try {
            //Create robot
            if(robot == null){
                // The Robot is created on first use and reused for every later sample.
                robot = new Robot();
            }

            //Return pixel's color
            return robot.getPixelColor(x,y);

        } catch (AWTException e) {
            //Robot class could not be created
            Message.printError("ViewStateWidget", e, "Error while getting color of pixel on screen using Robot class.");
        }

        // Null means the Robot could not be created. Creation is retried on the next sample, since
        // the field is still null.
        return null;
    }

    /**
     * Gets setting value for "pixel-color-value" preference from "uif" Preference package
     * @return Setting string value
     */
    private String getPixelColorMode() {
        // Same lookup chain as the coordinate mode, but here a missing link or an error yields
        // null. Null is shown as the XXX placeholder.
        try {
            //Make sure that desktop object is not null
            if (desktop == null) return null;

            //Get the preference manager from the desktop object
            PreferenceManager pm = desktop.getPreferenceManager();

            //Make sure that preference manager is not null
            if(pm == null) return null;

            //Get "uif" preference package
            PreferencePackage pp = pm.getPackage("uif");

            //Make sure that preference package is not null
            if(pp == null) return null;

            return pp.getValue("MapPixelColorValue");
        } catch (Exception e) {
            Message.printError("ViewStateWidget", e, "Error while getting 'pixel-color-value RGB or HEX' setting");
        }

        return null;
    }

    /**
     * Get whether the color of the pixel is shown or not
     * @return True if the pixel color label is shown
     */
    private boolean isPixelColorShown(){
        try {
            //Make sure that desktop object is not null
            if (desktop == null) return false;

            //Get the preference manager from the desktop object
            PreferenceManager pm = desktop.getPreferenceManager();

            //Make sure that preference manager is not null
            if(pm == null) return false;

            //Get "uif" preference package
            PreferencePackage pp = pm.getPackage("uif");

            //Make sure that preference package is not null
            if(pp == null) return false;

            // Any missing preference link or error hides the pixel color label.
            return pp.getBoolean("MapShowPixelColor");
        } catch (Exception e) {
            Message.printError("ViewStateWidget", e, "Error while getting 'pixel-color-value' setting");
        }

        return false;
    }

    /**
     * Get whether the coordinate of the pixel is shown or not
     * @return True if the coordinates label is shown
     */
    private boolean isCoordinatesShown(){
        try {
            //Make sure that desktop object is not null
            if (desktop == null) return false;

            //Get the preference manager from the desktop object
            PreferenceManager pm = desktop.getPreferenceManager();

            //Make sure that preference manager is not null
            if(pm == null) return false;

            //Get "uif" preference package
            PreferencePackage pp = pm.getPackage("uif");

            //Make sure that preference package is not null
            if(pp == null) return false;

            return pp.getBoolean("MapShowCoordinates");
        } catch (Exception e) {
            Message.printError("ViewStateWidget", e, "Error while getting 'pixel-color-value' setting");
        }

        return false;
    }

    /**
     * Update the color of the pixel on the coordinates of the mouse event variable.
     *
     * @param event Mouse event
     */
    private void updatePixelColorLabel(MouseEvent event) {
        // Also read twice, as for the coordinates.
        pixelColorLabel.setVisible(isPixelColorShown());

        //Pixel color mode is set to none
        if (!isPixelColorShown()) {
            pixelColorLabel.setText("");
            return;
        }

        //Localised "RGB:" and "HEX:" strings
        String RBG = Settings.getLanguage("uif.pixel.color.display.rgb", "RGB") + ":";
        String HEX = Settings.getLanguage("uif.pixel.color.display.hex", "HEX") + ":";
        // Placeholder text, e.g. "XXX:- ", used whenever the mode is unknown or no color is
        // available.
        String xxx = Settings.getLanguage("uif.pixel.color.display.xxx", "XXX");
        xxx += ":- ";

        //Event is null
        if (event == null) {
            //Previous color variable is null
            if (pixelColor == null) {
                // No color has been sampled yet, so only the mode prefix is shown, e.g. "RGB:".
                String setting = getPixelColorMode();

                //Setting is null
                if (setting == null) {
                    pixelColorLabel.setText(xxx);
                    return;
                }

                //Setting is RGB
                if (setting.equals(PIXEL_COLOR_VALUE_RGB)) {
                    pixelColorLabel.setText(RBG);
                    return;
                }

                //Setting is HEX
                if (setting.equals(PIXEL_COLOR_VALUE_HEX)) {
                    pixelColorLabel.setText(HEX);
                    return;
                }

                //Invalid
                pixelColorLabel.setText(xxx);
                return;
            }

            //Previous color variable is not null
            //Get pixel color mode
            String val = getPixelColorMode();

            //Mode is null
            if (val == null) {
                // Reuses the last sampled color. A re-render without mouse movement keeps the
                // previous value, formatted in the current mode.
                pixelColorLabel.setText(xxx);
                return;
            }

            //Mode is RGB
            String color = null;
            if (val.equals(PIXEL_COLOR_VALUE_RGB)) {
                color = RBG + " " + pixelColor.getRed() + "." + pixelColor.getGreen() + "." + pixelColor.getBlue();
            }
            //Mode is HEX
            else if (val.equals(PIXEL_COLOR_VALUE_HEX)) {
                // The mask drops the alpha byte, and toHexString does not pad. Pure blue shows as
                // "HEX: ff", not "0000ff".
                color = HEX + " " + Integer.toHexString(pixelColor.getRGB() & 0x00ffffff);
            }

            //Update the label's text
            if (color != null) {
                pixelColorLabel.setText(color);
                return;
            }

            //Mode is invalid
            pixelColorLabel.setText(xxx);
        } else {
            //Create the system point based on the current mouse location.
            Component comp = (Component) event.getSource();
            // Robot samples in screen coordinates, so the component's screen origin is added to
            // the event offset. getLocationOnScreen throws if the component is not showing;
            // updateMouseInfo catches and logs that.
            Point locationOnScreen = comp.getLocationOnScreen();

            pixelColor = samplePixelColor(
                    (int) Math.round(locationOnScreen.getX() + event.getX()),
                    (int) Math.round(locationOnScreen.getY() + event.getY())
                    );

            //Pixel color is null
            if (pixelColor == null) {
                pixelColorLabel.setText(xxx);
                return;
            }

            //Get pixel color mode
            String value = getPixelColorMode();

            if (value == null) {
                pixelColorLabel.setText(xxx);
                return;
            }

            //Update the label's text
            String color = null;
            if (value.equals(PIXEL_COLOR_VALUE_RGB)) {
                // Channels are joined with dots, e.g. "RGB: 12.34.56".
                color = RBG + " " + pixelColor.getRed() + "." + pixelColor.getGreen() + "." + pixelColor.getBlue();
            } else if (value.equals(PIXEL_COLOR_VALUE_HEX)) {
                color = HEX + " " + Integer.toHexString(pixelColor.getRGB() & 0x00ffffff);
            }

            if (color == null) {
                pixelColorLabel.setText(xxx);
                return;
            }

            //Set the text
            pixelColorLabel.setText(color);
        }
    }

    /**
     * Update the pixel color label for the given mouse event, or reset it when the
     * view definition or the event is not usable.
     *
     * @param event Mouse event
     */
    private void updateMouseInfo(MouseEvent event) {
        //Cannot update info when view definition is closed
        ViewDefinition vd = container.getViewport().getViewDefinition();

        // A null event, or an unusable viewport, sends the label down the reset path. That path
        // may still show the last sampled color.
        if (!vd.hasSystemArea() || event == null || container.getViewport() == null || container.getViewport().isClosed()) {
            updatePixelColorLabel(null);
            return;
        }

        //View definition is valid
        try {
            //Update pixel color label
            updatePixelColorLabel(event);
        } catch (Exception e) {
            // Errors while sampling are logged, and the label keeps its previous text.
            Message.printError("ViewStateWidget", e, "Error while processing mouse move event");
        }
    }

    /**
     * Update the current function with the given input.
     * <p/>
     * If the passed in function is null, the function will be set to nothing.
     *
     * @param function The function to update the label with.
     */
    private void updateFunctionIndicator(final ViewportFunction function) {
        //Update with nothing.
        if (function == null) {
            // Clears both text and icon, so nothing from the previous function remains.
            functionLabel.setText("");
            functionLabel.setIcon(null);

            return;
        }

        //Update it with the new name.
        functionLabel.setText(function.getDisplayName());

        //Update the icon to display.
        Image image = null;

        if (function.getDisplayIcon() != null) {
            image = function.getDisplayIcon();
        }

        if (image == null) {
            functionLabel.setIcon(null);
        } else {
            functionLabel.setIcon(new ImageIcon(image));
        }

        return;
    }

    /**
     * Return how many decimal places should be shown with the given viewport definition.
     * <p/>
     * Uses scale for WORKSPACE space.
     *
     * @param vd The view definition to use for calculation.
     *
     * @return The number of decimal places to show the coordinate with.
     */
    private static int getDecimalPlaces(final ViewDefinition vd) {
        if (!vd.hasSystemArea()) {
            return 0;
        }

        // Taking the absolute value keeps the logarithm defined. A negative factor would otherwise
        // give NaN.
        double scaleFactor = Math.abs(vd.getWorkSet().getSystemToRenderScale());

        // A zero factor would make the logarithm negative infinity, so it returns 0 first.
        if (scaleFactor == 0) {
            return 0;
        }

        //The number of decimal places is dependent on how small the view is.  The closer one is to the worksapce, the
        //more precision one requires.
        int toRet = (int) Math.ceil(Math.log(scaleFactor) / Math.log(10));

        // Example: a factor of 250 gives log10 of about 2.398, which rounds up to 3 places. A
        // factor of 1000 gives exactly 3. A factor of 0.5 gives ceil(-0.301) = 0. Anything below 1
        // is clamped to 0 so the count is never negative.
        if (toRet < 0) {
            toRet = 0;
        }

        return toRet;
    }

    /**
     * Gets a list of scale strings to display.  The order of the scale strings will be sequentially incremented.
     *
     * @return A String array containing the ordered scale values.
     */
    private static String[] getScaleOptions() {
        // Scales come from language settings. The count key defaults to "0", which gives an empty
        // array.
        List<String> returnList = new ArrayList<String>();

        try {
            int numberOfScales = Integer.parseInt(Settings.getLanguage("scalepanel.scales", "0"));

            for (int i = 0; i < numberOfScales; i++) {
                // A missing entry defaults to "1000".
                returnList.add(Settings.getLanguage("scalepanel." + (i + 1), "1000"));
            }

            //Sort them all.
            Collections.sort(returnList, new Comparator<String>() {
                @Override
                public int compare(final String o1, final String o2) {
                    // Compared as integers. As strings, "10000" would sort before "2000". A
                    // non-numeric entry throws, and the error is logged below.
                    int one = Integer.parseInt(o1);
                    int two = Integer.parseInt(o2);

                    if (one > two) {
                        return 1;
                    } else if (one == two) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
        } catch (Exception e) {
            Message.printError("ViewStateWidget", "Error loading scales.");

        }

        // On an error, the entries collected so far are still returned, and the order is not
        // guaranteed.
        return returnList.toArray(new String[0]);
    }

    public void actionPerformed(ToolAction action) {
        // Ignores actions it did not create. Each branch needs a container already set.
        if (action == editCrsAction) {
            ViewDefinition vd = container.getViewport().getViewDefinition();
            String crs = vd.getCRS();
            String behavior = PreferenceManager.getMapCRSBehavior();

            //Behaviour is to lock, and it is set to immune to changes.
            if (PreferenceManager.getDefaultCRS() != null &&
                behavior.equalsIgnoreCase("LockDefaultCRS") &&
                crs != null && crs.equals(PreferenceManager.getDefaultCRS())) {
                Message.print("ViewStateWidget", "The map CRS has been locked");

                return;
            }

            //Edit the CRS of the map.
            String newCRS = CRSChooser.editCRS(
                    desktop,
                    container.getViewportComponent().getComponent(),
                    crs, false
            );

            //Change the map CRS.
            CRSUtil.setMapCRS(container.getViewportComponent(), crs, newCRS);
        }
        else if (action == editScaleAction) {
            ViewDefinition vd = container.getViewport().getViewDefinition();
            double newScale = ScalePanel.editScale(getScaleOptions(), vd.getScale());

            // -1 is treated as no change. The view definition is only written back and re-rendered
            // for a real value.
            if (newScale != -1) {
                vd.setScale(newScale);
                container.getViewport().setViewDefinition(vd);
                container.getViewportComponent().render();
            }
        }
        else if (action == editCoordinateAction) {
            //Create the window if needed
            if (coordinateWindow == null) {
                // Created once, on the first click, with the viewport component as parent. Later
                // clicks only show it again.
                coordinateWindow = new ComponentWindow(container.getViewportComponent().getComponent(), null,
                                                       coordinateDisplay, false);
            }

            //Display the window.
            coordinateWindow.getWindow().setVisible(true);
        }
        else if (action == editGroundHeightAction) {
            if(desktop!=null){
                ViewingManager vm = desktop.getViewingManager();
                double ref = vm.getReferenceGroundHeight();
                double newRef = GroundHeightPanel.editGroundHeight(ref);
                // Same -1 convention as the scale. The render call passes false.
                if(newRef!=-1){
                    vm.setNewReferenceGroundHeight(newRef);
                    container.getViewportComponent().render(false);
                }
            }
        }
    }

    @Override
    public void viewportPreRender(final I_Viewport viewport) {
        //Update coordinate and mouse info labels but don't request update for anything.
        updateCoordinateLabel((Point) null);
        // Pre-render resets the mouse-driven labels, because the view under the cursor is about to
        // change. Post-render refreshes the view-driven ones.
        updateMouseInfo(null);
    }

    @Override
    public void viewportPostRender(final I_Viewport viewport) {
        //Just update scale, projection, and ground height.  The coordinate and pixel color labels
        //depend on mouse motion events to be updated.

        //Update the scale label.
        updateScaleLabel();

        //Update the CRS label.
        updateCrsLabel();

        updateReferenceHeightLabel();
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        // Coordinates and pixel color are only refreshed on plain moves. mouseDragged is ignored,
        // so both stay stale while dragging.
        updateCoordinateLabel(event.getPoint());
        updateMouseInfo(event);

        return;
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        //Ignore.
    }

    /**
     * Only activation updates the label. Deactivation and triggering are ignored, so the last
     * activated function stays shown.
     */
    @Override
    public void activatedFunction(final ViewportFunctionManager manager)
            throws Exception {
        updateFunctionIndicator(manager.getActiveFunction());
    }

    @Override
    public void deactivatingFunction(final ViewportFunctionManager manager)
            throws Exception {
        // Ignore.
    }

    @Override
    public void triggeringFunction(final ViewportFunctionManager manager)
            throws Exception {
        // Ignore.
    }

}
