package com.torvibex.app.ext.cross_sections.viewers;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.manager.ProfileManager;
import com.torvibex.app.ext.cross_sections.manager.SectionsManager;
import com.torvibex.app.ext.cross_sections.models.ProfileObject;
import com.torvibex.app.ext.cross_sections.models.ProfileSIO;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.process.ProcessSectionViaDetector;
import com.torvibex.app.ext.cross_sections.tab.SectionTab;
import com.torvibex.app.ext.cross_sections.tab.models.ButtonsPanel;
import com.torvibex.app.ext.cross_sections.tab.models.HeightPanel;
import com.torvibex.app.ext.cross_sections.tab.models.InfoPanel;
import com.torvibex.app.ext.cross_sections.tab.models.LegendPanel;
import com.torvibex.app.ext.cross_sections.tab.models.PixelPoint;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Draws one cross section: its point cloud, optional overlays of the neighbouring sections and the
 * opened profile points. processViewer builds all of this state and hands the height, info and
 * legend panels to the east and south viewers. Until then those viewers get null and draw nothing
 * of the section.
 */
public class SectionViewer extends JPanel {
    public static final int PIXEL_POINT_SELECTED = 0;
    public static final int PIXEL_POINT_NEXT = 1;
    public static final int PIXEL_POINT_PREVIOUS = 2;

    private SectionTab sectionTab;
    private EastViewer eastViewer;
    private SouthViewer southViewer;
    private InfoPanel infoPanel;
    private ControlPanel controlPanel;
    private SectionsManager sectionsManager;

    private Section section;
    /** the pixel coordinates in the viewer of the profile screen points */
    private ArrayList<ProfilePoint> profilePoints;
    /** the 3D point cloud for displaying the sections*/
    private ArrayList<PixelPoint> pixelPoints;
    /** the 3D point cloud for the next section number*/
    private ArrayList<PixelPoint> nextPixelPoints;
    /** the 3D point cloud for the previous section number*/
    private ArrayList<PixelPoint> previousPixelPoints;

    private ButtonsPanel buttonsPanel;
    private Point movedPoint;
    private CloudPointProfileRenderer cloudPointRenderer;
    private double xLengthFromMapcanvas;


    public SectionViewer(SectionTab sectionTab, EastViewer eastViewer,
                         SouthViewer southViewer) {
        this.sectionTab = sectionTab;
        this.eastViewer = eastViewer;
        this.southViewer = southViewer;
        this.controlPanel = this.sectionTab.getControlPanel();
        this.sectionsManager = controlPanel.getSectionsManager();
        this.section = null;

        profilePoints = new ArrayList<ProfilePoint>();
        pixelPoints = new ArrayList<PixelPoint>();
        nextPixelPoints = new ArrayList<PixelPoint>();
        previousPixelPoints = new ArrayList<PixelPoint>();

        // The side viewers start empty so they paint no stale section before processViewer has
        // run.
        this.eastViewer.setHeightPanel(null);
        this.eastViewer.setSection(null);

        this.southViewer.setInfoPanel(null);
        this.southViewer.setLegendPanel(null);
        this.southViewer.setProfilePoints(null);
        this.southViewer.setSection(null);

        this.buttonsPanel = null;

        cloudPointRenderer = null;
    }
    /**
     * get the bounderies of the FontRender
     * @param g the Graphic2D
     * @param text the text for the bounderies
     * @return the bounds of the text
     */
    public static Rectangle2D getFontRenderBounds(Graphics2D g, String  text){
        // Uses an identity transform with antialiasing and fractional metrics off, so the bounds
        // depend only on the font and not on the transform or hints currently set on g.
        FontRenderContext frc = new FontRenderContext(null,false, false);
        return g.getFont().getStringBounds(text, frc);
    }
    /*
     * run the detector if the selection file name cannot be found
     */
    private static void runSectionDetectorIfNeeded(ControlPanel controlPanel, SectionsDataType dataType,
                                                   ProfileObject profileObject, Section nextSection) {
        // The detector runs only when no selection ops file name is set yet; an existing name
        // means the selection is reused as is.
        String filename = profileObject.getSelectionOpsFileName();
        if(filename == null) {
            ProcessSectionViaDetector processSectionViaDetector;
            processSectionViaDetector = new ProcessSectionViaDetector(controlPanel, dataType, nextSection);
            processSectionViaDetector.process(null);
        }
    }
    /*
     * get the step for the point cloud of the measurements
     */
    private static int getPointCloudStep(ControlPanel controlPanel, int sizeOfPoints) {
        /* take every point (step 1) if the pointcloud will not be filtered */
        boolean showPointCloudFiltered = controlPanel.showPointCloudFiltered();
        // Unfiltered display keeps every point.
        if(showPointCloudFiltered == false) {
            return 1;
        }
        /* copies only the measurements with less than 100,000 points in the display */
        int step = (sizeOfPoints / SectionTab.FILTER_POINCLOUD) + 1;

        return step;
    }
    /**
     * Process if there is a need to show the viewer
     * @param section the section to be processed
     * @param processIt the subprocess will be executed or not
     */
    public void processViewer(Section section, boolean processIt) {
        // With processIt false nothing is reset, so the viewer keeps showing the previous section.
        if(processIt == false) {
            return;
        }
        // All state is cleared before any early return below. A missing data type, missing section
        // or failed refresh therefore leaves an empty viewer, and paintComponent stops after the
        // background because section is null.
        this.section = null;

        profilePoints = new ArrayList<ProfilePoint>();
        this.pixelPoints = new ArrayList<PixelPoint>();
        nextPixelPoints = new ArrayList<PixelPoint>();
        previousPixelPoints = new ArrayList<PixelPoint>();

        eastViewer.setHeightPanel(null);
        eastViewer.setSection(null);

        southViewer.setInfoPanel(null);
        southViewer.setLegendPanel(null);
        southViewer.setProfilePoints(null);
        southViewer.setSection(null);

        this.buttonsPanel = null;

        cloudPointRenderer = null;

        SectionsDataType dataType = controlPanel.getDataType();
        if(dataType == null) {
            return;
        }
        if(section == null) {
            return;
        }
        ProfileObject profileObject = section.getProfileObject();
        if(profileObject != null) {
            /* refresh the data of the profile object */
            processIt = SectionsManager.refreshProfileObject(dataType, profileObject);
            // A failed refresh returns while section is still null, so nothing half-built is
            // shown.
            if(processIt == false) {
                return;
            }
        }

        // The section is stored only after its profile object refreshed successfully.
        this.section = section;

        ViewProjection viewProjection = sectionTab.getControlPanel().getViewerComponent3D()
                .getDisplayViewProjection();
        PointCloudLayer.RenderParameters renderParameters = controlPanel.getPointcloudRenderParameters(dataType);

        /* create the render for drawing the cloud point */
        cloudPointRenderer = new CloudPointProfileRenderer(renderParameters, viewProjection);

        /* ---------------------------------------------------------------
         * set the point clouds layer in width + height and the profile.
         */
        int number = this.section.getNumber();
        int widthViewer = sectionTab.getPreferredSizeWidth();
        int heightViewer = sectionTab.getPreferredSizeHeight();
        double totalLength = this.section.getLength();
        // calculateHeights must run before the minimum and maximum heights are read on the next
        // lines.
        this.section.calculateHeights(totalLength, widthViewer, heightViewer);
        double minHeight = section.getMinimumHeight();
        double maxHeight = section.getMaximumHeight();
        /*
         * create the pixelPoints of the point cloud planer and show the opened profile data too
         */
        boolean showPointCloud = controlPanel.showPointCloud();
        boolean showProfile = controlPanel.showProfile();
        if(profileObject != null) {
            processIt = SectionsManager.refreshProfileObject(dataType, profileObject);

            // Each kept point gets its distance along the section plane as x and its height as y.
            // Both are scaled to the preferred viewer size, and its colour comes from the renderer
            // whose statistics were just updated.
            if(showPointCloud == true) {
                String crs = profileObject.getCRSCloudPoints();
                ArrayList<CloudPoint> tempCloudPoints = profileObject.getCloudPoints();

                /* update the minimum and maximum values for the statistics values */
                cloudPointRenderer.updateStatistics(tempCloudPoints);

                int sizeOfPoints = tempCloudPoints.size();
                int step = getPointCloudStep(controlPanel, sizeOfPoints);
                for(int i = 0; i < sizeOfPoints; i+=step) {
                    CloudPoint point = tempCloudPoints.get(i);

                    double x = point.getX();
                    double y = point.getY();
                    double xLength = this.section.getLengthOnPlane(x, y, crs);
                    double z = point.getZ();
                    // y is counted upward from the minimum height; getYValue flips it to screen
                    // coordinates when drawing.
                    int yHeight = getYPosition(z, minHeight, maxHeight, heightViewer);
                    int xHeight = getXPosition(xLength, totalLength, widthViewer);
                    /* get the pixelcolor of the cloudPoint */
                    int intcolor = cloudPointRenderer.getPixelColor(point);

                    PixelPoint pixelPoint = new
                            PixelPoint(xHeight, yHeight, point.getCoordinate(), xLength, intcolor);

                    pixelPoints.add(pixelPoint);
                }
            }
        }


        /* ------------------------------------------------------
         * show the next section point cloud if the option is selected
         */
        boolean overlayNext = controlPanel.isOverlayNext();
        if(overlayNext == true) {
            // The overlay appears only when both a profile object and a section exist for the
            // following number.
            int nextNumber = number + 1;

            ProfileObject nextProfileObject = sectionsManager.getProfileObject(nextNumber);
            if(nextProfileObject != null) {
                Section nextSection = sectionsManager.getSection(nextNumber);
                if(nextSection != null) {
                    if(showPointCloud == true) {
                        /* run the detector if the selection file name cannot be found */
                        runSectionDetectorIfNeeded(controlPanel, dataType, nextProfileObject, nextSection);
                        // Fetched again after the detector ran, so the points come from whatever
                        // object the manager now holds for that number.
                        nextProfileObject = sectionsManager.getProfileObject(nextNumber);

                        String crs = nextProfileObject.getCRSCloudPoints();
                        ArrayList<CloudPoint> tempCloudPoints = nextProfileObject.getCloudPoints();

                        int sizeOfPoints = tempCloudPoints.size();
                        int step = getPointCloudStep(controlPanel, sizeOfPoints);
                        for(int i = 0; i < tempCloudPoints.size(); i+=step) {
                            CloudPoint point = tempCloudPoints.get(i);
                            double x = point.getX();
                            double y = point.getY();
                            double xLength = nextSection.getLengthOnPlane(x, y, crs);
                            double z = point.getZ();
                            // Overlay points use their own section's plane for the length but the
                            // current section's heights, length and viewer size. This way they
                            // share the current section's scale.
                            int yHeight = getYPosition(z, minHeight, maxHeight, heightViewer);
                            int xHeight = getXPosition(xLength, totalLength, widthViewer);
                            PixelPoint pixelPoint = new PixelPoint(xHeight, yHeight, point.getCoordinate(), xLength);
                            nextPixelPoints.add(pixelPoint);
                        }
                    }
                }
            }
	    }
        /* ------------------------------------------------------
         * show the previous section point cloud if the option is selected
         */
        boolean overlayPrevious = controlPanel.isOverlayPrevious();
        if(overlayPrevious == true) {
            // Mirrors the next-section overlay for the preceding number.
            int previousNumber = number - 1;

            ProfileObject previousProfileObject = sectionsManager.getProfileObject(previousNumber);
            if(previousProfileObject != null) {
                Section previousSection = sectionsManager.getSection(previousNumber);
                if(previousSection != null) {
                    if(showPointCloud == true) {
                        /* run the detector if the selection file name cannot be found */
                        runSectionDetectorIfNeeded(controlPanel, dataType, previousProfileObject, previousSection);
                        previousProfileObject = sectionsManager.getProfileObject(previousNumber);

                        String crs = previousProfileObject.getCRSCloudPoints();
                        ArrayList<CloudPoint> tempCloudPoints = previousProfileObject.getCloudPoints();

                        int sizeOfPoints = tempCloudPoints.size();
                        int step = getPointCloudStep(controlPanel, sizeOfPoints);
                        for(int i = 0; i < tempCloudPoints.size(); i+=step) {
                            CloudPoint point = tempCloudPoints.get(i);
                            double x = point.getX();
                            double y = point.getY();
                            double xLength = previousSection.getLengthOnPlane(x, y, crs);
                            double z = point.getZ();
                            int yHeight = getYPosition(z, minHeight, maxHeight, heightViewer);
                            int xHeight = getXPosition(xLength, totalLength, widthViewer);
                            PixelPoint pixelPoint = new PixelPoint(xHeight, yHeight, point.getCoordinate(), xLength);
                            previousPixelPoints.add(pixelPoint);
                        }
                    }
                }
            }
	    }

        /* ---------------------------------------------------------------
         * set the info panel for the lengths and heights
         */
        String countInfo = null;
        // A count such as "3/7" is shown only when more than one section exists; otherwise
        // countInfo stays null.
        if(sectionsManager.sizeSections() > 1) {
			/* count from one ... */
            countInfo = "" + number + "/" + sectionsManager.sizeSections();
        }
        totalLength = this.section.getLength();
        infoPanel = new InfoPanel(this, countInfo, totalLength);
        /* set the info panel for the legend */
        LegendPanel legendPanel = new LegendPanel();

        /* ---------------------------------------------------------------
         * set the buttons panel with the snapshot button
         */
        String filename = "cross_sections_snapshot.png";
        Image image = Resources.getImage(filename);
        buttonsPanel = new ButtonsPanel(image);

        /* ---------------------------------------------------------------
         * set the y height of the opened profile file
         */
        HeightPanel heightPanel = new HeightPanel(this);

        /* ---------------------------------------------------------------
         * show the opened profile data too
         */
        if(profileObject != null && showProfile == true) {
            // Profile points are positioned with the same scale as the point cloud.
            String filenameProfilePoints = profileObject.getProfileOvfFileName();
            ArrayList<ProfileSIO> profilePointsFromDataSet = ProfileManager.
                    getProfilePointsFromDataSet(dataType, filenameProfilePoints);

            for(int i = 0; i < profilePointsFromDataSet.size(); i++) {
                ProfileSIO profileSIO = profilePointsFromDataSet.get(i);

                Coord3dDouble coord = profileSIO.getCoord();
                double z = coord.getZ();
                int yHeight = getYPosition(z, minHeight, maxHeight, heightViewer);
                double profileXLength = this.section.getLength(coord);
                int xHeight = getXPosition(profileXLength, totalLength, widthViewer);
                ProfilePoint profilePoint = new ProfilePoint(SectionViewer.this, profileSIO, xHeight, yHeight, profileXLength);
                profilePoints.add(profilePoint);
            }
            // The sort runs after the pixel positions are computed; getProfilePoints and the south
            // viewer see this sorted order.
            ProfileManager.sortProfilePoints(dataType.fromLeftToRight(), profilePoints);
        }

        // The panels reach the side viewers only here at the end, so every early return above
        // leaves them null.
        eastViewer.setHeightPanel(heightPanel);
        eastViewer.setSection(this.section);

        southViewer.setInfoPanel(infoPanel);
        southViewer.setLegendPanel(legendPanel);
        // The south viewer receives this same list instance, not a copy.
        southViewer.setProfilePoints(profilePoints);
        southViewer.setSection(this.section);
    }
    /**
     * Count of profile points
     * @return the count of profile points
     */
    public int countProfilePoints() {
        return profilePoints.size();
    }
    /**
     * get the sort list of received data
     * @return the sort list received data
     */
    public ArrayList<ProfilePoint> getSortProfilePoints() {
        return profilePoints;
    }
    /**
     * get the value of the width panel in the info panel
     * @return the value of the info panel
     */
    public String getWidthValue() {
        // Before processViewer completes there is no info panel, and an empty string is returned.
        if(infoPanel == null) {
            return "";
        }
        return infoPanel.getWidthValue();
    }
    /**
     * get the value of the height panel in the info panel
     * @return the value of the info panel
     */
    public String getHeightValue() {
        if(infoPanel == null) {
            return "";
        }
        return infoPanel.getHeightValue();
    }
    /**
     * get the profile point in the received panel with these pixel coordinates
     * @param pp the pixel coordinate of the user interface
     * @return the profile point or null if no profilePoint was found
     */
    public ProfilePoint getProfilePoint(Point pp) {
        double valueSH = sectionTab.getValueScrollbarHorizontal();
        double valueSV = sectionTab.getValueScrollbarVertical();
        int heightViewer = sectionTab.getPreferredSizeHeight();

        // The first hit in the sorted list wins when several points overlap pp.
        for(int i = 0; i < profilePoints.size(); i++) {
            ProfilePoint profilePoint = profilePoints.get(i);
            boolean inside = profilePoint.inside(pp, valueSH, valueSV, heightViewer);
            if(inside == true) {
                return profilePoint;
            }
        }
        return null;
    }
    /**
     * get the class for the ButtonsPanel like snapshot ...
     * @return the class for the snapshot
     */
    public ButtonsPanel getButtonsPanel() {
        return buttonsPanel;
    }
    /**
     * get the x position by the value
     * @param value the length value
     * @param length the total length
     * @param widthViewer the width of the viewer
     * @return the x position
     */
    public static int getXPosition(double value, double length, int widthViewer) {
        // Example: value 25, length 100 and width 800 give x 200; the fraction is truncated toward
        // zero. A zero length gives NaN or infinity, which the int cast turns into 0 or an int
        // limit.
        double length2 = value / length;
        int xPointValue = (int)(length2 * widthViewer);
        return xPointValue;
    }
    /**
     * get the y position by the value
     * @param value the height value
     * @param minHeight the min height
     * @param maxHeight the max height
     * @param heightViewer the height of the viewer
     * @return the y position
     */
    public static int getYPosition(double value, double minHeight, double maxHeight, int heightViewer) {
        /* the values from the profile point in the height */
        double height2 = (value - minHeight) / (maxHeight - minHeight);
        int yPointValue = (int)(height2 * heightViewer);
        return yPointValue;
    }
    /**
     * get the x position by the value
     * @param translateX the value of the scrollbar
     * @param xPosition the x position
     * @return the x value
     */
    public static int getXValue(int xPosition, double translateX) {
        // Shifts by the horizontal scroll offset. Example: 200 with offset 50 gives 150.
        int xValue = (int)(xPosition - translateX);
        return xValue;
    }
    /**
     * get the y position by the value
     * @param yPosition the y position
     * @param height the total height
     * @param translateY the value of the scrollbar
     * @return the y value
     */
    public static int getYValue(int yPosition, int height, double translateY) {
        // Flips to screen y with the origin at the top. Example: height 400, position 100 and
        // offset 0 give 300.
        int yValue = (int)((height - yPosition - translateY));
        return yValue;
    }
    /**
     * get the X-value of a point and the value of the scrollbar ...
     * @param section the section for the total length
     * @param pX the x position on screen
     * @return the x value in meters
     */
    public double getXLength(Section section, int pX) {
        double valueSH = sectionTab.getValueScrollbarHorizontal();
        double totalLength = section.getLength();
        int widthViewer = sectionTab.getPreferredSizeWidth();
        // Inverse of getXPosition plus scroll. Example: length 100, width 800, offset 50 and pX
        // 150 give 100/800 * 200 = 25.
        double xLength = (totalLength / widthViewer) * (valueSH + pX);
        return xLength;
    }
    /**
     * get the y value of a point and the value of the scrollbar ...
     * @param section the section for the total length
     * @param pY the y position on screen
     * @return the y value in heights
     */
    public double getYHeight(Section section, int pY) {
        double valueSV = sectionTab.getValueScrollbarVertical();
        double yHeight = section.getDifferenceHeight();
        int heightViewer = sectionTab.getPreferredSizeHeight();
        // Inverse of getYPosition plus scroll. Example: difference 20, height 400, offset 0 and pY
        // 300 give 20 - 0.05 * 300 = 5, plus min 100 = 105.
        yHeight = yHeight - (yHeight / heightViewer) * (valueSV + pY);
        yHeight = yHeight + section.getMinimumHeight();
        return yHeight;
    }
    /**
     * set the Movable Point in the Buttons Panel 
     * @param movedPoint the moved point insie the view
     */
	public void setMovedPoint(Point movedPoint) {
        // A repaint is needed to clear an earlier highlight as well as to draw a new one.
        boolean repaintIt = false;
        if(this.movedPoint != null) {
            repaintIt = true;
        }
        this.movedPoint = null;
        if(buttonsPanel != null) {
            boolean inside = buttonsPanel.insideButtonSnapshot(movedPoint);
            if(inside == true) {
                // Cloned so later changes to the caller's Point do not move the highlight.
                this.movedPoint = (Point)movedPoint.clone();
                repaintIt = true;
            }
        }
        if(repaintIt == true) {
            repaint();
        }
	}
    public void setXLengthFromMapcanvas(double xLengthFromMapcanvas) {
        this.xLengthFromMapcanvas = xLengthFromMapcanvas;
    }

    @Override
    protected void paintComponent(Graphics g) {
        /* get the Graphics 2D object */
        Graphics2D g2D = (Graphics2D) g;
        // The super call clears the panel before the custom drawing.
        super.paintComponent(g);

        /*
         * get the common values that changes if TorviBex changed their values like the SDI
         * environment
         */
        SectionsDataType dataType = controlPanel.getDataType();
        if(dataType == null) {
            return;
        }

        /*
         * adapt the values
         */
        int height = (int) this.getSize().getHeight();
        int width = (int) this.getSize().getWidth();
        // checkSize runs first because the preferred height read next depends on it.
        sectionTab.checkSize(width, height);
        int heightViewer = sectionTab.getPreferredSizeHeight();
        sectionTab.getPreferredSizeWidth();

		/*
		 * Paint the main background
		 */
        Color backColor = controlPanel.getBackgroundColor(section);
        g2D.setColor(backColor);

        // The background is painted even without a section, so an empty viewer shows a plain area.
        g2D.fillRect(0, 0, width, height);
        /* if there is no section that can be display then return directly */
        if(section == null) {
            return;
        }
        /* if there is no cloudPointRenderer that can be drawn then return directly */
        if(cloudPointRenderer == null) {
            return;
        }
        boolean darkBackground = SectionTab.darkBackground(backColor);
        double valueSH = sectionTab.getValueScrollbarHorizontal();
        double valueSV = sectionTab.getValueScrollbarVertical();
        double totalLength = section.getLength();

        int pixelSize = cloudPointRenderer.getPixelSize();
        double pixelTransparency = cloudPointRenderer.getPixelTransparency();
        // Transparency is turned into opacity. Example: 0.3 becomes 0.7.
        pixelTransparency = 1.00 - pixelTransparency;
        Color colorNext = sectionTab.getOverlayNextColor();
        Color colorPrevious = sectionTab.getOverlayPreviousColor();
        boolean showDistancesAndSlopes = controlPanel.showDistancesAndSlopes();


		/*# ===============================================================================
		Draw the sections as points in the paint component
		*/
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        /*
         * draw the previous and next section pointCloud if this information are available
         */
        DrawUtilViewer.drawPixelPointsNext(nextPixelPoints, g2D, valueSH, valueSV, heightViewer, pixelSize, colorNext);
        DrawUtilViewer.drawPixelPointsPrevious(previousPixelPoints, g2D, valueSH, valueSV, heightViewer, pixelSize, colorPrevious);
		/*
		 * draw now the pixel point cloud of the section
		 */
        DrawUtilViewer.drawPixelPoints(pixelPoints, g2D, valueSH, valueSV, heightViewer, pixelSize, pixelTransparency);

        /*
         * draw the profile lines between the profile points
         */
        DrawUtilViewer.drawProfileLines(profilePoints, g2D, valueSH, valueSV, heightViewer);
        /*
         * draw the help lines to the profile points if the option is set.
         */
        DrawUtilViewer.drawProfileDottedHelpLines(profilePoints, g2D, valueSH, valueSV, heightViewer, height,
		        showDistancesAndSlopes, darkBackground);

		/*
		 * draw Profile points if it is needed ...
		 */
        DrawUtilViewer.drawProfilePoints(profilePoints, g2D, valueSH, valueSV, heightViewer, showDistancesAndSlopes, darkBackground);

        /*
         * draw the moved rectangle for creating snapshots
         */
        if(sectionTab.createSnapshot() == false) {
            if(buttonsPanel != null) {
                buttonsPanel.draw(g2D, height, movedPoint);
            }
        }

        /*
         * draw the xLength from the Mapcanvas
         */
        if(sectionTab.createSnapshot() == false) {
            DrawUtilViewer.drawXLengthFromMapcanvas(xLengthFromMapcanvas, g2D, totalLength, valueSH, width, height,
		            darkBackground);
        }
	}
}
