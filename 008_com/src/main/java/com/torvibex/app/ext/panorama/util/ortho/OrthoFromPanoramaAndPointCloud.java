/*
 * Builds a top-down ortho image for each panorama photo in a project from the photo and the
 * project's point cloud, then joins the per-photo images into one georeferenced mosaic. For each
 * photo, buildTriangleGridFromPointCloud renders the point cloud around the photo position into a
 * 2048x1024 depth panorama, fits a plane at each cell of a regular grid and triangulates the
 * surviving grid vertices into textured triangles in the ortho CRS. colorizeFromPhoto then
 * rasterizes the upward-facing triangles into a square height tile and colors each tile cell by
 * projecting its 3D point into the photo. The buffers, grid and lists are allocated once by the
 * caller and overwritten for every photo, so the build step must run before colorizing.
 * createTextureMeshes reuses the same triangle builder only to write one triangle file per
 * panorama, and main picks between the two from the "action" argument.
 */
package com.torvibex.app.ext.panorama.util.ortho;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.DistanceComparator3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OTriangle3D;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPanorama;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.rendergl.mesh.TexturePoint;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.SPathFile;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.image.GroupedImage;
import com.torvibex.orbitx.mesh.rendergl.TextureTriangleFileWriter;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudViewRenderer;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.image.util.Watermark;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class OrthoFromPanoramaAndPointCloud
{
    /**
     * Property keys read by createOrtho and createTextureMeshes; main fills them from command-line
     * arguments of the same names, except that createTextureMeshes takes its CRS from "TargetCRS".
     */
    public static final String ORTHO_CRS = "OrthoCRS";
    public static final String ORTHO_PIXELSIZE = "OrthoPixelSize";
    /**
     * createOrtho doubles this radius to get the point cloud clipping distance and the tile side,
     * while createTextureMeshes uses it unchanged.
     */
    public static final String PHOTO_RADIUS = "PhotoRadius";

    private OrthoFromPanoramaAndPointCloud()
    {
    }

    /**
     * Appends to points one 3D point for every pixel in the half-open rectangle [x1,x2) x [y1,y2)
     * that has a positive depth. The pixel's viewing ray is written into temp, and the point is
     * taken at the square root of the stored depth along that ray, so the buffer value is treated
     * as a squared distance. Nothing is clamped here, so callers must keep the rectangle inside
     * the buffer.
     */
    private static void collectDepthPoints(ViewProjection vp, DepthBuffer db,
                                           int x1, int y1, int x2, int y2,
                                           ArrayList<OPoint3D> points, OLine3D temp)
    {
        double d;

        for ( int yy = y1; yy < y2; yy++ )

            for ( int xx = x1; xx < x2; xx++ )
            {
                d = db.getDepth ( xx, yy );
                // Zero is the value the caller fills the depth buffer with before rendering, so it
                // marks pixels that no point reached.
                if ( d > 0.0 )
                {
                    vp.pixelToWorld ( xx, yy, temp );
                    points.add ( temp.getPointAtDistance ( Math.sqrt ( d ) ) );
                }
            }
    }

    /**
     * Clears points, then collects the 2s x 2s window centred on (tx,ty), treating the left and
     * right edges of the panorama as adjacent. With width 2048, tx=0 and s=16, x1=-16 reads
     * columns 2032..2047 and then 0..15. With tx=2040, x2=2056 reads columns 0..7 and then
     * 2024..2047. Rows are not wrapped, so ty±s must stay inside the buffer height.
     */
    private static void collectWrappedDepthPoints ( ViewProjection vp, DepthBuffer db,
                                                    int tx, int ty, int s,
                                                    ArrayList<OPoint3D> points, OLine3D temp )
    {
        int x1;
        int y1;
        int x2;
        int y2;

        if ( points.size() > 0 )
            points.clear();

        x1 = tx-s;
        y1 = ty-s;
        x2 = tx+s;
        y2 = ty+s;

        // The part of the window left of column 0 is read from the right edge first, and the
        // window is then clipped to start at 0.
        if ( x1 < 0 )
        {
            collectDepthPoints ( vp, db, db.getWidth()+x1, y1, db.getWidth(), y2, points, temp );
            x1 = 0;
        }

        // The part of the window past the right edge is read from column 0, and the window is then
        // clipped to the width.
        if ( x2 > db.getWidth() )
        {
            collectDepthPoints ( vp, db, 0, y1, x2-db.getWidth(), y2, points, temp );
            x2 = db.getWidth();
        }

        collectDepthPoints ( vp, db, x1, y1, x2, y2, points, temp );
    }

    /**
     * Sorts points by distance from p and, when they spread over at least 0.5, keeps only the
     * nearest run in which each consecutive distance gap stays below 0.5. For distances 3.0, 3.2,
     * 3.4, 5.0 and 5.1, the spread is 2.1 and the gap of 1.6 at index 3 stops the scan with n=3,
     * so only the first three points remain. This removes surfaces lying behind the nearest one
     * before a plane is fitted.
     */
    private static void keepNearestDistanceCluster ( ArrayList<OPoint3D> points, OPoint3D p,
                                                     double clusterDistance )
    {
        double diff;
        int i;
        int n;

        if ( points.size() <= 1 )
            return;

        Collections.sort ( points, new DistanceComparator3D(p) );

        diff = points.get(points.size()-1).getDistance(p)-points.get(0).getDistance(p);
        // A total spread below 0.5 means every point belongs to one cluster, so the list is kept
        // whole, though now in sorted order.
        if ( diff < 0.5 )
            return;

        n = 1;
        i = 1;
        while ( i < points.size() )
        {
            diff = points.get(i).getDistance(p)-points.get(i-1).getDistance(p);
            if ( diff >= 0.5 )
                break;

            n++;

            i++;
        }

        // Clearing the subList view removes the farther points from the list in place.
        if ( n < points.size() )
            points.subList ( n, points.size() ).clear();
    }

    /**
     * Test if 3D point is (nearly) equidistant from the triangle vertices.
     */
    private static boolean isNearlyEquidistant ( OTriangle3D t, OPoint3D p )
    {
        double d0;
        double d1;
        double d2;
        double dMax;
        double dMin;
        double diffRatio;

        d0 = t.getPoint0().getDistance(p);
        d1 = t.getPoint1().getDistance(p);
        d2 = t.getPoint2().getDistance(p);

        dMax = Math.max ( d0, Math.max ( d1, d2 ) );
        dMin = Math.min ( d0, Math.min ( d1, d2 ) );
        // The spread of the vertex distances is divided by the nearest distance. For distances 10,
        // 11 and 11.4 the ratio is 0.14 and the test passes, while 10 and 12 give 0.2 and fail.
        // Vertices from buildTriangleGridFromPointCloud are at least 1 unit from the origin, so
        // dMin is not zero there.
        diffRatio = (dMax-dMin) / dMin;

        if ( diffRatio > 0.15 )
            return false;
        else
            return true;
    }

    /**
     * Builds a new triangle whose vertex positions are transformed from fromCRS to toCRS. Normals,
     * texture positions and colors are passed through unchanged, so only the positions move to the
     * new CRS.
     */
    private static TextureTriangle transformTriangleCRS ( TextureTriangle t,
                                                          String fromCRS, String toCRS )
    {
        TexturePoint tp0;
        TexturePoint tp1;
        TexturePoint tp2;
        TexturePoint np0;
        TexturePoint np1;
        TexturePoint np2;

        tp0 = t.getPoint0();
        tp1 = t.getPoint1();
        tp2 = t.getPoint2();

        np0 = new TexturePoint ( CRSTransform.transformPoint ( tp0.getPosition(), fromCRS, toCRS ),
                                 tp0.getNormal(), tp0.getTexturePosition(), tp0.getColor() );
        np1 = new TexturePoint ( CRSTransform.transformPoint ( tp1.getPosition(), fromCRS, toCRS ),
                                 tp1.getNormal(), tp1.getTexturePosition(), tp1.getColor() );
        np2 = new TexturePoint ( CRSTransform.transformPoint ( tp2.getPosition(), fromCRS, toCRS ),
                                 tp2.getNormal(), tp2.getTexturePosition(), tp2.getColor() );
        return new TextureTriangle ( np0, np1, np2 );
    }

    /**
     * Renders the point cloud as a depth panorama around the photo position, fits planes
     * on a regular grid of that panorama and builds textured triangles from the grid.
     */
    private static void buildTriangleGridFromPointCloud ( String pointCloudLocalCRS, OPoint3D photoPosition, double pointCloudClippingDistance,
                                                          DataSet pointCloud,
                                                          ColorBuffer colorBuffer, DepthBuffer depthBuffer,
                                                          TexturePoint[][] grid, int margin, int borderSize,
                                                          ArrayList<OPoint3D> temp,
                                                          ArrayList<TexturePoint> hull, ArrayList<TextureTriangle> triangles,
                                                          String orthoCRS ) throws Exception
    {
        ViewRasterPanorama       rasterPanorama;
        ViewProjection           viewProjection;
        ViewDefinition           viewDefinition;
        ViewBuffer               viewBuffer;
        PointCloudLayer.RenderParameters renderParameters;
        RenderManager                    rm;
        DisplayBufferMono                displayBuffer;
        OLine3D                          line;
        OPoint3D                         hp;
        OPlane3D                         plane;
        OPoint3D                         normal;
        OPoint2D                         hv;
        double                           slopeAngle;
        double                           diff;
        int                              ru;
        int                              rv;
        int                              pu;
        int                              pv;
        int                              step;
        int                              tri;

        Message.print("OrthoFromPanoramaAndPointCloud", "Rendering point cloud as panorama");

        // The panorama raster covers the whole buffer, and the projection is centred on the photo
        // position in the point cloud's local CRS. The caller's color and depth buffers become the
        // render targets and are overwritten on every call.
        rasterPanorama = new ViewRasterPanorama(depthBuffer.getWidth(), depthBuffer.getHeight(), 0, 0, depthBuffer.getWidth(), depthBuffer.getHeight());
        viewProjection = new ViewProjection ( photoPosition, pointCloudLocalCRS, 0.0, 0.0, 0.0, rasterPanorama );
        viewDefinition = ViewDefinition.createFromProjection(viewProjection);
        viewBuffer     = new ViewBuffer ( viewDefinition, colorBuffer, depthBuffer, null, null );
        displayBuffer  = new DisplayBufferMono ( viewBuffer );

        renderParameters = new PointCloudLayer.RenderParameters();
        renderParameters.setDirectRender ( true );
        // The render distance limits which points are drawn to the clipping distance around the
        // photo.
        renderParameters.setDistance ( pointCloudClippingDistance );

        rm = RenderManager.createForView ( viewDefinition );

        // Clearing both buffers removes the previous photo's render, and the depth value 0.0 is
        // what collectDepthPoints treats as empty.
        colorBuffer.fill(0);
        depthBuffer.fill(0.0);

        PointCloudViewRenderer.render(rm, viewDefinition, displayBuffer, pointCloud, renderParameters, true);

        Message.print("OrthoFromPanoramaAndPointCloud", "Creating grid on depth panorama");

        line = OLine3D.create();

        // The grid columns span the full panorama width at a fixed pixel step. With width 2048 and
        // 256 columns the step is 8, so column u samples pixel column 8u. Rows start at margin:
        // with margin 512 and 39 rows they sample pixel rows 512..816, and the 16-pixel window
        // reaches row 832, which stays inside 1024.
        ru   = grid[0].length;
        rv   = grid.length;
        step = depthBuffer.getWidth() / ru;

        for ( int v = 0; v < rv; v++ )
            for ( int u = 0; u < ru; u++ )
            {
                // Each cell is reset first, so a cell rejected below never keeps a vertex from an
                // earlier photo.
                grid[v][u] = null;

                pu = u * step;
                pv = margin + v * step;

                // The 32x32 window around the sample pixel yields up to 1024 candidate points for
                // the plane fit.
                collectWrappedDepthPoints ( viewProjection, depthBuffer, pu, pv, 16, temp, line );

                // Dropping points behind the nearest surface keeps the fitted plane on the
                // front-most surface seen from the photo position.
                keepNearestDistanceCluster ( temp, viewProjection.getOrigin(), 0.5 );

                // Fewer than five points leave the cell empty, and no plane is fitted for it.
                if ( temp.size () < 5 )
                    continue;

                plane = null;
                // A plane-fit failure is logged and the cell stays empty, so a single bad cell
                // does not stop the grid.
                try
                {
                    plane  = PlaneFinder.getPlane(temp);
                }
                catch ( Exception e )
                {
                    Message.printError ( "OrthoFromPanoramaAndPointCloud", e, "Error while calculating plane" );
                }

                if ( plane != null )
                {
                    // The ray through the cell's own sample pixel is intersected with the fitted
                    // plane, which places the vertex exactly on that ray.
                    viewProjection.pixelToWorld(pu, pv, line);

                    hp = plane.getLineIntersection(line);

                    if ( hp == null )
                        continue;

                    // A projection along the ray of zero or less means the intersection lies at or
                    // behind the origin.
                    diff = line.getProjection(hp);
                    if ( diff <= 0.0 )
                        continue;

                    // The unit normal is flipped when needed so that it points back toward the
                    // viewer, against the ray direction.
                    normal = plane.getNormal().setLength(1.0);

                    if ( normal.dotProduct(line.getDirection()) > 0.0 )
                        normal = normal.scale(-1.0);

                    // The angle is converted to degrees (the factor is 180/π) and folded into
                    // 0..90. Surfaces whose normal is more than 85 degrees from the ray are seen
                    // almost edge-on, and they are rejected.
                    slopeAngle = OPoint3D.getAngle(line.getDirection(), normal)*57.29577951308232;
                    if ( slopeAngle > 90.0 )
                        slopeAngle = 180.0-slopeAngle;

                    if ( slopeAngle > 85.0 )
                        continue;

                    // Vertices closer than 1 unit to the origin, or farther than 1.125 times the
                    // clipping distance, are rejected. With a clipping distance of 20 the upper
                    // limit is 22.5.
                    diff = hp.getDistance(viewProjection.getOrigin());
                    if ( diff < 1.0 )
                        continue;

                    if ( diff > pointCloudClippingDistance*1.125 )
                        continue;

                    // The texture coordinate is the pixel's position as a fraction of the
                    // panorama, with the vertical axis flipped. Pixel (1024, 512) in a 2048x1024
                    // buffer gives (0.5, 0.5), and pixel row 0 gives 1.0.
                    hv = new OPoint2D ( ((double)pu)/depthBuffer.getWidth(),
                                        ((double)(depthBuffer.getHeight()-pv))/depthBuffer.getHeight(),
                                        false );
                    if ( hv.getY() < 0.0 )
                        hv.getY();

                    // The vertex keeps the point cloud color that was rendered at its sample
                    // pixel.
                    grid[v][u] = new TexturePoint ( hp, normal, hv, colorBuffer.getColor(pu, pv) );
                }
            }

        Message.print("OrthoFromPanoramaAndPointCloud", "Creating triangles from grid");

        // Calculate triangles from the grid and check all triangles found
        triangles.clear();
        tri = 0;
        // Each pair of neighbouring rows v, v+1 and columns u, u+1 forms a quad, and u+1 wraps to
        // 0 at the last column so the quad across the panorama seam is included. Corners are
        // gathered in the fixed order (v,u1), (v,u2), (v+1,u1), (v+1,u2), skipping empty ones.
        // Three corners make one triangle, four make triangles (0,1,2) and (1,2,3), and fewer make
        // none.
        for ( int v = 0; v < rv-1; v++ )
            for ( int u = 0; u < ru; u++ )
            {
                int u1 = u;
                int u2 = u+1;
                if ( u2 == ru )
                    u2 = 0;

                hull.clear();

                if ( grid[v][u1] != null )
                    hull.add ( grid[v][u1] );

                if ( grid[v][u2] != null )
                    hull.add ( grid[v][u2] );

                if ( grid[v+1][u1] != null )
                    hull.add ( grid[v+1][u1] );

                if ( grid[v+1][u2] != null )
                    hull.add ( grid[v+1][u2] );

                if ( hull.size() == 3 )
                {
                    TextureTriangle tt = new TextureTriangle(hull.get(0), hull.get(1), hull.get(2) );

                    // Only triangles passing the equidistance test are transformed to the ortho
                    // CRS and kept; the tests run in the local CRS, where the origin is defined.
                    if ( isNearlyEquidistant ( tt.getTriangle(), viewProjection.getOrigin() ) )
                        triangles.add ( transformTriangleCRS ( tt, pointCloudLocalCRS, orthoCRS ) );
                    // tri counts every candidate triangle, so tri minus the number of kept
                    // triangles is the rejected count that is logged.
                    tri++;
                }
                else
                if ( hull.size() == 4 )
                {
                    // Found triangle 1
                    TextureTriangle tt = new TextureTriangle(hull.get(0), hull.get(1), hull.get(2) );
                    if ( isNearlyEquidistant ( tt.getTriangle(), viewProjection.getOrigin() ) )
                        triangles.add (transformTriangleCRS ( tt, pointCloudLocalCRS, orthoCRS ) );
                    tri++;

                    // Found triangle 2
                    tt = new TextureTriangle ( hull.get(1), hull.get(2), hull.get(3) );
                    if ( isNearlyEquidistant ( tt.getTriangle(), viewProjection.getOrigin() ) )
                        triangles.add (transformTriangleCRS ( tt, pointCloudLocalCRS, orthoCRS ) );
                    tri++;
                }
            }

        Message.print("OrthoFromPanoramaAndPointCloud", "Found " + tri + " triangles");

        Message.print("OrthoFromPanoramaAndPointCloud", (tri-triangles.size()) + " triangles were rejected");
    }

    /**
     * Returns the top left pixel of a ru x rv tile centered on the position in the ortho raster.
     */
    static Point toPhotoPixel ( AffineTransform at, OPoint3D position,
                                String positionCRS, String orthoCRS,
                                int ru, int rv ) throws Exception
    {
        Point2D points;
        int     px;
        int     py;
        int     offX;
        int     offY;

        // The position is moved into the ortho CRS first, because the transform works in that CRS;
        // only its X and Y are used.
        position = CRSTransform.transformPoint ( position, positionCRS, orthoCRS );
        points = new Point2D.Double ( position.getX(), position.getY() );

        // at maps ortho pixels to world coordinates, so its inverse maps the world position to a
        // pixel. createInverse returns a new transform and leaves the caller's at unchanged.
        at = at.createInverse();
        at.transform ( points, points );
        px = (int)points.getX();
        py = (int)points.getY();

        // The tile's top-left corner sits half a tile before the photo pixel. Pixel (1000, 700)
        // with a 400x400 tile gives (800, 500).
        offX = px-ru/2;
        offY = py-rv/2;

        return new Point ( offX, offY );
    }

    /**
     * Rasterizes the triangles into a height grid and samples the photo color for each grid cell.
     */
    private static void colorizeFromPhoto ( AffineTransform photoToWorld, int ru, int rv, double[][] depthValues,
                                            int[] colorValues,
                                            ArrayList<TextureTriangle> triangles,
                                            String crs,
                                            PhotoImage photoImage ) throws Exception
    {
        AffineTransform worldToPhoto;
        Point2D         p1;
        Point2D         p2;
        Point2D         p3;
        Point2D         pp;
        int             u1;
        int             v1;
        int             u2;
        int             v2;
        OPoint3D        normalZ;
        double          angle;
        double          dm;
        OPoint3D        p1m;
        OPoint3D        p2m;
        OTriangle3D     t;
        double          zp;
        double[]        result;

        Message.print("OrthoFromPanoramaAndPointCloud", "Projecting " +
                                                        triangles.size() +
                                                        " triangles on photo height model (" +
                                                        depthValues[0].length +
                                                        "x" +
                                                        depthValues.length +
                                                        ")" );

        // Initialize depth buffer
        for ( int yi = 0; yi < rv; yi++ )
            for ( int xi = 0; xi < ru; xi++ )
                depthValues[yi][xi] = -65536.0;

        // Calculate depth buffer with triangles
        worldToPhoto = photoToWorld.createInverse();

        // These point objects are reused for every vertex and cell to hold the transformed
        // coordinates.
        p1 = new Point2D.Double();
        p2 = new Point2D.Double();
        p3 = new Point2D.Double();
        pp = new Point2D.Double();

        result = new double[3];

        // Reference vertical used for the slope test below.
        normalZ = new OPoint3D ( 0.0, 0.0, 1.0, false );

        for ( TextureTriangle tt: triangles )
        {
            t = tt.getTriangle();

            // Check if triangle is pointing upwards (angle between triangle normal
            // and vertical line must not be more than 45 degree)
            angle = OPoint3D.getAngle ( t.getPlane().getNormal(), normalZ) * 57.29577951308232;
            // Folding the angle into 0..90 makes the test ignore whether the normal points up or
            // down. Triangles more than 45 degrees from horizontal, such as walls, never enter the
            // height tile.
            if ( angle > 90.0 )
                angle = 180.0-angle;

            if ( angle > 45.0 )
                continue;

            // Triangles whose highest vertex is above a level 1.5 units below the camera height
            // are skipped. With the camera at Z 102.5 the limit is 101, so a vertex at 101.2 drops
            // its triangle.
            zp = Math.max ( t.getPoint0().getZ(), Math.max ( t.getPoint1().getZ(), t.getPoint2().getZ() ) );
            if ( zp > photoImage.getProjection().getPosition().getZ() - 1.5 )
                continue;

            // Only the X and Y of each vertex are mapped into tile pixel coordinates; p1m is
            // reused for the third vertex.
            p1m = t.getPoint0();
            p1.setLocation ( p1m.getX(), p1m.getY() );
            worldToPhoto.transform ( p1, p1 );

            p2m = t.getPoint1();
            p2.setLocation ( p2m.getX(), p2m.getY() );
            worldToPhoto.transform ( p2, p2 );

            p1m = t.getPoint2();
            p3.setLocation ( p1m.getX(), p1m.getY() );
            worldToPhoto.transform ( p3, p3 );

            // Calculate rectangle of triangle
            u1 = (int)Math.min ( p1.getX(), Math.min ( p2.getX(), p3.getX() ) );
            // The pixel bounding box is truncated to integers; the maximum gets +1 so it is an
            // exclusive bound, and the box is then clamped to the tile. X values 3.7, 8.2 and 5.0
            // give columns 3..8.
            if ( u1 < 0 )
                u1 = 0;

            v1 = (int)Math.min ( p1.getY(), Math.min ( p2.getY(), p3.getY() ) );
            if ( v1 < 0 )
                v1 = 0;

            u2 = 1+(int)Math.max ( p1.getX(), Math.max ( p2.getX(), p3.getX() ) );
            if ( u2 > ru )
                u2 = ru;

            v2 = 1+(int)Math.max ( p1.getY(), Math.max ( p2.getY(), p3.getY() ) );
            if ( v2 > rv )
                v2 = rv;

            // Add triangle to depth buffer
            for ( int yi = v1; yi < v2; yi++ )
                for ( int xi = u1; xi < u2; xi++ )
                {
                    // The cell's integer corner is mapped back to world X and Y, and dm is the
                    // triangle plane's height at that point.
                    pp.setLocation ( xi, yi );
                    photoToWorld.transform( pp, pp );

                    dm = t.getPlane().getZ(pp.getX(), pp.getY());

                    // The plane projection fills result with two coordinates of the point relative
                    // to the triangle. The point counts as inside only when both values lie in
                    // 0..1 and their sum is at most 1.
                    t.getPlane().getProjectionXY ( pp.getX(), pp.getY(), dm, result );

                    zp = result[0];
                    if ( zp < 0.0 || zp > 1.0 )
                        continue;

                    zp = result[1];
                    if ( zp < 0.0 || zp > 1.0 )
                        continue;

                    zp = result[0]+result[1];
                    if ( zp > 1.0 )
                        continue;

                    // -65536.0 is the initial marker for a cell that no triangle has covered. The
                    // first covering triangle sets the height, and later ones replace it only with
                    // a lower value, so the lowest surface wins.
                    zp = depthValues[yi][xi];
                    if ( zp == -65536.0 )
                        zp = dm;
                    else
                    if ( dm < zp )
                        zp = dm;

                    depthValues[yi][xi] = zp;
                }
        }

        // Sample photo colors for each cell of the depth buffer
        Object[] imagePixels;
        Object[] imageCursor;
        BufferPixelPosition pos;
        Coord3dDouble       c3d;
        CRSTransform ct;
        OPoint3D  worldPos;
        int       argb;
        int       index;

        // Pixel access is opened once for the whole tile and released after the loop.
        imagePixels = photoImage.getPixelAccess(null);
        imageCursor = photoImage.getPixelCursor();

        // Cell coordinates and heights are in the ortho CRS, so they are transformed into the CRS
        // of the photo position before projecting.
        ct = new CRSTransform(crs, photoImage.getProjection().getPositionCRS());

        c3d = new Coord3dDouble ( 0.0, 0.0, 0.0 );
        worldPos = OPoint3D.create();
        pos      = BufferPixelPosition.create();
        index    = 0;
        for ( int yi = 0; yi < rv; yi++ )
            for ( int xi = 0; xi < ru; xi++ )
            {
                // -1 is opaque white in ARGB, and it stays as the color of every cell that no
                // triangle covered.
                argb = -1;

                zp = depthValues[yi][xi];
                if ( zp != -65536.0 )
                {
                    pp.setLocation ( xi, yi );
                    photoToWorld.transform( pp, pp );
                    
                    // The 3D point of a cell is its world X and Y together with the height stored
                    // in the height tile.
                    c3d.setX(pp.getX());
                    c3d.setY(pp.getY());
                    c3d.setZ(zp);
                    
                    ct.transformTo(c3d, c3d);
                    
                    worldPos.setX ( c3d.getX() );
                    worldPos.setY ( c3d.getY() );
                    worldPos.setZ ( c3d.getZ() );

                    photoImage.getProjection().getPixelPositionWorld ( worldPos, pos, true );

                    argb = photoImage.getPixelColor ( imagePixels, imageCursor, pos );
                }

                // Colors are written row by row, so cell (xi, yi) lands at index yi*ru + xi, and
                // colorValues must hold ru*rv entries.
                colorValues[index++] = argb;
            }

        photoImage.closePixelAccess ( imagePixels );
    }

    /**
     * Fills a world-unit path in white into the image, centred on the image centre. Concatenated
     * transforms apply last-to-first: the path's Y axis is flipped, scaled to pixels, rotated by
     * pan degrees and moved to the centre. With pixelSize 0.5 and pan 0, world point (0,1) lands 2
     * pixels above the centre.
     */
    static void drawVehicleShape(BufferedImage image, double pixelSize, SPath path, double pan)
    {
        Graphics2D g;
        double     f;
        AffineTransform at;

        f = 1.0/pixelSize;

        // World coordinates to image coordinates
        at = new AffineTransform();
        at.concatenate(AffineTransform.getTranslateInstance(image.getWidth()*0.5, image.getHeight()*0.5));
        // pan is given in degrees, and the factor π/180 converts it to radians.
        at.concatenate(AffineTransform.getRotateInstance(pan*0.017453292519943295));
        at.concatenate(AffineTransform.getScaleInstance(f, f));
        at.concatenate(AffineTransform.getScaleInstance(1.0, -1.0));

        // Transform path from world coordinates to image coordinates
        path = path.copy(true);
        path.transformAffine(at);

        g = image.createGraphics();

        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(3));
        g.fill(path);

        g.dispose();
    }

    /**
     * Reads CRS, pixel size and radius from properties, then sets up a pixel-to-world transform
     * covering the panorama bounds. For each photo it builds triangles, writes them as a triangle
     * file, colorizes a square tile, optionally draws the vehicle outline and writes a
     * georeferenced PNG. A PNG that already exists is reused instead of being rebuilt. After the
     * loop, all tiles are joined into ortho.omi and the intermediate files made in this run are
     * deleted.
     */
    public static void createOrtho( Project project,
                                    Properties properties,
                                    ProgressMonitor pm ) throws Exception
    {
        I_DataSet              dataset;
        I_DataSet              pointCloud;
        SpatialBounds          bounds;
        AffineTransform        at;
        String                 orthoCRS;
        String                 panoramaCRS;
        int                    borderSize;
        ColorBuffer            colorBuffer;
        DepthBuffer            depthBuffer;
        TexturePoint[][]       grid;
        int[]                  ia;
        double[][]             da;
        double                 pixelSize;
        double                 pointCloudClippingDistance;
        ArrayList<ModelIterator> mi;
        ArrayList<OPoint3D>    temp;
        ArrayList<TexturePoint> hull;
        ArrayList<TextureTriangle> triangles;
        ArrayList<AffineTransform> ati;
        ArrayList<String>          photoFiles;
        ArrayList<String>          deleteFiles;
        long                   itemCount;
        File                   projectDir;
        File                   photoFile;
        File                   trimangleFile;
        Model                  model;
        String                 photoId;
        String                 photoName;
        SPath                  vehicleShape;
        OPoint3D position;
        Point position2;
        String positionCRS;
        int                    processed;

        orthoCRS    = properties.getProperty(ORTHO_CRS);
        // A missing pixel-size property makes parseDouble throw, which ends the whole run.
        pixelSize   = Double.parseDouble(properties.getProperty(ORTHO_PIXELSIZE));

        Message.print("OrthoFromPanoramaAndPointCloud", "Ortho CRS is '" + orthoCRS + "'");
        Message.print("OrthoFromPanoramaAndPointCloud", "Ortho pixelsize is " + pixelSize);

        // The clipping distance also fixes the tile side in pixels. With radius 10 and pixel size
        // 0.05, the distance is 20 and tiles are 400x400, covering 10 units on each side of the
        // photo.
        pointCloudClippingDistance = 2.0 * Double.parseDouble(properties.getProperty(PHOTO_RADIUS));

        dataset = project.getDataSet("Panorama");
        if ( dataset == null )
        {
            Message.printError("OrthoFromPanoramaAndPointCloud",
                               "Project '" + project.getProjectFileName() + "' does not have a panorama photo dataset");
            return;
        }

        pointCloud = project.getDataSet("PointCloud");
        if ( pointCloud == null )
        {
            Message.printError("OrthoFromPanoramaAndPointCloud",
                               "Project '" + project.getProjectFileName() + "' does not have a point cloud");
            return;
        }

        panoramaCRS = dataset.getDataSetDescription().getCRS();

        // The extent of the panorama dataset, expressed in the ortho CRS, defines the area of the
        // mosaic grid.
        bounds = dataset.getBounds().transformToCRS(panoramaCRS, orthoCRS);

        // Pixel (col,row) maps to world (minX + col*pixelSize, maxY - row*pixelSize), with the
        // origin truncated to whole units. With minX 1000.7, maxY 5000.9 and pixel size 0.05,
        // pixel (100,20) maps to (1005, 4999).
        at = new AffineTransform(pixelSize, 0.0, 0.0, -pixelSize, (int)bounds.getMinX(), (int)bounds.getMaxY());

        Message.print("OrthoFromPanoramaAndPointCloud", "Ortho transform is " + at);
        Message.print("OrthoFromPanoramaAndPointCloud", "Ortho size is (" +
                                                        ((int)(bounds.getSizeX()/pixelSize)) + "x" +
                                                        ((int)(bounds.getSizeY()/pixelSize)) + ")");

        // Create local directory for resulting ortho
        projectDir = new File ( project.getProjectDirectory(), "panorama1_ortho" );
        // The output directory is created once and shared by every photo's intermediate and final
        // files.
        if ( ! projectDir.exists() )
            projectDir.mkdirs();

        vehicleShape = null;
        // The vehicle outline is optional. When vehicle.ovf exists, the first path is the shape,
        // and vehicleAxis.ovf must also exist, with a first part holding at least two coordinates:
        // the centre and a point toward the front.
        trimangleFile = new File ( projectDir, "vehicle.ovf" );
        if ( trimangleFile.exists() )
        {
            ArrayList<SPath> paths;
            SPart part;
            Point2D.Double p1;
            Point2D.Double p2;
            double pan;
            File axisFile;
            AffineTransform shapeTransform;

            paths = new ArrayList<SPath>();

            SPathFile.load ( paths, true, trimangleFile.getPath() );

            vehicleShape = paths.get(0);

            axisFile = new File ( projectDir, "vehicleAxis.ovf" );
            paths.clear();
            SPathFile.load ( paths, false, axisFile.getPath() );

            part = paths.get(0).getPart(0);
            p1 = new Point2D.Double(part.getCoordinate(0).getX(), part.getCoordinate(0).getY() );
            p2 = new Point2D.Double(part.getCoordinate(1).getX(), part.getCoordinate(1).getY() );
            // atan2 with the X difference first measures the axis angle clockwise from +Y. An axis
            // from (0,0) to (1,1) gives π/4.
            pan = Math.atan2(p2.x-p1.x, p2.y-p1.y);

            Message.printDebug("OrthoFromPanoramaAndPointCloud", "Vehicle:" );
            Message.printDebug("OrthoFromPanoramaAndPointCloud", " center: " + p1 );
            Message.printDebug("OrthoFromPanoramaAndPointCloud", " north: " + p2 );
            Message.printDebug("OrthoFromPanoramaAndPointCloud", " pan: " + (pan/3.14*180.0) );

            // Rotate shape so that it is facing north and center on origin
            shapeTransform = new AffineTransform ();
            // Transforms apply last-to-first, so the shape is first moved to put the axis centre
            // at the origin and is then rotated by pan.
            shapeTransform.concatenate(AffineTransform.getRotateInstance(pan));
            shapeTransform.concatenate(AffineTransform.getTranslateInstance(-p1.x, -p1.y));
            vehicleShape.transformAffine(shapeTransform);

            Message.printDebug("OrthoFromPanoramaAndPointCloud", " shape: " + vehicleShape );
        }

        // The panorama buffers are 2048x1024, and the grid is 39x256 with margin 512, an 8-pixel
        // step. All of these are allocated once and reused for every photo. da is the square
        // height tile, and ia holds one color per tile cell.
        borderSize  = 16;
        colorBuffer = new ColorBuffer ( new int[2048*1024], 2048, 1024 );
        depthBuffer = new DepthBuffer ( new float[2048*1024], 2048, 1024 );
        grid        = new TexturePoint[39][256];
        da          = new double[(int)(pointCloudClippingDistance/pixelSize)][(int)(pointCloudClippingDistance/pixelSize)];
        ia          = new int[da.length*da[0].length];
        temp        = new ArrayList<OPoint3D>();
        hull        = new ArrayList<TexturePoint>();
        triangles   = new ArrayList<TextureTriangle>();
        ati         = new ArrayList<AffineTransform>();
        photoFiles  = new ArrayList<String>();
        deleteFiles = new ArrayList<String>();

        // Get the number of panorama objects to process
        itemCount = dataset.getObjectCount();

        if ( pm != null )
            pm.newTask ( Settings.getLanguage("ext_panorama.panorama.ortho.processing","Processing"), 0.0, itemCount );

        processed = 0;

        // Loop through all model definitions
        for ( ModelDefinition md: dataset.getModelDefinitions() )
        {
            // Create model iterator
            mi = new ArrayList<ModelIterator>();

            // Open as iterator
            mi.add ( dataset.getModel(md.getId(), null, true, true, null) );

            // Iterate through the model blocks
            while ( ( model = mi.get(0).nextBlock() ) != null )
            {
                // Loop through all photos
                for ( int i = 0; i < model.getObjectCount(); i++ )
                {
                    // Test if user wants to cancel this process
                    if ( pm != null && pm.shouldCancel() )
                    {
                        Message.printWarning("OrthoFromPanoramaAndPointCloud", "Processing ortho cancelled by user");
                        // break leaves only the loop over the current block. While cancellation
                        // stays requested, each later block stops at its first object, and the
                        // mosaic is still built from the photos finished so far.
                        break;
                    }

                    // Process this photo
                    if ( pm != null )
                    {
                        pm.position(processed);
                        pm.setMessage(Settings.getLanguage("ext_panorama.panorama.ortho.processing","Processing") + " " + (processed+1) + " / " + itemCount);
                    }
                    // The counter advances before the skips below, so objects without a photo or
                    // with errors still move progress forward.
                    processed++;

                    // Get the current SpatialInformation object
                    SpatialInformationObject spatialInformation1 = model.getObject(i);

                    // Wrap object for access through the project
                    ObjectWrapper wrapper = new ObjectWrapper(dataset, md, spatialInformation1);

                    // Get the photo id of the model/object
                    photoId = project.getPhotoId(wrapper);
                    // Object without photo, so continue
                    if(photoId == null)
                    {
                        continue;
                    }
                    // Photo name without extension (used for output)
                    photoName = Files.trimExtension(photoId);

                    PhotoImage pi1 = null;

                    try
                    {
                        // Get photo CRS
                        positionCRS = project.getType().getPhotoLocalCRS(wrapper);

                        // Find photo position
                        position = project.getPhotoPosition3(wrapper, positionCRS);

                        // Calculate photo position on ortho
                        position2 = toPhotoPixel(at, position, positionCRS, orthoCRS, da.length, da[0].length);

                        // Initialize transform for writing ortho photo to drive
                        AffineTransform at2 = new AffineTransform(at);
                        // at2 maps tile pixel (x,y) to the world position of mosaic pixel (x+offX,
                        // y+offY). With offX 800 and pixel size 0.05, tile column 0 lies at minX +
                        // 40.
                        at2.concatenate(AffineTransform.getTranslateInstance(position2.x, position2.y));

                        // Check if ortho photo already exists
                        photoFile = new File(projectDir, "photo_" + photoName + ".png");
                        // A PNG left from an earlier run is reused with its transform and is not
                        // queued for deletion.
                        if ( photoFile.exists() )
                        {
                            ati.add ( at2 );
                            photoFiles.add ( photoFile.getPath() );
                            continue;
                        }

                        // Get a photo access
                        pi1 = project.getType().getPhotoImage(null, wrapper, positionCRS, null, null, null);
                        // Without an image the photo is skipped after an error message; file-based
                        // images are converted to a buffered form before pixels are sampled.
                        if ( pi1 == null )
                        {
                            Message.printError("OrthoFromPanoramaAndPointCloud", "No image found!! (" + photoName + ")" );
                            continue;
                        }
                        else
                        if ( pi1 instanceof PhotoImageFile )
                            pi1 = ((PhotoImageFile)pi1).toBuffered();

                        // Create triangles from point cloud
                        buildTriangleGridFromPointCloud(positionCRS, position, pointCloudClippingDistance, pointCloud, colorBuffer, depthBuffer, grid, 512, borderSize, temp, hull, triangles, orthoCRS );

                        // Write triangles as tin
                        trimangleFile = new File ( projectDir, "tin_" + photoName + ".ovf" );
                        // The triangles are written before colorizing; the file is a temporary one
                        // that is deleted after the mosaic is built.
                        TextureTriangleFileWriter.writeTriangleFile ( trimangleFile.getPath(), orthoCRS, triangles );

                        // Make ortho photo from triangles and photo
                        colorizeFromPhoto ( at2, da.length, da[0].length, da, ia, triangles, orthoCRS, pi1 );

                        // Make buffered image out of ortho photo
                        BufferedImage bi = BufferedImageFactory.createRGBInt(da.length, da[0].length, ia, false);

                        // The tile is centred on the photo position, so the outline drawn at the
                        // image centre sits at the vehicle, rotated by the photo's absolute pan.
                        if ( vehicleShape != null )
                            drawVehicleShape(bi, pixelSize, vehicleShape, PhotoProject.getAbsolutePan(new DataSetObject(wrapper.getDataSet(), wrapper.getModelDefinition(), wrapper.getObject())));

                        // Write it to output drive
                        ImageWriteManager.write ( photoFile.getPath(), bi );

                        // Write georeference
                        String georeferenceFile = GeoreferenceFile.write ( photoFile.getPath(), at2 );

                        // Set CRS of ortho BMP File
                        DataSetCRS.setResourceCRS ( photoFile.getPath(), orthoCRS );

                        // The photo is closed here on success, and pi1 is set to null so the catch
                        // block does not close it again.
                        pi1.close();
                        pi1 = null;

                        // Add ortho photo to list for processing through GroupedImage later
                        ati.add ( at2 );
                        photoFiles.add ( photoFile.getPath() );
                        deleteFiles.add ( trimangleFile.getPath() );
                        deleteFiles.add ( Files.replaceExtension(trimangleFile.getPath(), "ord") );
                        deleteFiles.add ( photoFile.getPath() );
                        deleteFiles.add ( georeferenceFile );
                        deleteFiles.add ( Files.replaceExtension(photoFile.getPath(), "ord") );
                    }
                    catch ( Exception e )
                    {
                        // A failure on one photo is logged and the loop moves on to the next
                        // photo; the photo is closed when it was opened.
                        Message.printError("OrthoFromPanoramaAndPointCloud", e, "Error while processing photo '" + photoName + "'");
                        if ( pi1 != null )
                            pi1.close();
                    }
                }

            }

            // The iterator opened for this model definition is closed after all of its blocks have
            // been read.
            for ( ModelIterator mi1: mi )
                mi1.close();
        }

        if ( pm != null )
            pm.newTask ( Settings.getLanguage("ext_panorama.panorama.ortho.creating","Creating ortho"), 0.0, 0.0 );

        Message.print("OrthoFromPanoramaAndPointCloud", "Creating ortho mosaic from " + photoFiles.size() + " photos");

        Properties prop = new Properties();
        // The mosaic keeps the tile pixel size; "TransparentColor" is passed to the mosaic as 255.
        prop.setProperty ( "FixedPixelSize", "" + pixelSize );
        prop.setProperty ( "TransparentColor", "255" );

        FileImage[] fi = new FileImage[photoFiles.size()];
        for ( int i = 0; i < fi.length; i++ )
            fi[i] = new FileImage(photoFiles.get(i));

        // The parallel lists are copied into arrays, so tile i is placed with transform i.
        AffineTransform[] ata = new AffineTransform[fi.length];
        for ( int i = 0; i < ata.length; i++ )
            ata[i] = ati.get(i);

        // The mosaic is written, georeferenced from its own transform and tagged with the ortho
        // CRS.
        GroupedImage gi = new GroupedImage(fi, ata, 0, prop );
        photoFile = new File(projectDir, "ortho.omi" );
        ImageWriteManager.write(photoFile.getPath(), gi);
        GeoreferenceFile.write ( photoFile.getPath(), gi.getGeoTransform() );
        gi.close ( true );
        DataSetCRS.setResourceCRS(  photoFile.getPath(), orthoCRS );

        Message.print("OrthoFromPanoramaAndPointCloud", "Created the ortho mosaic");

        Message.print("OrthoFromPanoramaAndPointCloud", "Delete " + deleteFiles.size() + " temporary files");

        // Only queued files that still exist are removed, so the per-photo PNGs from this run are
        // gone once the mosaic is written.
        for ( int i = 0; i < deleteFiles.size(); i++ )
        {
            File f = new File(deleteFiles.get(i));
            if(f.exists())
                MappingFileUtil.deleteFile ( f );
        }
    }

    /**
     * Writes, for every panorama object, the textured triangles built from the point cloud around
     * its position into a triangle file in the target CRS. The path is the first panorama file
     * name with its extension replaced by "texmesh.ovf". It uses an 81x256 grid starting at pixel
     * row 170 (rows 170..810, with the window reaching 826). There is no progress reporting and no
     * per-object error handling, so any exception ends the run.
     */
    public static void createTextureMeshes(Project project, Properties properties) throws Exception
    {
        I_DataSet                  dataset;
        I_DataSet                  pointCloud;
        String                 orthoCRS;
        ArrayList<TextureTriangle> triangles;
        ColorBuffer            colorBuffer;
        DepthBuffer            depthBuffer;
        ArrayList<OPoint3D>    temp;
        ArrayList<TexturePoint> hull;
        Model                  model;
        TexturePoint[][]       grid;
        double                 pointCloudClippingDistance;

        Message.print("OrthoFromPanoramaAndPointCloud", "Creating texture meshes with " + properties);

        orthoCRS = properties.getProperty(ORTHO_CRS);

        // Unlike createOrtho, the radius is used as the clipping distance without doubling.
        pointCloudClippingDistance = Double.parseDouble(properties.getProperty(PHOTO_RADIUS));

        dataset = project.getDataSet("Panorama");
        if ( dataset == null )
        {
            Message.printError("OrthoFromPanoramaAndPointCloud",
                               "Project '" + project.getProjectFileName() + "' does not have a panorama photo dataset");
            return;
        }

        pointCloud = project.getDataSet("PointCloud");
        if ( pointCloud == null )
        {
            Message.printError("OrthoFromPanoramaAndPointCloud",
                               "Project '" + project.getProjectFileName() + "' does not have a point cloud");
            return;
        }

        colorBuffer = new ColorBuffer ( new int[2048*1024], 2048, 1024 );
        depthBuffer = new DepthBuffer ( new float[2048*1024], 2048, 1024 );
        grid        = new TexturePoint[81][256];
        temp        = new ArrayList<OPoint3D>();
        hull        = new ArrayList<TexturePoint>();
        triangles   = new ArrayList<TextureTriangle>();

        // Loop through all model definitions
        for ( ModelDefinition md: dataset.getModelDefinitions() )
        {
            // Open as iterator
            ModelIterator mi = dataset.getModel(md.getId(), null, true, true, null);

            // Iterate through the model blocks
            while ( ( model = mi.nextBlock() ) != null )
            {
                // Loop through all photos
                for ( int i = 0; i < model.getObjectCount(); i++ )
                {
                    // Get the current SpatialInformation object
                    SpatialInformationObject spatialInformation = model.getObject(i);

                    // Wrap object for access through the project
                    ObjectWrapper wrapper = new ObjectWrapper(dataset, md, spatialInformation);

                    // Find panorama
                    String panoramaName = project.getType().getPhotoImageFileNames(wrapper, "Panorama")[0];

                    // Get photo CRS
                    String positionCRS = project.getType().getPhotoLocalCRS(wrapper);

                    // Index 0 of the panorama file names requires at least one name per object;
                    // the position is read in the photo's local CRS, which the builder expects.
                    buildTriangleGridFromPointCloud ( positionCRS, project.getPhotoPosition3(wrapper, positionCRS), pointCloudClippingDistance, pointCloud, colorBuffer, depthBuffer, grid, 170, 16, temp, hull, triangles, orthoCRS );

                    String texturePath = Files.replaceExtension(panoramaName, "texmesh.ovf" );
                    TextureTriangleFileWriter.writeTriangleFile(texturePath, orthoCRS, triangles);
                }
            }

            mi.close();
        }
    }

    /**
     * Command-line entry point: it initializes tools from the arguments, checks the license and
     * that the project path exists, then opens the project and runs the action (default
     * createOrtho). The two action checks are independent, so an unknown action does nothing and
     * still reports "Done". Any exception is logged and ends the process with code 1.
     */
    public static void main(String[] arg)
    {
        try
        {
            Properties     p;
            MoMaDataType   type;
            String         action;
            Arguments args;

            args = new Arguments(arg);

            // Initialize database and tools
            Start.init(args);

            Message.print("OrthoFromPanoramaAndPointCloud", "Creating panorama ortho (point cloud) with arguments " + args);

            LicenseManager.assertInhouse();

            if ( ! new File ( args.getValue("project") ).exists() )
            {
                Message.printError("OrthoFromPanoramaAndPointCloud", "Project '" + args.getValue("project") + "' not found");

                Start.exit(2);
            }

            Message.print("OrthoFromPanoramaAndPointCloud", "Opening project '" + args.getValue("project") + "'");

            // Open the mapping project
            type = MoMaDataType.openProject(args.getValue("project"), null, null, null, null, null, null);

            Watermark.setTool(true);

            action = args.getValue("action", "createOrtho");

            if ( action.equals("createOrtho") )
            {
                p = new Properties();
                // The three ortho properties are copied straight from the same-named arguments; a
                // missing pixel size or radius makes createOrtho throw.
                p.setProperty(ORTHO_CRS, args.getValue("OrthoCRS"));
                p.setProperty(ORTHO_PIXELSIZE, args.getValue("OrthoPixelSize"));
                p.setProperty(PHOTO_RADIUS, args.getValue("PhotoRadius"));

                Message.print("OrthoFromPanoramaAndPointCloud", "Ortho properties are " + p);

                createOrtho(type.getProject(), p, null);
            }

            if ( action.equals("createTextureMeshes") )
            {
                p = new Properties();
                // The texture-mesh action reads its CRS from the "TargetCRS" argument and stores
                // it under the ORTHO_CRS key that createTextureMeshes reads.
                p.setProperty(ORTHO_CRS, args.getValue("TargetCRS"));
                p.setProperty(PHOTO_RADIUS, args.getValue("PhotoRadius"));

                Message.print("OrthoFromPanoramaAndPointCloud", "Texture mesh properties are " + p);

                createTextureMeshes(type.getProject(), p);
            }

            Message.print("OrthoFromPanoramaAndPointCloud", "Done");
            Start.exit(0);
        }
        catch(Exception e)
        {
            Message.printError("OrthoFromPanoramaAndPointCloud", e, "Error while creating ortho");
            Start.exit(1);
        }
    }
}
