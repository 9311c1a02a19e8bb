/*
 * Paints the cross-section overlay on a 3D viewport: section footprints, a box for the selected
 * section, a perpendicular marker, the sorted profile points and the selected profile's cloud
 * points. renderViewportOverlay is the entry point, and it reads its per-frame state from the
 * ControlPanel and its SectionsManager. Each world coordinate is rebuilt as an OPoint3D, moved
 * from its metric CRS into the projection's CRS by transformToCRS, turned into pixels with
 * worldToPixel, and then painted with Graphics2D. Stroke, rendering hints, color and composite are
 * saved before drawing and restored in a finally block, so the styles set here do not leak into
 * later painting. Errors are logged through Message.printError and never propagated; drawSection
 * and the box branch also catch their own errors, so one failing section does not stop the others.
 */
package com.torvibex.app.ext.cross_sections.overlay;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.manager.GraphicsParameters;
import com.torvibex.app.ext.cross_sections.manager.SectionsManager;
import com.torvibex.app.ext.cross_sections.models.ProfileObject;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.models.SettingsItem;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialBoxUtil;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The sections 3d overlay.
 */
public final class Sections3DOverlay implements I_ViewportOverlay {

    /**
     * Source of all state read at render time: sidebar visibility, data type, selected section,
     * colors, overlay toggles and profile points.
     */
    private ControlPanel controlPanel;
    /**
     * Marker drawn at each profile point; the two half sizes below center it on the projected
     * pixel.
     */
    private Image profilePointImage;
    private int imageHalfWidth;
    private int imageHalfHeight;

    /**
     * Constructor : return a new sections 3d overlay.
     *
     * @param controlPanel related control panel
     */
    public Sections3DOverlay(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        this.profilePointImage = GraphicsParameters.PROFILE_POINT_IMAGE;
        // Half sizes are computed once with integer division, so a 15-pixel-wide image gives an
        // offset of 7.
        this.imageHalfWidth = profilePointImage.getWidth(null) / 2;
        this.imageHalfHeight = profilePointImage.getHeight(null) / 2;
    }

    /**
     * Wraps the point's coordinate with its source CRS and transforms it into the projection's
     * CRS. It overwrites pt in place and returns the same instance, so callers pass freshly built
     * points.
     */
    private static OPoint3D transformToCRS(ViewProjection viewProjection, String crs, OPoint3D pt) {
        pt.setCoordinate(new CRSCoordinate(crs, pt.getCoordinate()).transformTo(viewProjection.getCRS()).getCoordinate());
        // Return
        return pt;
    }

    /**
     * Lifts a 2D section corner to 3D at height z before reprojection; callers give all four
     * corners the same z, so the quad stays level.
     */
    private static OPoint3D toPoint3DFromCoord2d(ViewProjection viewProjection, String crs, Coord2dDouble pt, double z) {
        OPoint3D pt3d = new OPoint3D(pt.getX(), pt.getY(), z, true);
        // Return
        return transformToCRS(viewProjection, crs, pt3d);
    }

    /**
     * Same lift as toPoint3DFromCoord2d, but for OPoint2D results of line geometry such as the
     * perpendicular marker ends.
     */
    private static OPoint3D toPoint3DFromPoint2D(ViewProjection viewProjection, String crs, OPoint2D pt, double z) {
        OPoint3D pt3d = new OPoint3D(pt.getX(), pt.getY(), z, true);
        // Return
        return transformToCRS(viewProjection, crs, pt3d);
    }

    /**
     * Keeps the source z, for profile points and cloud points that already carry their own height.
     */
    private static OPoint3D toPoint3DFromCoord3d(ViewProjection viewProjection, String crs, Coord3dDouble pt) {
        OPoint3D pt3d = new OPoint3D(pt.getX(), pt.getY(), pt.getZ(), true);
        // Return
        return transformToCRS(viewProjection, crs, pt3d);
    }

    // Draw the section
    private static void drawSection(ViewProjection viewProjection, Section section,
            Graphics2D g2, Color color,
            boolean withSelection, boolean withProfile) {
        // Draw
        try {
            // The corners are in the section's own metric CRS, and all of them are placed at the
            // section's center height.
            String sectionCRS = section.getMetricCRS();
            double sectionZCenter = section.getZCenterCoordinate();
            Coord2dDouble sectionPt1 = section.getViewCoord1();
            Coord2dDouble sectionPt2 = section.getViewCoord2();
            Coord2dDouble sectionPt3 = section.getViewCoord3();
            Coord2dDouble sectionPt4 = section.getViewCoord4();
            OPoint3D sectionPt1V = toPoint3DFromCoord2d(viewProjection, sectionCRS, sectionPt1, sectionZCenter);
            OPoint3D sectionPt2V = toPoint3DFromCoord2d(viewProjection, sectionCRS, sectionPt2, sectionZCenter);
            OPoint3D sectionPt3V = toPoint3DFromCoord2d(viewProjection, sectionCRS, sectionPt3, sectionZCenter);
            OPoint3D sectionPt4V = toPoint3DFromCoord2d(viewProjection, sectionCRS, sectionPt4, sectionZCenter);
            OPoint3D pt1Screen = OPoint3D.create();
            // Each corner is projected from a copy. If any corner fails to project, the whole
            // section is skipped rather than drawn as a partial polygon.
            boolean pt1Ok = viewProjection.worldToPixel(sectionPt1V.copy(true), pt1Screen);
            if (!pt1Ok) {
                return;
            }
            OPoint3D pt2Screen = OPoint3D.create();
            boolean pt2Ok = viewProjection.worldToPixel(sectionPt2V.copy(true), pt2Screen);
            if (!pt2Ok) {
                return;
            }
            OPoint3D pt3Screen = OPoint3D.create();
            boolean pt3Ok = viewProjection.worldToPixel(sectionPt3V.copy(true), pt3Screen);
            if (!pt3Ok) {
                return;
            }
            OPoint3D pt4Screen = OPoint3D.create();
            boolean pt4Ok = viewProjection.worldToPixel(sectionPt4V.copy(true), pt4Screen);
            if (!pt4Ok) {
                return;
            }
            // The quad is built from screen coordinates, so the path is drawn directly in pixel
            // space.
            SPath path = new SPath(CoordinateModel.CM_3D);
            path.moveTo(new Coord3dDouble(pt1Screen.getX(), pt1Screen.getY(), pt1Screen.getZ()));
            path.lineTo(new Coord3dDouble(pt2Screen.getX(), pt2Screen.getY(), pt2Screen.getZ()));
            path.lineTo(new Coord3dDouble(pt3Screen.getX(), pt3Screen.getY(), pt3Screen.getZ()));
            path.lineTo(new Coord3dDouble(pt4Screen.getX(), pt4Screen.getY(), pt4Screen.getZ()));
            path.close();
            // Draw
            g2.setColor(color);
            // - Outline
            if (withSelection) {
                // A solid stroke marks sections that have a selection file; sections without one
                // get the dotted stroke.
                g2.setStroke(GraphicsParameters.SECTION_STROKE);
            } else {
                g2.setStroke(GraphicsParameters.SECTION_STROKE_DOTTED);
            }
            // The outline is drawn before the fill. Both pick their composite from whether a
            // profile file exists, so sections without a profile look different.
            if (withProfile) {
                g2.setComposite(GraphicsParameters.SECTION_COMPOSITE_OUTLINE);
            } else {
                g2.setComposite(GraphicsParameters.SECTION_COMPOSITE_OUTLINE_NO_PROFILE);
            }
            g2.draw(path);
            // - Fill
            if (withProfile) {
                g2.setComposite(GraphicsParameters.SECTION_COMPOSITE_FILL);
            } else {
                g2.setComposite(GraphicsParameters.SECTION_COMPOSITE_FILL_NO_PROFILE);
            }
            g2.fill(path);
        } catch (Exception ex) {
            Message.printError("Sections3DOverlay", ex, "Error while draw section");
        }
    }

    // Overlay rendering
    @Override
    public void renderViewportOverlay(Graphics2D g2, ViewDefinition viewDefinition, TreeMap<String, Object> extraAttributes) {
        // Nothing is drawn while the sidebar is closed or no data type is chosen.
        if (!controlPanel.sidebarOpen()) {
            return;
        }
        if (controlPanel.getDataType() == null) {
            return;
        }
        // Rendering needs a viewer under the "VIEWER" attribute key; without one the overlay draws
        // nothing.
        ViewerComponent viewerComponent = (ViewerComponent) extraAttributes.get("VIEWER");
        if (viewerComponent == null) {
            return;
        }
        // This flag allow to bypass overlay rendering
        Boolean bypassOverlayRendering = (Boolean) extraAttributes.get("STATIC");
        if (bypassOverlayRendering == null) {
            bypassOverlayRendering = Boolean.FALSE;
        }
        if (bypassOverlayRendering) {
            return;
        }

        ViewProjection viewProjection = viewDefinition.getProjection();

        // Backup graphics context
        Stroke oldStroke = g2.getStroke();
        // The current graphics state is saved here and restored in finally, including after an
        // exception.
        RenderingHints oldRenderingHints = g2.getRenderingHints();
        Color oldColor = g2.getColor();
        Composite oldComposite = g2.getComposite();

        // Draw
        try {
            // Enable anti-aliasing
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            SectionsManager sectionsManager = controlPanel.getSectionsManager();
            Section selectedSection = controlPanel.getSelectedSection();
            ArrayList<Section> sections = sectionsManager.getSections();
            Color activeColor = controlPanel.getActiveObjectColor();
            SectionsDataType dataType = controlPanel.getDataType();
            SettingsItem settings = dataType.getSettingsItem();
            // The section height falls back to 1.0 through Numbers.getDouble. It sets the box
            // drawn for the selected section.
            double height = Numbers.getDouble(settings.getSectionHeight(), 1.0);
            String crs = dataType.getMetricCRS();
            // Draw all sections when none is selected
            if (selectedSection == null) {
                // With no selection, every section is drawn in the default color, but only when
                // the bounding-box option is on.
                if (controlPanel.showProfileBoundingBox()) {
                    // Sections
                    for (int i = 0; i < sections.size(); i++) {
                        Section section = sections.get(i);
                        drawSection(viewProjection, section, g2,
                                GraphicsParameters.SECTION_COLOR,
                                section.hasSelectionFile(),
                                section.hasProfileFile());
                    }
                }
            } // Draw the selection section
            else {
                // Sections
                if (controlPanel.showProfileBoundingBox()) {
                    // For previous/next overlay
                    int selectedSectionNumber = selectedSection.getNumber();
                    // Neighbors are found by section number, not list position; with section 5
                    // selected, sections 6 and 4 are the next and previous ones.
                    int nextSectionNumber = selectedSectionNumber + 1;
                    int previousSectionNumber = selectedSectionNumber - 1;
                    for (int i = 0; i < sections.size(); i++) {
                        Section section = sections.get(i);
                        int sectionNumber = section.getNumber();
                        boolean selected = (sectionNumber == selectedSectionNumber);
                        Color sectionColor = GraphicsParameters.SECTION_COLOR;
                        // The selected color wins, then next, then previous. Each neighbor color
                        // applies only when its overlay toggle is enabled.
                        if (selected) {
                            sectionColor = activeColor;
                        } else if (controlPanel.isOverlayNext() && (sectionNumber == nextSectionNumber)) {
                            sectionColor = controlPanel.getOverlayNextColor();
                        } else if (controlPanel.isOverlayPrevious() && (sectionNumber == previousSectionNumber)) {
                            sectionColor = controlPanel.getOverlayPreviousColor();
                        }
                        // Draw
                        if (selected) {
                            boolean hasSelectionFile = section.hasSelectionFile();
                            boolean hasProfileFile = section.hasProfileFile();
                            try {
                                // Without a height the selected section is drawn flat, otherwise as a box
                                if (height <= 0) {
                                    drawSection(viewProjection, section, g2, sectionColor, hasSelectionFile, hasProfileFile);
                                } else {
                                    String crsBox = section.getMetricCRS();
                                    double zMiddle = section.getZCenterCoordinate();
                                    // The box is centered on the section's z. For example, center
                                    // 100 with height 4 puts the bottom corners at 98 and the top
                                    // corners at 102.
                                    double heightHalf = height * 0.5;
                                    Coord2dDouble sectionPt1 = section.getViewCoord1();
                                    Coord2dDouble sectionPt2 = section.getViewCoord2();
                                    Coord2dDouble sectionPt3 = section.getViewCoord3();
                                    Coord2dDouble sectionPt4 = section.getViewCoord4();
                                    // Z+
                                    OPoint3D sectionPt1V3dZp = toPoint3DFromCoord2d(viewProjection, crsBox, sectionPt1, zMiddle + heightHalf);
                                    OPoint3D sectionPt2V3dZp = toPoint3DFromCoord2d(viewProjection, crsBox, sectionPt2, zMiddle + heightHalf);
                                    OPoint3D sectionPt3V3dZp = toPoint3DFromCoord2d(viewProjection, crsBox, sectionPt3, zMiddle + heightHalf);
                                    OPoint3D sectionPt4V3dZp = toPoint3DFromCoord2d(viewProjection, crsBox, sectionPt4, zMiddle + heightHalf);
                                    // Z-
                                    OPoint3D sectionPt1V3dZm = toPoint3DFromCoord2d(viewProjection, crsBox, sectionPt1, zMiddle - heightHalf);
                                    OPoint3D sectionPt2V3dZm = toPoint3DFromCoord2d(viewProjection, crsBox, sectionPt2, zMiddle - heightHalf);
                                    OPoint3D sectionPt3V3dZm = toPoint3DFromCoord2d(viewProjection, crsBox, sectionPt3, zMiddle - heightHalf);
                                    OPoint3D sectionPt4V3dZm = toPoint3DFromCoord2d(viewProjection, crsBox, sectionPt4, zMiddle - heightHalf);
                                    // The eight corners are already in the projection's CRS, so
                                    // the box is built in that CRS and drawn with the section
                                    // color and a darker edge color.
                                    SpatialBox box = SpatialBoxUtil.fromPoints(viewProjection.getCRS(),
                                            sectionPt1V3dZm, sectionPt2V3dZm, sectionPt3V3dZm, sectionPt4V3dZm,
                                            sectionPt1V3dZp, sectionPt2V3dZp, sectionPt3V3dZp, sectionPt4V3dZp);
                                    box.drawFillBox(g2, viewProjection, sectionColor, 0.35F, sectionColor.darker(), 1.5, 1.0F);
                                }
                            } catch (Exception ex) {
                                Message.printError("Sections3DOverlay", ex, "Error while draw box section");
                            }
                        } else {
                            drawSection(viewProjection, section, g2, sectionColor, section.hasSelectionFile(), section.hasProfileFile());
                        }
                    }
                }
                // Perpendicular line
                double perpendicularDistance = sectionsManager.getXLengthFromViewer();
                if (perpendicularDistance > 0) {
                    String sectionCRS = selectedSection.getMetricCRS();
                    double sectionZCenter = selectedSection.getZCenterCoordinate();
                    Coord2dDouble sectionPt1 = selectedSection.getViewCoord1();
                    Coord2dDouble sectionPt2 = selectedSection.getViewCoord2();

                    OPoint2D pt1 = new OPoint2D(sectionPt1.getX(), sectionPt1.getY(), false);
                    OPoint2D pt2 = new OPoint2D(sectionPt2.getX(), sectionPt2.getY(), false);
                    // Create line in one direction and pick the point at the desired distance
                    OLine2D line1 = new OLine2D(pt2, pt1, false);
                    OPoint2D pt1c = line1.getPointAtDistance(perpendicularDistance);
                    // Create perpendicular line
                    OPoint2D p0 = new OPoint2D(pt2.getX(), pt2.getY(), false);
                    OPoint2D p1 = new OPoint2D(pt1c.getX(), pt1c.getY(), false);
                    OLine2D line2 = new OLine2D(p0, p1, false);
                    // The perpendicular to the pt2→p1 line passes through p1; its first point sets
                    // which side of p1 the marker grows toward.
                    OLine2D perp = line2.getPerpendicular(p1);
                    OPoint2D ptb1 = perp.getPoint1();
                    OLine2D linePerp = new OLine2D(p1, ptb1, false);
                    // The negative distance steps from p1 away from ptb1, by exactly the section
                    // thickness. The marker is then a tick of that length at the chosen position.
                    OPoint2D drawPt = linePerp.getPointAtDistance(-selectedSection.getThickness());
                    // To 3d
                    OPoint3D drawPt3d = toPoint3DFromPoint2D(viewProjection, sectionCRS, p1, sectionZCenter);
                    OPoint3D drawPt3dBis = toPoint3DFromPoint2D(viewProjection, sectionCRS, drawPt, sectionZCenter);
                    boolean drawOk = true;
                    OPoint3D drawPt3dScreen = OPoint3D.create();
                    // The second endpoint is projected only if the first one succeeded; either
                    // failure hides the whole marker.
                    boolean drawPt3dOk = viewProjection.worldToPixel(drawPt3d, drawPt3dScreen);
                    if (!drawPt3dOk) {
                        drawOk = false;
                    }
                    OPoint3D drawPt3dScreenBis = OPoint3D.create();
                    boolean drawPt3dOkBis = drawOk && viewProjection.worldToPixel(drawPt3dBis, drawPt3dScreenBis);
                    if (!drawPt3dOkBis) {
                        drawOk = false;
                    }
                    if (drawOk) {
                        SPath perpLine = new SPath(CoordinateModel.CM_3D);
                        perpLine.moveTo(new Coord3dDouble(drawPt3dScreen.getX(), drawPt3dScreen.getY(), drawPt3dScreen.getZ()));
                        perpLine.lineTo(new Coord3dDouble(drawPt3dScreenBis.getX(), drawPt3dScreenBis.getY(), drawPt3dScreenBis.getZ()));
                        perpLine.close();
                        g2.setStroke(GraphicsParameters.PERPENDICULAR_LINE_STROKE);
                        g2.setColor(GraphicsParameters.PERPENDICULAR_LINE_COLOR);
                        g2.setComposite(GraphicsParameters.PERPENDICULAR_LINE_COMPOSITE);
                        g2.draw(perpLine);
                    }
                }
                // Draw the profile points
                ArrayList<ProfilePoint> profilePoints = controlPanel.getSortProfilePoints();
                // - Lines
                if (profilePoints.size() >= 2) {
                    for (int i = 0; i < profilePoints.size(); i++) {
                        // The loop stops before the last index, so three points give segments 0→1
                        // and 1→2.
                        if (profilePoints.size() - 1 == i) {
                            break;
                        }
                        ProfilePoint pointIdx = profilePoints.get(i);
                        ProfilePoint pointIdxBis = profilePoints.get(i + 1);
                        // Style is set on every pass because the graphics state may have been
                        // changed by earlier drawing.
                        g2.setComposite(GraphicsParameters.PROFILE_LINES_COMPOSITE);
                        g2.setColor(GraphicsParameters.PROFILE_LINES_COLOR);
                        g2.setStroke(GraphicsParameters.PROFILE_LINES_STROKE);
                        Coord3dDouble pointIdxCoord = pointIdx.getCoord();
                        Coord3dDouble pointIdxBisCoord = pointIdxBis.getCoord();
                        OPoint3D pt3d = toPoint3DFromCoord3d(viewProjection, crs, pointIdxCoord);
                        OPoint3D pt3dBis = toPoint3DFromCoord3d(viewProjection, crs, pointIdxBisCoord);
                        boolean ok = true;
                        OPoint3D ptScreen = OPoint3D.create();
                        boolean ptOk = viewProjection.worldToPixel(pt3d, ptScreen);
                        if (!ptOk) {
                            ok = false;
                        }
                        OPoint3D ptScreenBis = OPoint3D.create();
                        // The second point is projected only if the first succeeded; a segment
                        // with either point off-projection is skipped.
                        boolean ptOkBis = ok && viewProjection.worldToPixel(pt3dBis, ptScreenBis);
                        if (!ptOkBis) {
                            ok = false;
                        }
                        if (ok) {
                            // Pixel coordinates are truncated to int before drawing.
                            g2.drawLine((int) ptScreen.getX(), (int) ptScreen.getY(), (int) ptScreenBis.getX(), (int) ptScreenBis.getY());
                        }
                    }
                }
                // - Points
                for (int i = 0; i < profilePoints.size(); i++) {
                    ProfilePoint profilePoint = profilePoints.get(i);
                    // Points are drawn after the lines, so the markers sit on top of the segments.
                    g2.setComposite(GraphicsParameters.PROFILE_POINT_COMPOSITE);
                    Coord3dDouble profilePointCoord = profilePoint.getCoord();
                    OPoint3D pt3d = toPoint3DFromCoord3d(viewProjection, crs, profilePointCoord);
                    boolean ok = true;
                    OPoint3D ptScreen = OPoint3D.create();
                    boolean ptOk = viewProjection.worldToPixel(pt3d, ptScreen);
                    if (!ptOk) {
                        ok = false;
                    }
                    if (ok) {
                        // The image is centered on the point. With a 16×16 image, a point at pixel
                        // (100,50) draws the image at (92,42).
                        g2.drawImage(profilePointImage,
                                (int) ptScreen.getX() - imageHalfWidth,
                                (int) ptScreen.getY() - imageHalfHeight, null);
                    }
                }
                // Cloud points of the selected section's profile
                ProfileObject profile = selectedSection.getProfileObject();
                if (profile != null) {
                    String cloudCRS = profile.getCRSCloudPoints();
                    ArrayList<CloudPoint> sPoints = profile.getCloudPoints();
                    // Cloud points are drawn only when there are fewer than 1000. At 1000 or more,
                    // none are drawn, which bounds the per-frame work.
                    if (sPoints.size() < 1000) {
                        for (int i = 0; i < sPoints.size(); i++) {
                            CloudPoint point = sPoints.get(i);
                            // An opaque SRC_OVER composite makes each cloud point fully visible in
                            // the active color, whatever composite came before.
                            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                            g2.setColor(activeColor);
                            Coord3dDouble point3dDouble = point.getCoordinate();
                            OPoint3D point3d = toPoint3DFromCoord3d(viewProjection, cloudCRS, point3dDouble);
                            boolean ptOk = true;
                            OPoint3D pointScreen = OPoint3D.create();
                            boolean pointScreenOk = viewProjection.worldToPixel(point3d, pointScreen);
                            if (!pointScreenOk) {
                                ptOk = false;
                            }
                            if (ptOk) {
                                // Each point is a single-pixel oval at its truncated screen
                                // position.
                                g2.fillOval((int) pointScreen.getX(), (int) pointScreen.getY(), 1, 1);
                            }
                        }
                    }

                }
            }
        } catch (Exception ex) {
            // Any failure aborts the rest of this frame's overlay, but the error is only logged,
            // so the viewer keeps rendering.
            Message.printError("Sections3DOverlay", ex, "Error while render sections overlay");
        } finally {
            // Restore graphics context
            g2.setStroke(oldStroke);
            // setRenderingHints replaces the whole hint set with the saved copy, which undoes the
            // antialiasing hint set above.
            g2.setRenderingHints(oldRenderingHints);
            g2.setColor(oldColor);
            g2.setComposite(oldComposite);
        }
    }

}
