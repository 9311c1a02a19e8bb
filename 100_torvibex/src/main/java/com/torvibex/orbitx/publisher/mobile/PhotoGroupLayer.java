/*
 * Draws a 2D overlay of clickable zoom tags over the street-level view and registers each tag as a
 * display hotspot. In spherical render mode it places one tag ahead of each planar photo linked to
 * the current photo, and it outlines the frame rectangle of the planar photo that matches the
 * focus photo. In planar street-level mode it places a single tag whose hotspot carries a return
 * marker instead of a photo. prepareToRender only refreshes the view on one reused RenderRequest,
 * render3D draws nothing, and render2D does all the drawing using the view stored there. The tag
 * image is loaded once in the constructor and shared by every tag.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.display.DisplayHotspotRectangle;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Colors;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.util.ArrayList;

public class PhotoGroupLayer extends ViewLayer {

    public PhotoGroupLayer(MobileResourceView resourceView, MapViewer mapViewer) {

        this.mapViewer = mapViewer;
        this.resourceView = resourceView;
        this.project = resourceView.getProject();

        // One request is created here and reused every frame. Its block list stays empty because
        // this layer hands no objects to the 3D renderer.
        this.renderRequest = new RenderRequest();
        this.renderRequest.objectBlocks = new ArrayList<>();

        // Loaded once and drawn centred on each tag position; its pixel size is also the size of
        // each hotspot rectangle.
        this.zoomTagImage = Resources.getImage("mmpano_planar_zoomin_tag.png");
    }

    public String getResourceName() {
        return "PhotoGroupLayer";
    }

    public DataContentType getDataContentType() {
        return DataContentTypes.PHOTO_PLANAR;
    }

    public void doGarbageCollect(ViewRenderManager viewRenderManager) {

    }

    public CRSSpatialBounds getDataBounds() {
        // No bounds are reported, because the overlay is placed from the current photo's
        // projection each frame rather than from stored data.
        return null;
    }

    private MobileProject project;
    private MobileResourceView resourceView;
    private MapViewer mapViewer;
    private RenderRequest renderRequest;

    public RenderRequest prepareToRender(FrameDefinition frameDefinition, GLGraphics glGraphics, ViewRenderManager manager, ViewDefinition view, Transform3D viewToCamera) {

        // Only the view changes between frames; render2D reads its projection back from the
        // request.
        renderRequest.view = view;

        return renderRequest;
    }

    @Override
    public void render3D(GLGraphics glGraphics, ViewRenderManager manager, RenderRequest renderRequest) {
        // rien a afficher en 3D
    }

    public void render2D(Graphics2D g2d, ViewRenderManager manager, RenderRequest renderRequest) {

        // A hidden layer draws nothing and registers no hotspots, so its tags cannot be clicked.
        if (!this.isVisible()) {
            return;
        }

        ViewProjection projection = renderRequest.view.getProjection();

        // Tags become clickable only through this list; each tag gets a hotspot rectangle equal to
        // its drawn image.
        DisplayHotspotList hotspots = manager.getDisplayHotspotList();

        if (RenderModeUtil.isInSphericalRenderMode(mapViewer)) {

            // Fetched once before the loop; only the planar photo that PhotoObject.equalsObject
            // finds equal to it gets the outlined frame.
            PhotoObject focusPhoto = resourceView.getResource().getFocusPhoto();
            try {

                // Photo planaires se trouvant à proximité
                //
                PhotoObject currentPhoto = resourceView.getPhotoObject();
                if ((currentPhoto == null) || (currentPhoto.getPlanarPhotos() == null)) {
                    return;
                }
                PhotoObject[] planarPhotos = currentPhoto.getPlanarPhotos();
                if (planarPhotos.length == 0) {
                    return;
                }
                // The caller's stroke and colour are saved here so they can be put back once every
                // tag is drawn.
                Stroke s = g2d.getStroke();
                Color c = g2d.getColor();
                g2d.setStroke(new BasicStroke(2));
                Color cPhoto = currentPhoto.run.getResourceColor();
                Color cWhite = Color.WHITE;
                // Each channel is the integer mean of the run colour and white, giving a tint
                // halfway to white: a red channel of 200 gives (200 + 255) / 2 = 227.
                g2d.setColor(Colors.fromRGB(
                        Math.round((cPhoto.getRed() + cWhite.getRed()) / 2),
                        Math.round((cPhoto.getGreen() + cWhite.getGreen()) / 2),
                        Math.round((cPhoto.getBlue() + cWhite.getBlue()) / 2)
                ));

                for (int i = 0; i < planarPhotos.length; i++) {
                    PhotoObject photoObject = planarPhotos[i];
                    // A planar photo without a projection is skipped and gets neither a tag nor a
                    // hotspot.
                    PhotoProjection projector = project.getPhotoProjection(photoObject, true);
                    if (projector == null) {
                        continue;
                    }
                    // Pixel correspondant à la position de ce point et normalement au centre de la vue
                    //
                    OPoint3D pointXYZ = projector.getForwardVector();
                    // The tag anchor is 5 units ahead of the camera along its forward vector. When
                    // worldToPixel returns false, the point has no pixel in this view, and no tag
                    // or hotspot is added.
                    pointXYZ._setLength(5);
                    pointXYZ._add(projector.getPosition());
                    OPoint3D pointZTX = OPoint3D.create();
                    if (projection.worldToPixel(pointXYZ, pointZTX)) {

                        // Draw zone from point
                        //
                        if (PhotoObject.equalsObject(photoObject, focusPhoto)) {
                            OPoint3D centerPixelPoint = OPoint3D.create();
                            double distance = 5;
                            PhotoProjection photoProjection3D = projector;
                            double fov = photoProjection3D.getCamera().getFOV();
                            double aspectRatio = photoProjection3D.getCamera().getAspectRatio();
                            double innerFOV = fov;
                            // The horizontal angle is the camera FOV and the vertical angle is the
                            // FOV divided by the aspect ratio. With an FOV of 1.2 and an aspect of
                            // 1.5, the corners sit at ±0.6 across and ±0.4 up and down.
                            double outerFOV = innerFOV / aspectRatio;
                            Coord3dDouble p1 = PhotoGroupLayer.getDirectionPoint(photoProjection3D, -innerFOV * 0.5, -outerFOV * 0.5, distance).getCoordinate();
                            Coord3dDouble p2 = PhotoGroupLayer.getDirectionPoint(photoProjection3D, -innerFOV * 0.5, outerFOV * 0.5, distance).getCoordinate();
                            Coord3dDouble p3 = PhotoGroupLayer.getDirectionPoint(photoProjection3D, innerFOV * 0.5, outerFOV * 0.5, distance).getCoordinate();
                            Coord3dDouble p4 = PhotoGroupLayer.getDirectionPoint(photoProjection3D, innerFOV * 0.5, -outerFOV * 0.5, distance).getCoordinate();
                            centerPixelPoint.setX(0.25 * (p1.getX() + p2.getX() + p3.getX() + p4.getX()));
                            centerPixelPoint.setY(0.25 * (p1.getY() + p2.getY() + p3.getY() + p4.getY()));
                            centerPixelPoint.setZ(0.25 * (p1.getZ() + p2.getZ() + p3.getZ() + p4.getZ()));
                            // The four corners, 5 units out, form a closed 3D rectangle that is
                            // projected into pixel space as an area. A null projection result is
                            // not drawn.
                            SPart part = new SPart(CoordinateModel.CM_3D);
                            part.moveTo(p1);
                            part.lineTo(p2);
                            part.lineTo(p3);
                            part.lineTo(p4);
                            part.close();
                            SpatialArea fromObject = new SpatialArea(SPath.fromPart(part));
                            SpatialArea toObject = (SpatialArea) ObjectProjection.projectSpatialObject(fromObject, null, projection);
                            if (toObject != null) {
                                g2d.draw(toObject.getPath());
                            }

                        }

                        // Draw image at this point
                        //
                        int x = (int) pointZTX.getX();
                        int y = (int) pointZTX.getY();
                        int w = this.zoomTagImage.getWidth(null);
                        int h = this.zoomTagImage.getHeight(null);
                        // The offsets centre the image on the anchor pixel: a 32 by 32 tag at
                        // (100, 60) is drawn from (84, 44).
                        int sx = -w / 2;
                        int sy = -h / 2;
                        int rx = x + sx;
                        int ry = y + sy;
                        g2d.drawImage(this.zoomTagImage, rx, ry, w, h, null);
                        // The hotspot payload is the planar photo the tag marks.
                        hotspots.add(new DisplayHotspotRectangle(this.resourceView, photoObject, 0, null, rx, ry, w, h));
                    }
                }
                // Puts back the stroke and colour saved before the loop, so later drawing uses the
                // caller's settings.
                g2d.setStroke(s);
                g2d.setColor(c);

            } catch (Exception e) {
                // Any failure during this pass is logged and ends drawing for this frame without
                // propagating to the render manager.
                Message.printError("PhotoGroupLayer", e, "Error while render nearby planar-photos.");
            }
        } else if (RenderModeUtil.isInPlanarStreetlevelRenderMode(mapViewer)) {

            // The return tag appears only when the project has a spherical camera.
            if (!project.hasSphericalCamera()) {
                return;
            }

            try {
                PhotoObject currentPhoto = resourceView.getPhotoObject();
                if (currentPhoto == null) {
                    return;
                }
                // Only a planar current photo gets the return tag.
                if (!currentPhoto.isPlanarPhoto()) {
                    return;
                }
                PhotoProjection projector = project.getPhotoProjection(currentPhoto, true);
                if (projector == null) {
                    return;
                }

                // Pixel correspondant à la position de ce point et normalement au centre de la vue
                //
                OPoint3D pointXYZ = projector.getForwardVector();
                pointXYZ._setLength(5);
                pointXYZ._add(projector.getPosition());
                OPoint3D pointZTX = OPoint3D.create();
                // This uses the same anchor and centring as the spherical branch: 5 units ahead,
                // then half the image size back.
                if (projection.worldToPixel(pointXYZ, pointZTX)) {
                    int x = (int) pointZTX.getX();
                    int y = (int) pointZTX.getY();
                    int w = this.zoomTagImage.getWidth(null);
                    int h = this.zoomTagImage.getHeight(null);
                    int sx = -w / 2;
                    int sy = -h / 2;
                    int rx = x + sx;
                    int ry = y + sy;
                    g2d.drawImage(this.zoomTagImage, rx, ry, w, h, null);
                    // Unlike the spherical branch, the payload is the HOTSPOT_RETURN_FROM_PLANAR
                    // string rather than a photo.
                    hotspots.add(new DisplayHotspotRectangle(this.resourceView, PhotoGroupLayer.HOTSPOT_RETURN_FROM_PLANAR, 0, null, rx, ry, w, h));
                }

            } catch (Exception e) {
                Message.printError("PhotoGroupLayer", e, "Error while render return-option.");
            }
        }
    }
    private Image zoomTagImage;

    /**
     * Hotspot payload for the single tag drawn in planar street-level mode.
     */
    public static final String HOTSPOT_RETURN_FROM_PLANAR = "ReturnFromPlanar";

    /**
     * Returns the point at distance rayon from the camera in the direction given by pan and tilt
     * angles relative to the camera. The direction is built in camera space, scaled, rotated by
     * the camera-to-view transform, has Y and Z exchanged, and is then offset by the camera
     * position.
     */
    private static OPoint3D getDirectionPoint(PhotoProjection photoProjection, double hAngle, double vAngle, double rayon) {
        OPoint3D point1 = OPoint3D.create();
        PhotoProjection.getPanTiltDirectionView(hAngle, vAngle, point1);
        point1._setLength(rayon);
        photoProjection.getCameraToView().rotateTo(point1, point1);
        ViewProjection.swapPointYZ(point1);
        point1._add(photoProjection.getPosition());
        return point1;
    }
}
