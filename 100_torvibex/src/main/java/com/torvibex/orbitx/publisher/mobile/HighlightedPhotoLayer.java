/*
 * Draws small ring markers in screen space over photo positions, but only when the viewer is in 3D
 * render mode or is a reference viewer. prepareToRender stores the current view definition on one
 * reused render request, and render2D takes its projection from the request it is handed. render2D
 * looks at every workspace view in photo mode and collects that view's focus photo, current photo
 * and relevant photos. It then paints three passes over them, and buildHaloPath turns each photo
 * position into a 24-sided polygon around its projected pixel.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Colors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;

/**
 * Highlight current photos
 */
public class HighlightedPhotoLayer extends ViewLayer
{

    /**
     * Its render mode decides whether render2D draws at all; inside the view loop a local of the
     * same name hides it.
     */
    private MapViewer mapViewer;

    /**
     * Supplies the workspace views and the MobileResourceView found for each viewer.
     */
    private MobileResource resource;

    /**
     * A single request reused every frame: only its view is replaced, and its objectBlocks list is
     * created empty and never filled here.
     */
    private RenderRequest renderRequest;

    public HighlightedPhotoLayer(MobileResource resource, MapViewer mapViewer)
    {

        super();

        this.resource = resource;
        this.mapViewer = mapViewer;

        this.renderRequest = new RenderRequest();
        this.renderRequest.objectBlocks = new ArrayList<>();

    }

    public void doGarbageCollect(ViewRenderManager viewRenderManager)
    {
    }

    @Override
    public CRSSpatialBounds getDataBounds()
    {
        // Null bounds: the layer reports no data extent of its own.
        return null;
    }

    public DataContentType getDataContentType()
    {
        return DataContentTypes.PHOTO;
    }

    @Override
    public String getResourceName()
    {
        return "highlighted_photo";
    }

    public RenderRequest prepareToRender(FrameDefinition frameDefinition, GLGraphics g, ViewRenderManager viewRenderManager, ViewDefinition viewDefinition, Transform3D localToWorld)
    {
        renderRequest.view = viewDefinition;
        return renderRequest;
    }

    public void render3D(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest renderRequest)
    {
    }

    public void render2D(Graphics2D g2d, ViewRenderManager viewRenderManager, RenderRequest renderRequest)
    {

        if (!isVisible())
        {
            return;
        }

        // A reference viewer enables drawing even outside 3D mode; any other case returns before
        // any work is done.
        boolean isIn3DPhotoMode = RenderModeUtil.isIn3DRenderMode(mapViewer) || mapViewer.isReference();

        if (!isIn3DPhotoMode)
        {
            return;
        }

        ViewProjection viewProjection = renderRequest.view.getProjection();

        // Active and nearby entries are de-duplicated through isPhotoInList, so a photo shown by
        // two views is drawn once; capture locations get one entry per matching view that has a
        // focus photo.
        ArrayList<PhotoObject> activePhotos = new ArrayList<>();
        ArrayList<PhotoObject> nearbyPhotos = new ArrayList<>();
        ArrayList<PhotoObject> captureLocations = new ArrayList<>();

        ArrayList<M3DView> views = resource.getWorkspace().getViews();

        for (int i = 0; i < views.size(); i++)
        {
            final M3DView m3DView = views.get(i);
            // This local hides the field, so the photo-mode check applies to each workspace view's
            // own viewer.
            final MapViewer mapViewer = m3DView.getMapViewer();
            if (RenderModeUtil.isInPhotoMode(mapViewer))
            {

                MobileResourceView mrv = resource.findViewForMapViewer(mapViewer);
                if (mrv != null)
                {

                    PhotoObject focusPhotoObject = mrv.getResource().getFocusPhoto();
                    if (focusPhotoObject != null)
                        captureLocations.add(focusPhotoObject);

                    PhotoObject currentPhoto = mrv.getPhotoObject();
                    if (currentPhoto != null)
                    {

                        if (!NearbyPhotos.isPhotoInList(activePhotos, currentPhoto))
                        {
                            activePhotos.add(currentPhoto);
                        }

                    }

                    ArrayList<PhotoObject> nearbyPhotos2 = mrv.getRelevantPhotos();

                    if (nearbyPhotos2 != null)
                    {
                        for (int j = 0; j < nearbyPhotos2.size(); j++)
                        {
                            PhotoObject nearbyPhoto = nearbyPhotos2.get(j);
                            if (!NearbyPhotos.isPhotoInList(nearbyPhotos, nearbyPhoto))
                            {
                                nearbyPhotos.add(nearbyPhoto);
                            }
                        }
                    }

                }

            }
        }

        // The stroke is saved here and restored in finally, even if a draw throws, so the 2-pixel
        // stroke does not carry over to later drawing on the same Graphics2D.
        Stroke savedStroke = g2d.getStroke();

        try
        {

            g2d.setStroke(new BasicStroke(2.f));

            for (int i = 0; i < activePhotos.size(); i++)
            {
                PhotoObject photo = activePhotos.get(i);
                // Halo radius is 5 pixels; a null path means the position failed to project, so
                // that photo is skipped.
                SPath pathHalo = buildHaloPath(viewProjection, photo, 5);
                if (pathHalo != null)
                {
                    final Color photoColor = photo.run.getResourceColor();
                    g2d.setColor(photoColor);
                    g2d.fill(pathHalo);
                    g2d.setColor(Color.WHITE);
                    g2d.draw(pathHalo);
                }
            }

            for (int i = 0; i < nearbyPhotos.size(); i++)
            {
                PhotoObject photo = nearbyPhotos.get(i);

                // Photos already drawn as active are skipped, so their halo keeps the active
                // styling and is not painted over.
                if (!NearbyPhotos.isPhotoInList(activePhotos, photo))
                {
                    SPath pathHalo = buildHaloPath(viewProjection, photo, 5);
                    if (pathHalo != null)
                    {
                        // White with its alpha set to 128, so the map shows through the fill while
                        // the outline carries the run color.
                        g2d.setColor(Colors.adjustAlpha(Color.WHITE, 128));
                        g2d.fill(pathHalo);
                        g2d.setColor(photo.run.getResourceColor());
                        g2d.draw(pathHalo);
                    }
                }
            }

            for (int i = 0; i < captureLocations.size(); i++)
            {
                PhotoObject photo = captureLocations.get(i);
                SPath pathHalo = buildHaloPath(viewProjection, photo, 5);
                if (pathHalo != null)
                {
                    Color c1 = Color.WHITE;
                    Color c2 = photo.run.getResourceColor();
                    // The integer division runs before Math.round, so round has no effect; with
                    // white and a run color of (100, 0, 255) the outline becomes (177, 127, 255).
                    int r = Math.round((c1.getRed() + c2.getRed()) / 2);
                    int g = Math.round((c1.getGreen() + c2.getGreen()) / 2);
                    int b = Math.round((c1.getBlue() + c2.getBlue()) / 2);
                    final Color captureColor = Colors.fromRGB(r, g, b);

                    // Capture locations are painted last, so they sit on top of the active and
                    // nearby halos.
                    g2d.setColor(Color.WHITE);
                    g2d.fill(pathHalo);
                    g2d.setColor(captureColor);
                    g2d.draw(pathHalo);

                }
            }

        }
        finally
        {
            g2d.setStroke(savedStroke);
        }

    }

    /**
     * Build the halo path
     *
     * @param projection       Projection to use
     * @param photo            Photo object ref
     * @param pixelRadius      radius of the halo in pixels
     * @return SPath object
     */
    private static SPath buildHaloPath(ViewProjection projection, PhotoObject photo, double pixelRadius)
    {

        final SPath p_ = new SPath(CoordinateModel.CM_2D);

        // The photo position is moved into the projection's CRS before it is projected to pixels.
        Coordinate world = photo.position.transformTo(projection.getCRS()).getCoordinate();

        double angle = 0;
        // 24 vertices spaced 2π/24, that is 15 degrees, apart.
        double step = (Math.PI * 2) / 24;

        OPoint3D pixel = OPoint3D.create();
        OPoint3D pixelIn = OPoint3D.create();

        for (int i = 0; i < 24; i++)
        {

            // The same world point is reset and projected on every pass because the previous pass
            // overwrote pixel with an offset vertex.
            pixelIn.setCoordinate(world);

            final boolean valid = projection.worldToPixel(pixelIn, pixel);
            // If any projection fails, the whole halo is dropped rather than left partly drawn.
            if (!valid)
                return null;

            double c_ = Math.cos(angle);
            double s_ = Math.sin(angle);

            // The vertex is offset from the projected centre by the pixel radius; for example, at
            // i = 6 the angle is π/2, giving (x, y + 5).
            pixel.setX(pixel.getX() + (c_ * pixelRadius));
            pixel.setY(pixel.getY() + (s_ * pixelRadius));

            if (i == 0)
            {
                // The first vertex starts the subpath, and each later vertex extends it.
                p_.moveTo(pixel.getCoordinate());
            }
            else
            {
                p_.lineTo(pixel.getCoordinate());
            }

            angle += step;

        }

        // Closing joins the 345-degree vertex back to the 0-degree start.
        p_.close();

        return p_;

    }

}
