/*
 * Builds a textured, draped terrain mesh from either a triangle file or a height raster, and
 * supplies it to the GL view pipeline. The constructor calls load(), which reads triangles in one
 * CRS, reprojects them if needed and maps each vertex to texture coordinates in the companion
 * image. It then groups the triangles into object blocks in an ObjectPool centred on the mesh and
 * resolves the ready promise. Each frame, prepareToRender advances the background texture load and
 * requests repaints until the texture is ready. render3D draws nothing until that point.
 */
package com.torvibex.orbitx.mesh.rendergl;

import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OTriangle3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.image.ImageTexture;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.mesh.TexturePoint;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.images.FileImageMR;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * <b>Renders a draped mesh (GL implementation)</b><br><br>
**/

public final class DrapeMeshLayer extends ViewLayer
{
    private String resourceName;
    /**
     * CRS in which the stored triangles, bounds and object pool are expressed. For a raster source
     * this is the image's CRS, so height samples may be reprojected into it.
     */
    private String triangleCrs;
    /**
     * Extent of the vertices of accepted triangles only; triangles rejected by the texture-bounds
     * test never widen it.
     */
    private SpatialBounds bounds;
    /**
     * Triangles that passed the texture test, each vertex carrying a face normal and a texture
     * coordinate scaled to the image size.
     */
    private ArrayList<TextureTriangle> textureTriangles;
    private ArrayList<ObjectBlock> objectBlocks;
    /**
     * Holds the object blocks built in load(); prepareToRender hands it to each RenderRequest.
     */
    private ObjectPool objectPool;
    /**
     * Resolved at the end of load(). load() runs inside the constructor, so the promise is already
     * resolved by the time a caller receives the layer; if load() throws, the constructor throws
     * instead.
     */
    private APromise<ViewLayer> ready;
    private ModifierSet modifiers;
    /**
     * Drape image that loads in the background; its isReady() state gates render3D and drives the
     * repaint requests in prepareToRender.
     */
    private ImageTexture imageTexture;
    private TextureMeshRenderer renderer;

    /**
     * This is used to check if a resource is intended for this layer
    **/

    public static boolean isDrapeMeshResource(String name)
    {
        if(name == null)
        {
            return false;
        }

        // These two suffixes are exactly the ones load() branches on; any other name would make
        // the constructor throw.
        if(name.endsWith(".drapemesh.ovf"))
        {
            return true;
        }

        if(name.endsWith(".draperaster.omi"))
        {
            return true;
        }

        return false;
    }

    public DrapeMeshLayer(String resourceName, ModifierSet modifiers)
        throws Exception
    {
        this.resourceName = resourceName;
        // A null modifier set is replaced by an empty one, so modifiers is never null when copied
        // into a RenderRequest.
        if(modifiers == null)
        {
            modifiers = new ModifierSet();
        }

        this.modifiers = modifiers;
        ready = new APromise<ViewLayer>();
        renderer = new TextureMeshRenderer();

        // load() runs last because it depends on resourceName, ready and modifiers already being
        // set.
        load();
    }

    public final APromise<ViewLayer> isReady()
    {
        return ready;
    }

    /**
     * Turns a height raster into a triangulated surface and appends it to triangles. A coarser
     * pyramid level is chosen so that the grid stays near 500 pixels per side. Each 2x2 block of
     * neighbouring samples becomes two triangles. A cell that has one missing height becomes one
     * triangle, and a cell with two or more missing heights is dropped.
     */
    private static void readRasterTriangles(String filename,
        ArrayList<OTriangle3D> triangles)
        throws Exception
    {
        Message.print("DrapeMeshLayer", "Reading raster height file '" + filename + "'");

        FileImageMR fim = new FileImageMR(filename);
        ImageSampleRaster isr = null;
        try
        {

        Double invalidZ = fim.getColorModel().getMissingValue();
        // Heights equal to this value mark missing samples; the later per-cell test compares
        // against it.
        if(invalidZ == null)
        {
            // Default 'nodata' value is -9999
            invalidZ = -9999.0;
        }

        Message.print("DrapeMeshLayer", "The invalid Z is " + invalidZ);

        // Set the level and dimensions
        int w = fim.getWidth();
        int h = fim.getHeight();

        int level = 0;
        // Halves both sides until each is at most 500 or the last pyramid level is reached.
        // Example: 2000x1200 with enough levels gives 1000x600 at level 1, then 500x300 at level
        // 2, so scale is 4. Integer division rounds down, so 1001 becomes 500.
        while(w > 500 || h > 500)
        {
            if(level >= fim.getLevelCount() - 1)
            {
                break;
            }

            w /= 2;
            h /= 2;
            level++;
        }

        int scale = 1 << level;

        Message.print("DrapeMeshLayer", "Level count is " + fim.getLevelCount());
        Message.print("DrapeMeshLayer", "Level " + level);
        Message.print("DrapeMeshLayer", "Size " + w + "," + h);

        // Set the geotransform as a function of the scale
        AffineTransform geotransform = GeoreferenceFile.read(filename);
        if(geotransform == null)
        {
            geotransform = fim.getGeoTransform();
        }

        // AffineTransform.scale applies the scaling to the input first. A pixel (x, y) at the
        // chosen level therefore lands where full-resolution pixel (x*scale, y*scale) would.
        geotransform.scale(scale, scale);

        Message.print("DrapeMeshLayer", "Georeference is " + geotransform);

        // Read the pixels
        Message.print("DrapeMeshLayer", "Reading (" + w + "," + h + ") pixels from level " + level);

        isr = fim.grabLevel(level, 0, 0, w, h);

        int dt = isr.getSampleModel().getSampleDataType();

        RasterCursor rc = isr.createCursor();

        // Row-major height grid; sample (x, y) sits at y*w + x, so with w = 500 the pixel (3, 2)
        // is index 1003.
        double[] zValues = new double[w * h];

        for(int y = 0; y < h; y++)
        {
            // The cursor is repositioned at the start of each row and then stepped once per pixel
            // with next().
            rc.setPosition(0, y);

            for(int x = 0; x < w; x++)
            {
                double v = 0.0;
                // The sample type code selects which typed accessor reads band 0. A code matching
                // none of these branches leaves the height at 0.0.
                if(dt == 108)
                {
                    v = isr.getFloat4(rc, 0);
                }
                else if(dt == 109)
                {
                    v = isr.getFloat8(rc, 0);
                }
                else if(dt == 102 || dt == 103)
                {
                    v = isr.getInt1(rc, 0);
                }
                else if(dt == 104 || dt == 105)
                {
                    v = isr.getInt2(rc, 0);
                }
                else if(dt == 106 || dt == 107)
                {
                    v = isr.getInt4(rc, 0);
                }

                zValues[y * w + x] = v;
                rc.next();
            }
        }

        Point2D.Double geoPoint = new Point2D.Double();

        // Create triangles
        for(int y = 0; y < h - 1; y++)
        {
            // Loops stop one short of the width and height because each cell also reads its right
            // and lower neighbours. A full w x h grid yields up to 2(w-1)(h-1) triangles; for
            // 500x300 that is 298,402.
            for(int x = 0; x < w - 1; x++)
            {
                // Cell corners: p0 is (x,y), p1 is (x+1,y), p2 is (x,y+1) and p3 is (x+1,y+1),
                // each mapped to world XY through the scaled geotransform.
                double z0 = zValues[y * w + x];
                double z1 = zValues[y * w + x + 1];
                double z2 = zValues[(y + 1) * w + x];
                double z3 = zValues[(y + 1) * w + x + 1];

                geoPoint.x = x;
                geoPoint.y = y;
                geotransform.transform(geoPoint, geoPoint);
                OPoint3D p0 = new OPoint3D(geoPoint.x, geoPoint.y, z0, false);

                geoPoint.x = x + 1;
                geoPoint.y = y;
                geotransform.transform(geoPoint, geoPoint);
                OPoint3D p1 = new OPoint3D(geoPoint.x, geoPoint.y, z1, false);

                geoPoint.x = x;
                geoPoint.y = y + 1;
                geotransform.transform(geoPoint, geoPoint);
                OPoint3D p2 = new OPoint3D(geoPoint.x, geoPoint.y, z2, false);

                geoPoint.x = x + 1;
                geoPoint.y = y + 1;
                geotransform.transform(geoPoint, geoPoint);
                OPoint3D p3 = new OPoint3D(geoPoint.x, geoPoint.y, z3, false);

                // Set-up a specific winding such that the
                // calculated normal points up (to the +Z)

                int bad = 0;
                // Counts corners whose height equals the missing value, which decides how much of
                // the cell survives.
                if(invalidZ != null)
                {
                    if(p0.getZ() == invalidZ)
                    {
                        bad++;
                    }

                    if(p1.getZ() == invalidZ)
                    {
                        bad++;
                    }

                    if(p2.getZ() == invalidZ)
                    {
                        bad++;
                    }

                    if(p3.getZ() == invalidZ)
                    {
                        bad++;
                    }
                }

                // No missing corner: the cell is split along the p1-p2 diagonal into two
                // triangles.
                if(bad == 0)
                {
                    triangles.add(new OTriangle3D(p0, p2, p1));
                    triangles.add(new OTriangle3D(p1, p2, p3));
                }
                else if(bad == 1)
                {
                    // One missing corner: the triangle made of the other three corners is kept.
                    // The vertex order follows the same winding as the full-cell case.
                    if(p0.getZ() == invalidZ)
                    {
                        triangles.add(new OTriangle3D(p1, p2, p3));
                    }
                    else if(p1.getZ() == invalidZ)
                    {
                        triangles.add(new OTriangle3D(p0, p2, p3));
                    }
                    else if(p2.getZ() == invalidZ)
                    {
                        triangles.add(new OTriangle3D(p0, p3, p1));
                    }
                    else if(p3.getZ() == invalidZ)
                    {
                        triangles.add(new OTriangle3D(p0, p2, p1));
                    }
                }
            }
        }

        Message.print("DrapeMeshLayer", "Read " + triangles.size() + " triangles");
        }
        finally
        {
            // Runs on success and on failure alike, so the sample raster and the image file are
            // closed even when reading throws.
            if(isr != null)
            {
                isr.close();
            }
            fim.close(true);
        }
    }

    /**
     * Accepts pixel coordinates in the half-open range [0, width) x [0, height). A point exactly
     * on the right or bottom edge counts as outside.
     */
    private static boolean isInside(Point2D.Double p, Dimension d)
    {
        if(p.x < 0.0)
        {
            return false;
        }

        if(p.x >= d.width)
        {
            return false;
        }

        if(p.y < 0.0)
        {
            return false;
        }

        if(p.y >= d.height)
        {
            return false;
        }

        return true;
    }

    private void load()
        throws Exception
    {
        // Filled in the source CRS; the local triangleCrs below names that source CRS, while the
        // field names the output CRS.
        ArrayList<OTriangle3D> triangles = new ArrayList<OTriangle3D>();

        // Start reading the triangles

        String triangleCrs = null;
        String imageFilename = null;

        if(resourceName.endsWith(".drapemesh.ovf"))
        {
            triangleCrs = TriangleFileReader.readTriangleFile(resourceName, triangles);
            this.triangleCrs = triangleCrs;
            imageFilename = resourceName.replace(".drapemesh.ovf", ".omi");
        }
        else if(resourceName.endsWith(".draperaster.omi"))
        {
            // For a raster source, the heights come in the raster's own CRS while the output uses
            // the image's CRS. When the two differ, the loop below reprojects every vertex.
            triangleCrs = DataSetCRS.getResourceCRS(resourceName);

            readRasterTriangles(resourceName, triangles);

            imageFilename = resourceName.replace(".draperaster.omi", ".omi");
            this.triangleCrs = DataSetCRS.getResourceCRS(imageFilename);

            Message.print("DrapeMeshLayer", "Triangle CRS is " + this.triangleCrs);
        }
        else
        {
            throw new RuntimeException("DrapeMeshLayer : Invalid drape filename '" +
                resourceName + "'");
        }

        Message.print("DrapeMeshLayer", "Triangle CRS is " + triangleCrs);

        // Start loading the image file

        Message.print("DrapeMeshLayer", "Reading drape image '" + imageFilename + "'");

        // The image is opened asynchronously and wrapped as a texture; its size is read right away
        // to scale texture coordinates.
        TiledImageSet tis = TiledImageFactory.getImageReader(imageFilename)
            .openFileAsync(imageFilename);
        imageTexture = new ImageTexture(tis, 0);

        // The Image Texture is loaded in the background

        Dimension d = new Dimension(imageTexture.getImageWidth(), imageTexture.
            getImageHeight());

        Message.print("DrapeMeshLayer", "Image size is " + d);

        double ft_width = 0.0 + d.width;
        double ft_height = 0.0 + d.height;

        // The georeference maps image pixels to world coordinates; it is inverted so that world XY
        // maps back to pixel positions.
        AffineTransform at = GeoreferenceFile.readAsync(imageFilename).waitFor();

        Message.print("DrapeMeshLayer", "Image geotransform is " + at);

        at = at.createInverse();

        // Start filling the triangles into locations

        textureTriangles = new ArrayList<TextureTriangle>(); ;
        bounds = new SpatialBounds();

        // For triangle files both names hold the same CRS, so vertices are only reprojected on the
        // raster path when its CRS differs from the image's.
        boolean toBeTransformed = !this.triangleCrs.equals(triangleCrs);

        int reject = 0;

        for(OTriangle3D st : triangles)
        {
            OPoint3D p0 = st.getPoint0();
            OPoint3D p1 = st.getPoint1();
            OPoint3D p2 = st.getPoint2();

            if(toBeTransformed)
            {
                // Transform to the output CRS as we read in the triangle

                p0 = CRSTransform.transformPoint(p0, triangleCrs, this.triangleCrs);
                p1 = CRSTransform.transformPoint(p1, triangleCrs, this.triangleCrs);
                p2 = CRSTransform.transformPoint(p2, triangleCrs, this.triangleCrs);
            }

            OPoint3D v0 = p1.subtract(p0);
            OPoint3D v1 = p2.subtract(p0);
            // Face normal from the cross product of two edges, scaled to unit length; all three
            // vertices share it, so each triangle is shaded flat.
            OPoint3D normal = v0.crossProduct(v1).setLength(1.0);

            // Flipping makes every normal face +Z regardless of vertex order.
            if(normal.getZ() < 0)
            {
                // Make the normal's Z always point upwards

                normal = normal.scale( -1);
            }

            Point2D.Double fp0 = new Point2D.Double(p0.getX(), p0.getY());
            at.transform(fp0, fp0);

            // A triangle is discarded as soon as any vertex maps outside the image, so the drape
            // never samples beyond the texture.
            if(!isInside(fp0, d))
            {
                reject++;
                continue;
            }

            Point2D.Double fp1 = new Point2D.Double(p1.getX(), p1.getY());
            at.transform(fp1, fp1);

            if(!isInside(fp1, d))
            {
                reject++;
                continue;
            }

            Point2D.Double fp2 = new Point2D.Double(p2.getX(), p2.getY());
            at.transform(fp2, fp2);

            if(!isInside(fp2, d))
            {
                reject++;
                continue;
            }

            // Texture coordinates are pixel positions divided by image size. Example: pixel x 250
            // in a 1000-wide image gives u = 0.25.
            TexturePoint tp0 = new TexturePoint(p0, normal, new OPoint2D(fp0.getX() / ft_width,
                fp0.getY() / ft_height, false), 0);
            TexturePoint tp1 = new TexturePoint(p1, normal, new OPoint2D(fp1.getX() / ft_width,
                fp1.getY() / ft_height, false), 0);
            TexturePoint tp2 = new TexturePoint(p2, normal, new OPoint2D(fp2.getX() / ft_width,
                fp2.getY() / ft_height, false), 0);

            textureTriangles.add(new TextureTriangle(tp0, tp1, tp2));

            // Bounds grow only from kept triangles; their centre becomes the model origin for
            // blocks and pool.
            bounds.addPoint(p0);
            bounds.addPoint(p1);
            bounds.addPoint(p2);
        }

        Message.print("DrapeMeshLayer", "Rejected " + reject + " triangles");
        Message.print("DrapeMeshLayer", "Read " + textureTriangles.size() + " triangles (crs " + this.triangleCrs + ")");

        // Note the triangle is already transformed into the output CRS

        OPoint3D modelOrigin = OPoint3D.fromCoordinate(bounds.getCenter3D(), false);

        Message.print("DrapeMeshLayer", "Object origin is " + modelOrigin);

        // Assign contents to each block

        ArrayList<ArrayList<TextureTriangle>> textureTriangleBlocks;
        // Splits the triangles into groups, passing 2000 to groupTriangles; each group becomes one
        // object block indexed by its position.
        textureTriangleBlocks = TextureTriangle.groupTriangles(
            textureTriangles, 2000);

        objectBlocks = new ArrayList<ObjectBlock>();
        for(int i = 0; i < textureTriangleBlocks.size(); i++)
        {
            objectBlocks.add(TextureMeshRenderer.createObjectBlock(
                i, textureTriangleBlocks.get(i), modelOrigin));
        }

        // The per-block average is logged as 0 when there are no blocks, avoiding division by
        // zero.
        Message.print("DrapeMeshLayer", "Grouped triangles into " +
            textureTriangleBlocks.size() + " object blocks (" +
            (textureTriangleBlocks.isEmpty() ? 0 : textureTriangles.size() / textureTriangleBlocks.size()) +
            " per block)");

        // Create object pool

        objectPool = new ObjectPool(
            this.triangleCrs, modelOrigin,
            7938, ObjectFormat.
            getObjectSize(7938));

        // Every block is registered with the pool, which later lists them as data blocks and is
        // handed to renderers.
        for(ObjectBlock block : objectBlocks)
        {
            objectPool.addBlock(block);
        }

        Message.print("DrapeMeshLayer", "Created object pool");

        // Prepare the CRS for the area covered by the mesh

        CRSFactory2.prepareForArea(this.triangleCrs, bounds.getRectangle(), resourceName);

        // Resolved only after the pool and CRS preparation are complete, so users of the promise
        // see a fully built layer.
        ready.resolve(this);
    }

    /**
     * Releases the GL resources of the texture and the renderer, then drops the object pool.
     */
    public final void close(GLGraphics gl)
    {
        if(imageTexture != null)
        {
            imageTexture.close(gl);
            imageTexture = null;
        }

        if(renderer != null)
        {
            renderer.close(gl);
            renderer = null;
        }

        objectPool = null;
    }

    public final String getResourceName()
    {
        return resourceName;
    }

    public final DataContentType getDataContentType()
    {
        return DataContentTypes.TIN;
    }

    public final CRSSpatialBounds getDataBounds()
    {
        // Pairs the output CRS with the extent of kept triangles.
        return new CRSSpatialBounds(triangleCrs, bounds);
    }

    public final ArrayList<DataBlock> getDataBlocks()
    {
        return objectPool.listDataBlocks();
    }

    public final void doGarbageCollect(ViewRenderManager vrm)
    {
        // Nothing to do
    }

    /**
     * Passes the GL reset on to both the texture and the renderer.
     */
    public final void resetGL(GLGraphics gl)
    {
        imageTexture.resetGL(gl);
        renderer.resetGL(gl);
    }

    /**
     * Builds the request for this frame from the view, the pool and the modifiers. While the
     * texture is still loading, one step of loading work is done on the GL thread and a repaint is
     * requested, so frames keep coming until the texture is ready.
     */
    public final RenderRequest prepareToRender(FrameDefinition fd,
        GLGraphics gl, ViewRenderManager vrm, ViewDefinition viewDef,
        Transform3D screenToView)
    {
        RenderRequest rr = new RenderRequest();
        rr.view = viewDef;
        rr.objectPool = objectPool;
        rr.modifiers = modifiers;

        boolean busy = false;

        if(imageTexture != null)
        {
            if(!imageTexture.isReady())
            {
                busy = true;
                imageTexture.doSomeWork(gl);
            }
        }

        // The renderer prepares even while the texture is loading; only drawing in render3D waits
        // for the texture.
        renderer.prepareToRender(fd, gl, vrm, rr);

        if(busy)
        {
            vrm.requestRepaint();
        }

        return rr;
    }

    public final void render3D(GLGraphics gl, ViewRenderManager vrm,
        RenderRequest rr)
    {
        // Draws nothing until the texture has finished loading; the repaints requested in
        // prepareToRender bring the view back here.
        if(!imageTexture.isReady())
        {
            return;
        }

        renderer.render(gl, vrm, rr, imageTexture);
    }

    /**
     * Depth and normal queries are answered by TextureMeshRenderer from the request alone, without
     * the texture state.
     */
    public final void fillDepthBuffer(RenderRequest rr, DepthBuffer db)
    {
        TextureMeshRenderer.fillDepthBuffer(rr, db);
    }

    public final void getObjectNormals(RenderRequest rr, int contributingClientId,
        int objectId, ArrayList<OLine3D> normals)
    {
        TextureMeshRenderer.getObjectNormals(rr, contributingClientId, objectId, normals);
    }

}
