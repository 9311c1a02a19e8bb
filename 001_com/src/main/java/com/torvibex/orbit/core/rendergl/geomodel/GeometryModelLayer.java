package com.torvibex.orbit.core.rendergl.geomodel;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLProgram;
import com.torvibex.orbit.core.rendergl.graphics.GLShader;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.tool.grid.GridPoint3D;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.UpdateListener;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * A layer drawing a texture (an image, such as a base map) on the tiles of a plane model at the
 * view's ground height. Each frame cuts the plane tiles down to the level whose texels match the
 * screen pixels where each tile is seen (fine near the viewer, coarse far off), lets the texture
 * model bind the image tiles of each visible plane tile, and draws them.
 */
public final class GeometryModelLayer extends ViewLayer {

    /** The sampler prefix of the texture shader. */
    private static final String PREFIX = "color";
    /** The most plane tiles drawn per frame. */
    private static final int MAX_TILES = 256;
    /** The age after which unused image tiles are purged, in seconds. */
    private static final double TILE_AGE = 60.0;
    /** The most times a plane tile is cut in four to draw it. */
    private static final int MAX_CUTS = 10;
    /** The largest distance, in pixels, between where the affine maps of a piece put its middle and where it is seen. */
    private static final double MAX_PIXEL_ERROR = 1.0;

    private final IMapViewer viewer;
    private final String resourceName;
    private final PlaneModel planeModel;
    private final TextureModel colorModel;
    private final TextureModel heightModel;
    private final TextureShader shader;
    private double transparency;
    private GLProgram program;
    private int programInstance;
    private ViewRenderManager renderManager;
    private final UpdateListener repaintListener;

    /**
     * Create a layer.
     * @param viewer The viewer
     * @param resourceName The resource name
     * @param planeModel The plane model
     * @param colorModel The color texture
     * @param heightModel The height texture, or null
     */
    public GeometryModelLayer(IMapViewer viewer, String resourceName, PlaneModel planeModel, TextureModel colorModel, TextureModel heightModel) {
        this.viewer = viewer;
        this.resourceName = resourceName;
        this.planeModel = planeModel;
        this.colorModel = colorModel;
        this.heightModel = heightModel;
        this.shader = new TextureShader(PREFIX, 0, false, true);
        this.transparency = 0.0;
        // Newly loaded image tiles bring a new frame.
        this.repaintListener = new UpdateListener() {
            @Override
            public void gotUpdate(Object source, Object data) {
                if (renderManager != null)
                    renderManager.requestRepaint();
            }
        };
        colorModel.addListener(repaintListener);
    }

    /** Get the viewer. */
    public IMapViewer getViewer() {
        return viewer;
    }

    /** Get the color texture. */
    public TextureModel getColorTextureModel() {
        return colorModel;
    }

    /** Get the height texture, or null. */
    public TextureModel getHeightTextureModel() {
        return heightModel;
    }

    /** Get the CRS the texture is drawn in. */
    public String getDisplayCRS() {
        return planeModel.getCRS();
    }

    /** Get the transparency (0 opaque, 1 invisible). */
    public double getTransparency() {
        return transparency;
    }

    /** Set the transparency (0 opaque, 1 invisible). */
    public void setTransparency(double transparency) {
        this.transparency = Math.max(0.0, Math.min(1.0, transparency));
    }

    @Override
    public String getResourceName() {
        return resourceName;
    }

    @Override
    public DataContentType getDataContentType() {
        return DataContentTypes.DATA;
    }

    @Override
    public CRSSpatialBounds getDataBounds() {
        // The finest plane level is image level 0; its tile grid spans the image.
        int level = planeModel.getLevelCount() - 1;
        Dimension tileSize = planeModel.getLevelTileSize(level);
        double tilesX = (double)colorModel.getTextureImage().getTiledImage(0).getWidth() / tileSize.width;
        double tilesY = (double)colorModel.getTextureImage().getTiledImage(0).getHeight() / tileSize.height;
        AffineTransform transform = planeModel.getLevelTileTransform(level);
        Point2D.Double a = new Point2D.Double(0, 0), b = new Point2D.Double(tilesX, tilesY);
        transform.transform(a, a);
        transform.transform(b, b);
        SpatialBounds bounds = new SpatialBounds();
        bounds.addXY(a.x, a.y);
        bounds.addXY(b.x, b.y);
        return new CRSSpatialBounds(planeModel.getCRS(), bounds);
    }

    @Override
    public RenderRequest prepareToRender(FrameDefinition frameDefinition, GLGraphics g, ViewRenderManager viewRenderManager, ViewDefinition view, Transform3D parentTransform) {
        this.renderManager = viewRenderManager;
        RenderRequest request = new RenderRequest();
        request.view = view;
        request.zMode = 2;
        return request;
    }

    /**
     * Get the program holding the texture shader uniforms for a graphics context.
     */
    private GLProgram getProgram(GLGraphics g) {
        if (program == null || programInstance != g.getInstanceId()) {
            ArrayList<String> vertex = new ArrayList<String>();
            ArrayList<String> fragment = new ArrayList<String>();
            shader.addVertexVariables(vertex);
            shader.addVertexMethods(vertex);
            shader.addFragmentVariables(fragment);
            shader.addFragmentMethods(fragment);
            fragment.add("varying vec2 varying_uv;");
            fragment.add("void main() { gl_FragColor = " + shader.callGetSample("varying_uv") + "; }");
            GLShader vs = g.createShader(GLGraphics.VERTEX_SHADER);
            GLShader fs = g.createShader(GLGraphics.FRAGMENT_SHADER);
            g.compileShaders(vs, vertex, fs, fragment);
            program = g.createProgram();
            g.attachShader(program, vs);
            g.attachShader(program, fs);
            g.linkProgram(program);
            shader.useProgram(g, program);
            programInstance = g.getInstanceId();
        }
        return program;
    }

    @Override
    public void render3D(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        if (!isVisible() || transparency >= 1.0)
            return;
        try {
            drawTiles(g, request.view);
        }
        catch (Exception e) {
            Message.printError("GeometryModelLayer", e, "Error while drawing '" + resourceName + "'");
        }
    }

    private void drawTiles(GLGraphics g, ViewDefinition view) throws Exception {
        ViewProjection projection = view.getProjection();
        String planeCRS = planeModel.getCRS();
        double z = view.getDefaultZ();
        /* The ground area of the view, in the plane CRS: the corner rays reach as far as the farthest corner of the model. */
        SpatialBounds bounds = getDataBounds().getBounds();
        double reach = 0.0;
        for (int i = 0; i < 4; i++) {
            OPoint3D corner = OPoint3D.create();
            corner.setX((i % 2 == 0) ? bounds.getMinX() : bounds.getMaxX());
            corner.setY((i < 2) ? bounds.getMinY() : bounds.getMaxY());
            corner.setZ(z);
            reach = Math.max(reach, CRSTransform.transformPoint(corner, planeCRS, projection.getCRS()).getDistance(projection.getOrigin()));
        }
        SPart footprint = ViewRenderManager.getViewFootprint(projection, z, reach);
        SpatialBounds area = new SpatialBounds();
        for (int i = 0; i < footprint.getCoordinateCount(); i++) {
            Coordinate c = footprint.getCoordinate(i);
            OPoint3D p = OPoint3D.create();
            p.setX(c.getX());
            p.setY(c.getY());
            p.setZ(z);
            OPoint3D t = CRSTransform.transformPoint(p, projection.getCRS(), planeCRS);
            area.addXY(t.getX(), t.getY());
        }
        if (!area.isValid())
            return;
        double worldPerPixel = Math.hypot(area.getMaxX() - area.getMinX(), area.getMaxY() - area.getMinY())
            / Math.max(1.0, Math.hypot(projection.getWidth(), projection.getHeight()));
        /* In perspective, ground nearer in depth than a quarter of the height above it cannot be seen: tiles are cut off there. */
        double near = (projection.getRaster() instanceof ViewRasterPerspective) ? Math.abs(projection.getOrigin().getZ() - z) / 4.0 : Double.NaN;
        /* From the coarsest level over the area, a tile that is seen is cut in four while the texels of the next level are
           not smaller than a pixel at its nearest depth, as long as the tiles stay within MAX_TILES. */
        int[] range = tileRange(0, area);
        if (range == null)
            return;
        ArrayDeque<PlaneTile> queue = new ArrayDeque<PlaneTile>();
        for (int ty = range[1]; ty <= range[3]; ty++)
            for (int tx = range[0]; tx <= range[2]; tx++)
                queue.add(new PlaneTile(planeModel, 0, tx, ty, z, null));
        ArrayList<PlaneTile> tiles = new ArrayList<PlaneTile>();
        while (!queue.isEmpty()) {
            PlaneTile tile = queue.poll();
            double pixel = pixelSize(tile, projection, near, worldPerPixel);
            if (Double.isNaN(pixel))
                continue;
            int level = tile.getLevel() + 1;
            ArrayList<PlaneTile> children = new ArrayList<PlaneTile>();
            if (level < planeModel.getLevelCount() && Math.abs(planeModel.getLevelTileTransform(level).getScaleX()) / planeModel.getLevelTileSize(level).width >= pixel) {
                Dimension count = planeModel.getLevelTileCount(level);
                for (int i = 0; i < 4; i++) {
                    int tx = 2 * tile.getTileX() + i % 2, ty = 2 * tile.getTileY() + i / 2;
                    if (tx < count.width && ty < count.height)
                        children.add(new PlaneTile(planeModel, level, tx, ty, z, tile));
                }
            }
            if (!children.isEmpty() && tiles.size() + queue.size() + children.size() <= MAX_TILES)
                queue.addAll(children);
            else
                tiles.add(tile);
        }
        GLProgram shaderProgram = getProgram(g);
        g.useProgram(shaderProgram);
        ArrayList<GridPoint3D> missing = new ArrayList<GridPoint3D>();
        Graphics2D canvas = (Graphics2D)g.getCanvas().create();
        try {
            canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(1.0 - transparency)));
            canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            /* Clip outlines stay where they are (not moved to pixel positions), so neighbouring pieces meet without a gap. */
            canvas.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            for (PlaneTile tile : tiles)
                if (colorModel.prepareForRenderingTile(tile, pixelSize(tile, projection, near, worldPerPixel), g, shader, missing))
                    drawTile(g, canvas, tile, shaderProgram, projection, near);
        }
        finally {
            canvas.dispose();
            g.useProgram(null);
        }
        if (!missing.isEmpty())
            colorModel.loadTiles(missing);
    }

    /**
     * Write the depths (squared view distances) of the ground: each pixel whose ray meets the plane at
     * the view's ground height within the image, not nearer than where drawTiles cuts the ground off.
     */
    @Override
    public void fillDepthBuffer(RenderRequest request, DepthBuffer depthBuffer) {
        if (!isVisible() || transparency >= 1.0)
            return;
        ViewProjection projection = request.view.getProjection();
        double z = request.view.getDefaultZ();
        SpatialBounds bounds = getDataBounds().getBounds();
        double near = (projection.getRaster() instanceof ViewRasterPerspective) ? Math.abs(projection.getOrigin().getZ() - z) / 4.0 : Double.NaN;
        CRSTransform toPlane = CRSTransform.isNeeded(projection.getCRS(), planeModel.getCRS());
        OLine3D ray = OLine3D.create();
        OPoint3D world = OPoint3D.create(), view = OPoint3D.create();
        for (int y = depthBuffer.getOffsetY(); y < depthBuffer.getOffsetY() + depthBuffer.getHeight(); y++) {
            for (int x = depthBuffer.getOffsetX(); x < depthBuffer.getOffsetX() + depthBuffer.getWidth(); x++) {
                projection.pixelToWorld(x + 0.5, y + 0.5, ray);
                double t = ray.getPointAtZ(z);
                if (!(t > 0.0) || Double.isInfinite(t))
                    continue;
                ray.getPointTo(t, world);
                OPoint3D plane = (toPlane == null) ? world : toPlane.pointTransform(world);
                projection.worldToView(world, view);
                if (bounds.containsXY(plane.getX(), plane.getY()) && !(view.getZ() < near))
                    depthBuffer.addDepth(x, y, view.getSquaredLength());
            }
        }
    }

    /**
     * Get the tile index range (x0, y0, x1, y1) of a level over an area, or null outside the model.
     */
    private int[] tileRange(int level, SpatialBounds area) throws NoninvertibleTransformException {
        AffineTransform inverse = planeModel.getLevelTileTransform(level).createInverse();
        Point2D.Double a = new Point2D.Double(area.getMinX(), area.getMinY());
        Point2D.Double b = new Point2D.Double(area.getMaxX(), area.getMaxY());
        inverse.transform(a, a);
        inverse.transform(b, b);
        Dimension count = planeModel.getLevelTileCount(level);
        int x0 = Math.max(0, (int)Math.floor(Math.min(a.x, b.x))), x1 = Math.min(count.width - 1, (int)Math.floor(Math.max(a.x, b.x)));
        int y0 = Math.max(0, (int)Math.floor(Math.min(a.y, b.y))), y1 = Math.min(count.height - 1, (int)Math.floor(Math.max(a.y, b.y)));
        return (x1 < x0 || y1 < y0) ? null : new int[] {x0, y0, x1, y1};
    }

    /**
     * Get the size of a pixel at the nearest depth of a plane tile, not nearer than the near depth (in Parallel, the
     * view's pixel size over the whole area), or NaN where the tile is not seen.
     */
    private double pixelSize(PlaneTile tile, ViewProjection projection, double near, double worldPerPixel) {
        OBounds3D box = new OBounds3D();
        double depth = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            double[] c = toView(tile, i % 2, i / 2, projection);
            box.addXYZ(c[2], c[3], c[4]);
            depth = Math.min(depth, c[5]);
        }
        if (!projection.isVisible(box, null))
            return Double.NaN;
        return Double.isNaN(near) ? worldPerPixel : projection.getRaster().getPixelSizeAtDistance(Math.max(depth, near));
    }

    private static Point2D.Double uniform2(GLProgram program, String name) {
        float[] v = program.getUniform(PREFIX + name);
        return (v == null || v.length < 2) ? new Point2D.Double(0, 0) : new Point2D.Double(v[0], v[1]);
    }

    /**
     * Get a point of a plane tile as u, v, its world position in the view CRS and its view depth.
     */
    private double[] toView(PlaneTile tile, double u, double v, ViewProjection projection) {
        OPoint3D min = tile.getTileMin(), max = tile.getTileMax();
        OPoint3D p = OPoint3D.create();
        p.setX(min.getX() + u * (max.getX() - min.getX()));
        p.setY(min.getY() + v * (max.getY() - min.getY()));
        p.setZ(min.getZ());
        OPoint3D world = CRSTransform.transformPoint(p, planeModel.getCRS(), projection.getCRS());
        OPoint3D view = OPoint3D.create();
        projection.worldToView(world, view);
        return new double[] {u, v, world.getX(), world.getY(), world.getZ(), view.getZ()};
    }

    /**
     * Draw the image tiles bound by the texture shader on a plane tile: the corner uniforms map the
     * clip rectangle of the tile to positions in the 2x2 grid of bound image tiles.
     */
    private void drawTile(GLGraphics g, Graphics2D canvas, PlaneTile tile, GLProgram shaderProgram, ViewProjection projection, double near) {
        Point2D.Double clipMin = uniform2(shaderProgram, "_clipMin"), clipMax = uniform2(shaderProgram, "_clipMax");
        drawPiece(g, canvas, tile, shaderProgram, projection, near, clipMin.x, clipMin.y, clipMax.x, clipMax.y, 0);
    }

    /**
     * Draw a piece (u0, v0 to u1, v1) of a plane tile: only its part in front of the near depth, cut in
     * four while it reaches behind that depth or its affine maps put it out of place, and left out beside
     * the view.
     */
    private void drawPiece(GLGraphics g, Graphics2D canvas, PlaneTile tile, GLProgram shaderProgram, ViewProjection projection, double near,
        double u0, double v0, double u1, double v1, int cuts) {
        double[][] corners = {toView(tile, u0, v0, projection), toView(tile, u1, v0, projection),
            toView(tile, u1, v1, projection), toView(tile, u0, v1, projection)};
        /* The part in front of the near depth: a corner behind it is replaced by the points where the edges cross it. */
        ArrayList<double[]> front = new ArrayList<double[]>();
        double minDepth = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            double[] a = corners[i], b = corners[(i + 1) % 4];
            minDepth = Math.min(minDepth, a[5]);
            if (!(a[5] < near))
                front.add(a);
            if ((a[5] < near) != (b[5] < near)) {
                double t = (near - a[5]) / (b[5] - a[5]);
                double[] c = new double[6];
                for (int k = 0; k < 6; k++)
                    c[k] = a[k] + t * (b[k] - a[k]);
                front.add(c);
            }
        }
        if (front.size() < 3)
            return;
        /* The part on screen; a piece beside the view is not drawn. */
        Point2D.Double[] screen = new Point2D.Double[front.size()];
        Path2D.Double outline = new Path2D.Double();
        for (int i = 0; i < screen.length; i++) {
            double[] c = front.get(i);
            OPoint3D pixel = OPoint3D.create();
            if (!projection.worldToPixel(new OPoint3D(c[2], c[3], c[4], false), pixel))
                return;
            screen[i] = new Point2D.Double(pixel.getX(), pixel.getY());
            if (i == 0)
                outline.moveTo(pixel.getX(), pixel.getY());
            else
                outline.lineTo(pixel.getX(), pixel.getY());
        }
        if (!outline.getBounds2D().intersects(-1, -1, projection.getWidth() + 2, projection.getHeight() + 2))
            return;
        /* A piece that reaches behind the near depth, or whose middle the affine maps put out of place, is cut in four. */
        if (cuts < MAX_CUTS && (minDepth < near || middleError(tile, projection, u0, v0, u1, v1, screen) > MAX_PIXEL_ERROR)) {
            double um = (u0 + u1) / 2.0, vm = (v0 + v1) / 2.0;
            drawPiece(g, canvas, tile, shaderProgram, projection, near, u0, v0, um, vm, cuts + 1);
            drawPiece(g, canvas, tile, shaderProgram, projection, near, um, v0, u1, vm, cuts + 1);
            drawPiece(g, canvas, tile, shaderProgram, projection, near, u0, vm, um, v1, cuts + 1);
            drawPiece(g, canvas, tile, shaderProgram, projection, near, um, vm, u1, v1, cuts + 1);
            return;
        }
        /* The triangles of a fan over the part, each with the affine map from image tile grid positions to the screen of its corners. */
        Point2D.Double tileSize = uniform2(shaderProgram, "_tileSize");
        Point2D.Double[] grid = new Point2D.Double[screen.length];
        for (int i = 0; i < grid.length; i++)
            grid[i] = toGrid(shaderProgram, front.get(i)[0], front.get(i)[1]);
        for (int i = 1; i + 1 < screen.length; i++) {
            Point2D.Double[] t = {grid[0], grid[i], grid[i + 1], screen[0], screen[i], screen[i + 1]};
            double t1x = t[1].x - t[0].x, t1y = t[1].y - t[0].y, t2x = t[2].x - t[0].x, t2y = t[2].y - t[0].y;
            double det = t1x * t2y - t2x * t1y;
            if (Math.abs(det) < 1e-12)
                continue;
            double s1x = t[4].x - t[3].x, s1y = t[4].y - t[3].y, s2x = t[5].x - t[3].x, s2y = t[5].y - t[3].y;
            double m00 = (s1x * t2y - s2x * t1y) / det, m01 = (s2x * t1x - s1x * t2x) / det;
            double m10 = (s1y * t2y - s2y * t1y) / det, m11 = (s2y * t1x - s1y * t2x) / det;
            AffineTransform gridToScreen = new AffineTransform(m00, m10, m01, m11,
                t[3].x - m00 * t[0].x - m01 * t[0].y, t[3].y - m10 * t[0].x - m11 * t[0].y);
            Path2D.Double triangle = new Path2D.Double();
            triangle.moveTo(t[3].x, t[3].y);
            triangle.lineTo(t[4].x, t[4].y);
            triangle.lineTo(t[5].x, t[5].y);
            triangle.closePath();
            drawImageTiles(g, canvas, shaderProgram, gridToScreen, triangle, tileSize);
        }
    }

    /**
     * Get the distance in pixels between where the two triangles of a piece (its corners on screen) put
     * the middle of the piece and where it is seen.
     */
    private double middleError(PlaneTile tile, ViewProjection projection, double u0, double v0, double u1, double v1, Point2D.Double[] screen) {
        double[] c = toView(tile, (u0 + u1) / 2.0, (v0 + v1) / 2.0, projection);
        OPoint3D pixel = OPoint3D.create();
        if (!projection.worldToPixel(new OPoint3D(c[2], c[3], c[4], false), pixel))
            return Double.POSITIVE_INFINITY;
        return Math.hypot(pixel.getX() - (screen[0].x + screen[2].x) / 2.0, pixel.getY() - (screen[0].y + screen[2].y) / 2.0);
    }

    /**
     * Get the image tile grid position of a tile point, as the shader does: the corner uniforms
     * mixed over the clip rectangle, whose top is the maximum V.
     */
    private static Point2D.Double toGrid(GLProgram shaderProgram, double u, double v) {
        Point2D.Double clipMin = uniform2(shaderProgram, "_clipMin"), clipMax = uniform2(shaderProgram, "_clipMax");
        Point2D.Double cTL = uniform2(shaderProgram, "_cornerTL"), cTR = uniform2(shaderProgram, "_cornerTR");
        Point2D.Double cBL = uniform2(shaderProgram, "_cornerBL"), cBR = uniform2(shaderProgram, "_cornerBR");
        double x = (u - clipMin.x) / (clipMax.x - clipMin.x), y = (v - clipMin.y) / (clipMax.y - clipMin.y);
        double topX = cTL.x + x * (cTR.x - cTL.x), topY = cTL.y + x * (cTR.y - cTL.y);
        double bottomX = cBL.x + x * (cBR.x - cBL.x), bottomY = cBL.y + x * (cBR.y - cBL.y);
        return new Point2D.Double(bottomX + y * (topX - bottomX), bottomY + y * (topY - bottomY));
    }

    /**
     * Draw the bound image tiles within a part of a plane tile, placed by a map from image tile grid
     * positions to the screen.
     */
    private void drawImageTiles(GLGraphics g, Graphics2D canvas, GLProgram shaderProgram, AffineTransform gridToScreen, Shape part, Point2D.Double tileSize) {
        String[] names = {"TL", "TR", "BL", "BR"};
        for (int q = 0; q < 4; q++) {
            Point2D.Double size = uniform2(shaderProgram, "_textureSize" + names[q]);
            GLTexture texture = g.getBoundTexture(q);
            if (size.x <= 0.0 || texture == null || tileSize.x <= 0.0 || tileSize.y <= 0.0)
                continue;
            int ox = q % 2, oy = q / 2;
            /* The texels of this image tile cover grid positions offset..offset+1. */
            AffineTransform texelToScreen = new AffineTransform(gridToScreen);
            texelToScreen.translate(ox, oy);
            texelToScreen.scale(1.0 / tileSize.x, 1.0 / tileSize.y);
            Area clip = new Area(part);
            clip.intersect(new Area(gridToScreen.createTransformedShape(new java.awt.geom.Rectangle2D.Double(ox, oy, 1, 1))));
            Graphics2D tg = (Graphics2D)canvas.create();
            try {
                tg.clip(clip);
                tg.drawImage(texture.getImage(), texelToScreen, null);
            }
            finally {
                tg.dispose();
            }
        }
    }

    @Override
    public void doGarbageCollect(ViewRenderManager viewRenderManager) {
        colorModel.purgeOldTiles(TILE_AGE);
    }

    @Override
    public void resetGL(GLGraphics g) {
        if (g != null)
            colorModel.closeLayer(g);
        program = null;
    }

    @Override
    public void close(GLGraphics g) {
        resetGL(g);
        colorModel.removeListener(repaintListener);
    }
}
