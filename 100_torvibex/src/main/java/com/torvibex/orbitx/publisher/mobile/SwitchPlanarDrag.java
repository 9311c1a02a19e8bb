/*
 * Mouse drag handler for the mobile photo view that acts only on the release after a real drag. On
 * release it needs a selected photo, and project settings that allow opening nearby images. It
 * casts the photo's four image corners onto the ground height of the workspace view position and
 * shrinks that footprint inward by a 10 percent miter. It then projects the footprint into screen
 * pixels and tests whether the view position's pixel lies inside it. When the pixel lies outside,
 * the view's focus coordinate is set to that position. mousePressed and mouseDragged manage the
 * dragged flag that mouseReleased consumes, and updatePhotoObject supplies the photo.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.AreaContains;
import com.torvibex.orbit.tool.spatial.parallel.Parallel;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseDrag;

import java.awt.event.MouseEvent;

public class SwitchPlanarDrag extends MouseDrag
{
    private static String logTag= "SwitchPlanarDrag";
    private MapViewer viewer;
    private MobileProject project;
    private MobileResourceView resourceView;
    /**
     * Set by mouseDragged and cleared by mousePressed and mouseReleased, so a click without motion
     * does nothing on release.
     */
    private boolean dragged;
    /**
     * Photo whose footprint is tested on release; while it is null, a release does nothing past
     * the drag check.
     */
    private PhotoObject photoObject;

    public SwitchPlanarDrag(MapViewer viewer, MobileProject project, MobileResourceView resourceView)
    {
        this.viewer = viewer;
        this.project = project;
        this.resourceView = resourceView;
    }

    public void updatePhotoObject(PhotoObject photoObject)
    {
        this.photoObject = photoObject;
    }
    /**
     * Maps every vertex of a world-space path to screen pixels with the given projection and
     * returns a new closed path in the same coordinate model. The first vertex starts the path
     * with moveTo and each later one is joined with lineTo. A null path gives null.
     */
    private static SPath projectPathToPixels(ViewProjection viewProjection, SPath path)
    {
        if (path == null) return null;
        Coordinate[] cc = path.listCoordinates();
        SPath w = new SPath(path.getCoordinateModel());
        for (int c = 0; c < cc.length; c++)
        {
            Coordinate p = cc[c];
            OPoint3D op = OPoint3D.create();
            viewProjection.worldToPixel(OPoint3D.fromCoordinate(p, true), op);
            if (w.getCoordinateCount() == 0) w.moveTo(op.getCoordinate());
            else w.lineTo(op.getCoordinate());
        }
        w.close();
        return w;
    }
    /**
     * Claims the press only when the resource view has a photo layer.
     */
    public boolean acceptsPress(MouseEvent e)
    {
        if (resourceView.getPhotoLayer() != null) return true;
        return false;
    }

    @Override
    public void mouseDragged(MouseEvent mouseEvent) {
        dragged = true;
    }
    @Override
    public void mousePressed(MouseEvent mouseEvent)
    {
        dragged = false;
    }

    @Override

    public void mouseReleased(MouseEvent mouseEvent)
    {
        // Releases without a preceding drag are ignored, and the flag is reset so it never carries
        // into the next press and release.
        if (!dragged) return;
        dragged = false;
        try
        {
            M3DWorkspace workspace = resourceView.getResource().getWorkspace();
            MapViewer viewer = this.viewer;
            MobileProject project = this.project;
            MobileResourceView resourceView = this.resourceView;
            PhotoObject selectPhoto = photoObject;
            if (selectPhoto != null)
            {
                boolean autoOpenNearby;
                // For UAS mapping projects the open-nearby-image-at-edge setting decides. "auto"
                // enables it only for nadir image types, and any other value is read as a boolean
                // defaulting to false. Other projects always proceed.
                if (project.isUASMapping())
                {
                    String setting=project.getSettingOpenNearbyImageAtImageEdge();
                    if (setting.equals("auto")) autoOpenNearby= PlanarPhotos.isNadirImage(selectPhoto.getImageType());
                    else autoOpenNearby= Numbers.getBoolean(setting, false);
                }
                else autoOpenNearby = true;
                if (!autoOpenNearby)
                {
                    Message.print(logTag, "Not opening image at image edge");
                }
                else
                {
                    PhotoProjection photoProjection= project.getPhotoProjection(selectPhoto, true);
                    if (photoProjection != null)
                    {
                        // Uses the workspace's view intersection position; when there is none,
                        // nothing is done.
                        ViewIntersectionResult view_vp = M3DWorkspace.getViewIntersection(workspace, viewer, true);
                        if (view_vp != null)
                        {
                            ViewerComponent viewComponent = viewer.getViewComponent();
                            ViewProjection viewProjection = viewComponent.getDisplayViewProjection();
                            // The view position is moved into the display projection's CRS so it
                            // can be projected to pixels and compared with the footprint in one
                            // space.
                            CRSCoordinate vp = view_vp.position.transformTo(viewProjection.getCRS());
                            OPoint3D position = OPoint3D.fromCoordinate(vp.getCoordinate(), true);
                            OPoint3D pixel_pt = OPoint3D.create();
                            boolean projected = viewProjection.worldToPixel(position, pixel_pt);

                            // Only a view position that projects to a pixel is tested.
                            if (projected)
                            {
                                String CRS = viewProjection.getCRS();
                                // The height of the view position serves as the ground plane onto
                                // which the photo corners are cast.
                                double groundZ = position.getZ();
                                double miterPercent = 10;
                                PhotoProjection projection = photoProjection;
                                // The photo projection is converted into the display CRS so the
                                // corner ground positions share the view position's coordinates.
                                projection = projection.transformToCRS(CRS);
                                int height = projection.getCamera().getHeight();
                                int width = projection.getCamera().getWidth();
                                //project corners to get miter path
                                SPath miterPath;
                                {
                                    // Casts the corners (0,0), (width,0), (width,height) and
                                    // (0,height) onto the ground plane in that order. If any
                                    // corner cannot be placed, miterPath is null and nothing
                                    // further happens.
                                    OPoint3D p00 = PlanarPhotos.getGroundPosition(projection, 0, 0, groundZ);
                                    if (p00 == null) miterPath = null;
                                    else
                                    {
                                        OPoint3D p10 = PlanarPhotos.getGroundPosition(projection, width, 0, groundZ);
                                        if (p10 == null) miterPath = null;
                                        else
                                        {
                                            OPoint3D p11 = PlanarPhotos.getGroundPosition(projection, width, height, groundZ);
                                            if (p11 == null) miterPath = null;
                                            else
                                            {
                                                OPoint3D p01 = PlanarPhotos.getGroundPosition(projection, 0, height, groundZ);
                                                if (p01 == null) miterPath = null;
                                                else
                                                {
                                                    SPath b = new SPath(CoordinateModel.CM_3D);
                                                    b.moveTo(p00.getCoordinate());
                                                    b.lineTo(p10.getCoordinate());
                                                    b.lineTo(p11.getCoordinate());
                                                    b.lineTo(p01.getCoordinate());
                                                    b.close();
                                                    // The miter distance is 10 percent of the shorter of
                                                    // the first two footprint edges. For example, edges
                                                    // of 80 and 50 give 50 * 10 / 100 = 5 units inward.
                                                    double mean_edge = Math.min(p00.getDistance(p10), p10.getDistance(p11));
                                                    double miter_distance = mean_edge * miterPercent / 100.0;
                                                    // Shrinks the footprint polygon inward by that
                                                    // distance, leaving an inner area away from the
                                                    // image border.
                                                    miterPath = Parallel.createInnerMiter(b, miter_distance);
                                                }
                                            }
                                        }
                                    }
                                }

                                if (miterPath != null)
                                {
                                    SPath miterPathInPixels = null;
                                    miterPathInPixels = projectPathToPixels(viewProjection, miterPath);
                                    if (miterPathInPixels != null)
                                    {
                                        // Both the point and the inner area are in screen pixels,
                                        // so the containment test compares like with like.
                                        boolean centerInside = AreaContains.isPointInsideAreaPath(pixel_pt.getX(), pixel_pt.getY(), miterPathInPixels);
                                        // refocus on the view position when it lies outside the photo's inner area
                                        if (!centerInside)
                                        {
                                            // The focus coordinate is the view position in the
                                            // display CRS, not its pixel.
                                            CRSCoordinate view_vpProjected = new CRSCoordinate( CRS,  position.getCoordinate());
                                            resourceView.getView().getTypescriptContext().setFocusCoordinate( null,view_vpProjected,  null,  false, true, true, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception during the check is logged under the class tag and not rethrown.
            Message.printError(logTag, e, "Error while check best photo");
        }
    }
    public String getName() {
        return "SwitchPlanarDrag";
    }
    public boolean isActive()
    {
        // Always active; gating happens in acceptsPress and in the checks on release.
        return true;
    }


}
