package com.torvibex.app.ext.oblique.overlay;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.app.ext.oblique.client.util.ControlCenter;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.datatype.PhotoSetDataType;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.TreeMap;

/**
 * Draws the footprints of the oblique views onto the main mapcanvas.
 */
public final class FootprintsOverlay implements I_ViewportOverlay {

    /** the oblique view */
    private ObliqueViewInterface obliqueView;

    /**
     * Creates a new overlay for drawing the footprints of the oblique views
     * onto the main mapcanvas.
     *
     * @param obliqueView the oblique view
     */
    public FootprintsOverlay(ObliqueViewInterface obliqueView) {
        this.obliqueView = obliqueView;
        // Registers with the main viewport, so footprints are drawn there as soon as a control
        // center and a footprint choice exist.
        this.obliqueView.getDesktop().getViewportComponent().addOverlay(this);
    }

    /**
     * Gets the photo id of the viewer image,
     *
     * @param viewer the observerd ObliqueViewer
     * @return the photo id of the image
     */
    private static String photoIdOf(ObliqueViewer viewer) {

        // get photo obect of image
        DataSetObject photo = viewer.getCurrentDataSetObject();
        // Null means the viewer shows no image. drawViewerFootprints then draws no outline, and
        // the current-oblique branch skips the viewer.
        if (photo == null) return null;
        // get the photo id
        return PhotoProject.getPhotoId(photo);
    }

    /**
     * Draws all footprints of an ObliqueViewer.
     *
     * @param cc the ControlCenter providing settings of the drawing
     * @param viewer the ObliqueViewer of which all footprints shall be drawn
     * @param crs the coordinate reference system of the footprint shapes
     * @param g graphics
     * @param rd render data
     * @param borderColor color to be used for for the current oblique
     */
    private void drawViewerFootprints(ControlCenter cc, ObliqueViewer viewer,
            String crs, Graphics2D g, ViewDefinition rd, Color borderColor) {

        // get photo id of image for viewes all footprints
        String viewPhotoId = photoIdOf(viewer);

        // get view direction of the footprints
        String direction = viewer.getViewDirection();

        // get PhotoSetDataType of faced viewer
        PhotoSetDataType photoSet = obliqueView.getObliqueProjectManager().getProject(direction);
        // A missing photo set or project only ends this viewer's drawing. The caller's loop goes
        // on with the next viewer.
        if (photoSet == null) return;

        // get project of photoSet
        PhotoProject project = photoSet.getProject();
        if (project == null) return;

        // for each photo id of the project ...
        for (int i=0; i<project.getPhotoCount(); i++) {
            // Every photo of the project is visited. Photos without a stored footprint are skipped
            // below.
            DataSetObject photo = project.getPhoto(i);
            // ... get the photo id
            String photoId = PhotoProject.getPhotoId(photo);

            // get the footprint shape
            SPath footprint = obliqueView.getFootprintWithPhotoId(direction, photoId);
            if (footprint == null) continue;

            // get transformed footprint
            SPath footprint2 = footprint.copy(true);
            // Reprojects from the footprint CRS into the view CRS on footprint2, so the path
            // returned by getFootprintWithPhotoId is not the one transformed.
            footprint2.transform(new CRSTransform(crs, rd.getCRS()), false);

            // draw the photo id onto footprint
            if (obliqueView.getSettingsControlPanel(viewer).isInformationVisible()) {
                // compute the bounds of the footprint
                OBounds3D bounds3d = new OBounds3D();
                // The label sits at the centre of the bounding box in view CRS, which is then
                // mapped to pixels. Bounds 10..30 by 0..20 give centre (20, 10) before mapping.
                // The int cast truncates the pixel position.
                footprint2.addBounds3D(bounds3d);
                SpatialBounds bounds = bounds3d.toSpatialBounds();
                java.awt.geom.Point2D.Double center = new java.awt.geom.Point2D.Double(
                    bounds.getCenterX(),bounds.getCenterY());
                // get position on render canvas
                rd.getWorkSet().getSystemToRenderTransform().transform(center, center);
                // draw
                g.setStroke(new BasicStroke(1.0f));
                // Label drawn opaque black; the composite is set here because the previous
                // footprint fill may have left a translucent one.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                g.setColor(Color.BLACK);
                g.drawString(photoId, (int)center.x, (int)center.y);
            }

            // get transformed system path
            SPath path = footprint2.copy(true);
            // A separate pixel-space path, so the label centre above is still taken from the
            // view-CRS shape.
            path.transformAffine(rd.getWorkSet().getSystemToRenderTransform());

            // get transparency for drawing the footprint
            float transparency = cc.getTransparencyFootprints();

            // draw the footprint
            g.setStroke(new BasicStroke(1.0f));
            // The control center's transparency is used as alpha for the fill, in the colour of
            // this direction.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
            g.setColor(obliqueView.getColorFootprint(direction));
            g.fill(path);

            // draw outline iff the footprint shows the image currently belonging
            // to the viewer and that photoIds of image and footprint are equal
            if (viewPhotoId != null && viewPhotoId.equals(photoId)) {
                // Outline only for the footprint whose photo id equals the viewer's current one.
                // The 2-pixel opaque stroke comes after the fill so it stays on top.
                g.setStroke(new BasicStroke(2.0f));
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                g.setColor(borderColor);
                g.draw(path);
            }
        }
    }

    /**
     * Draws the footprints of the requested view direction onto the viewport.
     *
     * @param cc control center providing necessary settings
     * @param direction the footprints choice of the control center
     * @param crs coordiante reference system of the footprint shapes
     * @param g graphics
     * @param rd render data
     * @param borderColor color of the current oblique of form Color
     */
    private void drawFootprints(ControlCenter cc, String direction,
            String crs, Graphics2D g, ViewDefinition rd, Color borderColor) {

        // get model containing footprints shapes
        Model model = obliqueView.getFootprintsModel();
        // Without a footprints model nothing is drawn for this choice.
        if (model == null) return;

        // get the SpatialInformationObjects in requested direction
        SpatialInformationObject[] sios = obliqueView.getFootprints(model, direction);

        // for all footprints ...
        for (int i=0; i<sios.length; i++) {
            SpatialInformationObject sio = sios[i];

            // get photo id of footprint
            String photoId = ObliqueViewInterface.getAttributePhotoId(model,sio);

            // A footprint counts as current when any viewer shows its photo id; the first match
            // ends the search.
            boolean isCurrentImage = false;

            // true iff photoId of footprint equal photoId of viewer
            for (ObliqueViewer viewer : obliqueView.getObliqueViewers()) {
                String photoId2 = viewer.getCurrentPhotoId();
                if (photoId2 != null && photoId2.equals(photoId)) {
                    isCurrentImage = true;
                    break;
                }
            }

            // do nothing if the viewer direction is "CURRENT" and the
            // footprint does not belong to the current image
            if (direction.equals(ControlCenter.CHOICE_IMAGES_CURRENT) && !isCurrentImage) continue;

            // get the stored footprint
            SpatialArea area = (SpatialArea) sio.getSpatialObject();
            // The cast requires every footprint object from getFootprints to be a SpatialArea; any
            // other type throws ClassCastException.
            SPath footprint = area.getPath();
            // get transformed footprint
            SPath footprint2 = footprint.copy(true);
            footprint2.transform(new CRSTransform(crs, rd.getCRS()), false);

            // draw the photo id onto footprint
            if (obliqueView.getSettingsControlPanel(null).isInformationVisible()) {
                // compute the bounds of the footprint
                OBounds3D bounds3d = new OBounds3D();
                // Same label placement as in drawViewerFootprints: bounds centre in view CRS, then
                // mapped to pixels.
                footprint2.addBounds3D(bounds3d);
                SpatialBounds bounds = bounds3d.toSpatialBounds();
                java.awt.geom.Point2D.Double center = new java.awt.geom.Point2D.Double(
                    bounds.getCenterX(),bounds.getCenterY());
                // get position on render canvas
                rd.getWorkSet().getSystemToRenderTransform().transform(center, center);
                // draw
                g.setStroke(new BasicStroke(1.0f));
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                g.setColor(Color.BLACK);
                g.drawString(photoId, (int)center.x, (int)center.y);
            }

            // get transformed system path
            SPath path = footprint2.copy(true);
            // Pixel-space copy for fill and outline; footprint2 stays in view CRS.
            path.transformAffine(rd.getWorkSet().getSystemToRenderTransform());

            // get transparency for drawing the footprint
            float transparency = cc.getTransparencyFootprints();

            // draw the footprint
            g.setStroke(new BasicStroke(1.0f));
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
            g.setColor(obliqueView.getColorFootprint(direction));
            g.fill(path);

            // draw outline iff the footprint shows the image currently belonging
            // to the viewer
            if (isCurrentImage) {
                // Outline in the active object colour for footprints shown by any viewer, drawn
                // over the fill.
                g.setStroke(new BasicStroke(2.0f));
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                g.setColor(borderColor);
                g.draw(path);
            }
        }

    }

    /**
     * Draws the overlay onto the viewport.
     *
     * @param g graphics
     * @param rd render data
     * @param cached cached render data
     */
    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition rd,
            TreeMap<String,Object> cached) {

        // do not draw outside the system area
        if (!rd.hasSystemArea()) return;

        // get the control center
        ControlCenter cc = obliqueView.getControlCenter();
        if (cc == null) return;

        // get the viewed footprints
        String direction = cc.getFootprintsViewingObliques();
        if (direction == null) return;

        // store the current rendering settings and setup the drawing device
        Composite oldComposite = g.getComposite();
        // Saved before setup so the finally block restores composite, hints and colour. Each draw
        // sets its own stroke.
        RenderingHints oldHints = g.getRenderingHints();
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // color of the outline for footprints of the current image
        Color borderColor = obliqueView.getDesktop().getSelectedObjectList().
            getActiveObjectColor();

        // Early returns inside the try still pass through the finally block.
        try {
            // get crs of the footprints
            String crs = obliqueView.getCRSFootprints();
            // do nothing if no crs
            if (crs == null) return;

            // draw footprints on the render canvas
            if (cc.byImageDirection()) {
                // get the obliqueViewers
                ObliqueViewer[] viewers = obliqueView.getObliqueViewers();
                // do nothing if no viewers
                if (viewers == null) return;

                // for each viewer ...
                for (int i=0; i<viewers.length; i++) {
                    // isCurrentOblique depends only on direction, which is the same for every
                    // viewer. Direction was checked non-null above, so the ternary never takes its
                    // false branch.
                    ObliqueViewer viewer = viewers[i];
                    // true iff the footprint belongs to the current oblique
                    boolean isCurrentOblique = direction == null ? false : direction.equals(ControlCenter.CHOICE_IMAGES_CURRENT);
                    // true iff the current image faces the footprint's direction
                    if (isCurrentOblique && obliqueView.isCurrentOblique(viewer)) {

                        // get photo id of image for viewes all footprints
                        String viewPhotoId = photoIdOf(viewer);
                        // continue if no id
                        if (viewPhotoId == null) continue;

                        // get view direction of the footprints
                        String viewDirection = viewer.getViewDirection();

                        // get PhotoSetDataType of faced viewer
                        PhotoSetDataType photoSet = obliqueView.getObliqueProjectManager().getProject(viewDirection);
                        if (photoSet == null) continue;

                        // get project of photoSet
                        PhotoProject project = photoSet.getProject();
                        if (project == null) continue;

                        // for each photo id of the project ...
                        for (int j=0; j<project.getPhotoCount(); j++) {
                            // Only the project photo whose id equals the viewer's photo is drawn.
                            // The break stops after the first match, so at most one footprint per
                            // viewer.
                            DataSetObject photo = project.getPhoto(j);
                            // ... and get the photo id
                            String photoId = PhotoProject.getPhotoId(photo);
                            // continue if ids of viewer and project image are not equal
                            if (!viewPhotoId.equals(photoId)) continue;

                            // get the footprint shape
                            SPath footprint = obliqueView.getFootprintWithPhotoId(
                                viewDirection, photoId);
                            // A photo with no stored footprint is passed over, and the search goes
                            // on with the next photo.
                            if (footprint == null) continue;

                            // get transformed footprint
                            SPath footprint2 = footprint.copy(true);
                            // Reprojects from the footprint CRS into the view CRS before the label
                            // centre and the pixel path are derived.
                            footprint2.transform(new CRSTransform(crs, rd.getCRS()), false);

                            // draw the photo id onto footprint
                            if (obliqueView.getSettingsControlPanel(viewer).isInformationVisible()) {
                                // compute the bounds of the footprint
                                OBounds3D bounds3d = new OBounds3D();
                                footprint2.addBounds3D(bounds3d);
                                SpatialBounds bounds = bounds3d.toSpatialBounds();
                                java.awt.geom.Point2D.Double center = new java.awt.geom.Point2D.Double(
                                    bounds.getCenterX(),bounds.getCenterY());
                                // get position on render canvas
                                rd.getWorkSet().getSystemToRenderTransform().transform(center, center);
                                // draw
                                g.setStroke(new BasicStroke(1.0f));
                                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                                g.setColor(Color.BLACK);
                                g.drawString(photoId, (int)center.x, (int)center.y);
                            }

                            // get transformed system path
                            SPath path = footprint2.copy(true);
                            path.transformAffine(rd.getWorkSet().getSystemToRenderTransform());

                            // get transparency for drawing the footprint
                            float transparency = cc.getTransparencyFootprints();

                            // draw the footprint
                            g.setStroke(new BasicStroke(1.0f));
                            // The same fill as for other footprints, in the colour of the viewer's
                            // own direction.
                            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
                            g.setColor(obliqueView.getColorFootprint(viewDirection));
                            g.fill(path);

                            // draw the outline of the current image
                            g.setStroke(new BasicStroke(2.0f));
                            // Always outlined here, since this footprint is by construction the
                            // viewer's current image.
                            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                            g.setColor(borderColor);
                            g.draw(path);

                            // Ends the photo loop once the viewer's footprint is drawn.
                            break;
                        }
                    }
                    else {
                        // true iff all footprints are requested
                        boolean isAllOblique = direction.equals(ControlCenter.CHOICE_IMAGES_ALL);
                        // could be null
                        String footprintDirection = null;
                        // draw footprints of requested direction
                        if (direction != null) {
                            // Maps the footprint choices to the single-letter view directions
                            // compared with viewer.getViewDirection(). Any other choice leaves
                            // footprintDirection null. For CHOICE_IMAGES_CURRENT on a viewer that
                            // is not the current oblique, that means nothing is drawn.
                            if (direction.equals(ControlCenter.CHOICE_FOOTPRINTS_NORTH))
                                footprintDirection = "N";
                            else if (direction.equals(ControlCenter.CHOICE_FOOTPRINTS_EAST))
                                footprintDirection = "E";
                            else if (direction.equals(ControlCenter.CHOICE_FOOTPRINTS_WEST))
                                footprintDirection = "W";
                            else if (direction.equals(ControlCenter.CHOICE_FOOTPRINTS_SOUTH))
                                footprintDirection = "S";
                        }

                        // true iff the viewer faces the requested direction
                        boolean isCurrentDirection = footprintDirection == null ? false : viewer.getViewDirection().equals(footprintDirection);

                        // draw all footprints
                        if (isAllOblique || isCurrentDirection) {
                            // Called once per matching viewer, so viewers sharing a direction each
                            // draw that direction's full footprint set.
                            drawViewerFootprints(cc, viewer, crs, g, rd, borderColor);
                        }
                    }
                }
            } else {
                // draw the footprints of the directoin choosen by the user
                drawFootprints(cc, direction, crs, g, rd, borderColor);
            }
        } finally {
            // reset the drawing device
            g.setComposite(oldComposite);
            // Restores what was saved before the try, whether drawing ended normally or by an
            // early return.
            g.setRenderingHints(oldHints);
            g.setColor(oldColor);
            g.setStroke(oldStroke);
        }
    }

}
