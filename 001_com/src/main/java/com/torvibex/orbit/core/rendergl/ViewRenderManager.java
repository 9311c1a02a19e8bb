package com.torvibex.orbit.core.rendergl;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.rendergl.graphics.GLBuffer;
import com.torvibex.orbit.core.rendergl.graphics.GLComponent;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import javax.swing.SwingUtilities;

/**
 * Renders the layers of a 3D view into frames, and keeps the state the layers share during a frame
 * (render mode, frame time, hotspots, uploaded blocks). It also creates the GL matrices of a view.
 */
public class ViewRenderManager {

    /** The depth range used when the layers give none. */
    private static final double DEFAULT_NEAR = 0.1;
    private static final double DEFAULT_FAR = 100000.0;
    /** The farthest ground distance of a view footprint. */
    private static final double MAX_FOOTPRINT_DISTANCE = 5000.0;

    private final GLComponent component;
    private ViewLayerList layerList;
    private ViewDefinition viewDefinition;
    private String renderMode;
    private final long startTime;
    private double frameTime;
    private boolean fastRender;
    private final DisplayHotspotList hotspots;
    private SPart photoFootprint;
    private String activeFunctionName;
    private boolean viewCursorVisible;
    private Object displaySurface;
    private GLGraphics lastFrameGL;
    private DepthBuffer depthBuffer;
    private boolean repaintRequested;
    private boolean frameLoadingData;
    private final IdentityHashMap<ObjectBlock, BufferedDataBlock> bufferedBlocks;
    private Color background;

    /**
     * Create a manager.
     * @param component The component showing the frames, or null to render off screen
     * @param layerList The layers
     */
    public ViewRenderManager(GLComponent component, ViewLayerList layerList) {
        this.component = component;
        this.layerList = layerList;
        this.renderMode = "3d";
        this.startTime = System.nanoTime();
        this.frameTime = 0.0;
        this.hotspots = new DisplayHotspotList();
        this.bufferedBlocks = new IdentityHashMap<ObjectBlock, BufferedDataBlock>();
        this.background = Color.BLACK;
    }

    /* State. */

    /** Get the component showing the frames (null off screen). */
    public GLComponent getComponent() {
        return component;
    }

    /** Get the layers. */
    public ViewLayerList getLayerList() {
        return layerList;
    }

    /** Set the layers. */
    public void setLayerList(ViewLayerList layerList) {
        this.layerList = layerList;
    }

    /** Get the view of the last or coming frame. */
    public ViewDefinition getViewDefinition() {
        return viewDefinition;
    }

    /** Set the view to render. */
    public void setViewDefinition(ViewDefinition viewDefinition) {
        this.viewDefinition = viewDefinition;
    }

    /** Get the render mode ("2d", "3d", "photo_..."). */
    public String getRenderMode() {
        return renderMode;
    }

    /** Set the render mode. */
    public void setRenderMode(String renderMode) {
        this.renderMode = renderMode;
    }

    /** Set the background color of the frames. */
    public void setBackground(Color background) {
        this.background = background;
    }

    /** Get the time of the current frame, in seconds since the manager was created. */
    public double getFrameTime() {
        return frameTime;
    }

    /** Check if the frame is a fast (interactive) one, which skips costly work. */
    public boolean isFastRender() {
        return fastRender;
    }

    /** Set whether the coming frames are fast ones. */
    public void setFastRender(boolean fastRender) {
        this.fastRender = fastRender;
    }

    /** Get the hotspots the layers registered in the last frame. */
    public DisplayHotspotList getDisplayHotspotList() {
        return hotspots;
    }

    /** Get the ground footprint of the shown photo, or null. */
    public SPart getPhotoFootprint() {
        return photoFootprint;
    }

    /** Set the ground footprint of the shown photo. */
    public void setPhotoFootprint(SPart photoFootprint) {
        this.photoFootprint = photoFootprint;
    }

    /** Get the name of the active viewer function, or null. */
    public String getActiveFunctionName() {
        return activeFunctionName;
    }

    /** Set the name of the active viewer function. */
    public void setActiveFunctionName(String activeFunctionName) {
        this.activeFunctionName = activeFunctionName;
    }

    /** Check if the mouse cursor is in the view. */
    public boolean isViewCursorVisible() {
        return viewCursorVisible;
    }

    /** Set whether the mouse cursor is in the view. */
    public void setViewCursorVisible(boolean viewCursorVisible) {
        this.viewCursorVisible = viewCursorVisible;
    }

    /** Get the display surface (mono or stereo) of the viewer, or null. */
    public Object getDisplaySurface() {
        return displaySurface;
    }

    /** Set the display surface of the viewer. */
    public void setDisplaySurface(Object displaySurface) {
        this.displaySurface = displaySurface;
    }

    /** Get the graphics of the last frame, or null before the first frame. */
    public GLGraphics getLastFrameGL() {
        return lastFrameGL;
    }

    /** Get the depths (squared view distances) the layers wrote for the last frame, or null before the first frame. */
    public DepthBuffer getDepthBuffer() {
        return depthBuffer;
    }

    /** Check if a repaint was requested since the last frame. */
    public boolean isRepaintRequested() {
        return repaintRequested;
    }

    /**
     * Request a new frame: with a component and a view, it is rendered on the event thread.
     */
    public void requestRepaint() {
        boolean schedule;
        synchronized (this) {
            schedule = !repaintRequested && component != null && viewDefinition != null;
            repaintRequested = true;
        }
        if (schedule)
            SwingUtilities.invokeLater(this::renderFrame);
    }

    /** Check if the last frame left out layers that were still loading their data. */
    public boolean isFrameLoadingData() {
        return frameLoadingData;
    }

    /**
     * Set the stereo mode of the view: 0 for a single view, another mode for a stereo pair of views;
     * the view is drawn again.
     */
    public void setStereoMode(int stereoMode) {
        if (viewDefinition != null)
            viewDefinition.setStereo(stereoMode != 0);
        requestRepaint();
    }

    /* Frames. */

    /**
     * Render the current view at the component size and show the frame.
     */
    public void renderFrame() {
        if (component == null || viewDefinition == null)
            return;
        BufferedImage frame = render(viewDefinition, component.getWidth(), component.getHeight());
        component.setFrame(frame);
    }

    /**
     * Render a frame of a view: every layer is prepared, then drawn in the background, 3D,
     * foreground and canvas passes, then writes its depths to the depth buffer of the frame, then
     * is garbage collected.
     * @param view The view
     * @param width The frame width
     * @param height The frame height
     * @return The frame
     */
    public BufferedImage render(ViewDefinition view, int width, int height) {
        synchronized (this) {
            repaintRequested = false;
        }
        this.viewDefinition = view;
        this.frameTime = (System.nanoTime() - startTime) / 1.0e9;
        this.hotspots.clear();
        /* Keep the graphics (and its textures) while the size stays. */
        if (lastFrameGL == null || lastFrameGL.getWidth() != Math.max(1, width) || lastFrameGL.getHeight() != Math.max(1, height)) {
            if (lastFrameGL != null)
                resetLayers(lastFrameGL);
            lastFrameGL = new GLGraphics(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB));
        }
        GLGraphics g = lastFrameGL;
        Graphics2D canvas = g.getCanvas();
        canvas.setColor(background);
        canvas.fillRect(0, 0, g.getWidth(), g.getHeight());

        FrameDefinition frame = new FrameDefinition(this, view, view.getProjection(), frameTime);
        ViewLayer[] layers = (layerList == null) ? new ViewLayer[0] : layerList.listLayers();
        ArrayList<ViewLayer> drawn = new ArrayList<ViewLayer>();
        ArrayList<RenderRequest> requests = new ArrayList<RenderRequest>();
        /* Prepare the layers and the common depth range. */
        Range nearFar = new Range();
        boolean loading = false;
        for (ViewLayer layer : layers) {
            if (!layer.isReady().isResolved()) {
                loading = true;
                continue;
            }
            try {
                RenderRequest request = layer.prepareToRender(frame, g, this, view, null);
                if (request == null)
                    continue;
                request.frameDefinition = frame;
                request.frameView = view;
                if (request.customNearFar != null && request.customNearFar.isValid()) {
                    nearFar.add(Math.max(DEFAULT_NEAR, request.customNearFar.getMin()));
                    nearFar.add(request.customNearFar.getMax());
                }
                drawn.add(layer);
                requests.add(request);
            }
            catch (Exception e) {
                Message.printError("ViewRenderManager", e, "Error while preparing layer '" + layer.getResourceName() + "'");
            }
        }
        frameLoadingData = loading;
        Range objectNearFar = nearFar.isValid() ? nearFar : Range.create(DEFAULT_NEAR, DEFAULT_FAR);
        for (RenderRequest request : requests)
            request.objectNearFar = objectNearFar;
        /* The passes. */
        for (int pass = 0; pass < 4; pass++) {
            for (int i = 0; i < drawn.size(); i++) {
                ViewLayer layer = drawn.get(i);
                RenderRequest request = requests.get(i);
                try {
                    if (pass == 0)
                        layer.renderBackground3D(g, this, request);
                    else if (pass == 1)
                        layer.render3D(g, this, request);
                    else if (pass == 2)
                        layer.renderForeground3D(g, this, request);
                    else
                        layer.render2D(canvas, this, request);
                }
                catch (Exception e) {
                    Message.printError("ViewRenderManager", e, "Error while rendering layer '" + layer.getResourceName() + "' in pass " + pass);
                }
            }
        }
        /* The depths of the frame. */
        DepthBuffer depths = new DepthBuffer(new float[g.getWidth() * g.getHeight()], g.getWidth(), g.getHeight());
        for (int i = 0; i < drawn.size(); i++) {
            try {
                drawn.get(i).fillDepthBuffer(requests.get(i), depths);
            }
            catch (Exception e) {
                Message.printError("ViewRenderManager", e, "Error while filling the depths of layer '" + drawn.get(i).getResourceName() + "'");
            }
        }
        depthBuffer = depths;
        /* Garbage collection. */
        for (ViewLayer layer : drawn)
            layer.doGarbageCollect(this);
        synchronized (bufferedBlocks) {
            bufferedBlocks.keySet().removeIf(ObjectBlock::isClosed);
        }
        /* The frame is a copy, since the target is drawn again next frame. */
        BufferedImage result = new BufferedImage(g.getWidth(), g.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D rg = result.createGraphics();
        rg.drawImage(g.getTarget(), 0, 0, null);
        rg.dispose();
        return result;
    }

    /**
     * Let the layers release the resources of a graphics context that is dropped.
     */
    private void resetLayers(GLGraphics g) {
        if (layerList != null)
            for (ViewLayer layer : layerList.listLayers())
                layer.resetGL(g);
        synchronized (bufferedBlocks) {
            bufferedBlocks.clear();
        }
        g.dispose();
    }

    /**
     * Upload an object block to a buffer (once) and bind that buffer as the array buffer.
     * @param g The graphics
     * @param block The block
     * @return The buffered block
     */
    public BufferedDataBlock bufferBlock(GLGraphics g, ObjectBlock block) {
        BufferedDataBlock buffered;
        synchronized (bufferedBlocks) {
            buffered = bufferedBlocks.get(block);
        }
        if (buffered == null) {
            GLBuffer buffer = g.createBuffer();
            g.bindBuffer(GLGraphics.ARRAY_BUFFER, buffer);
            g.bufferData(GLGraphics.ARRAY_BUFFER, block.getBlockData(), GLGraphics.STATIC_DRAW);
            buffered = new BufferedDataBlock(block, buffer, 0);
            synchronized (bufferedBlocks) {
                bufferedBlocks.put(block, buffered);
            }
        }
        g.bindBuffer(GLGraphics.ARRAY_BUFFER, buffered.getGLBuffer());
        block.setAccessTime(frameTime);
        return buffered;
    }

    /* Matrices. */

    private static OPoint3D point(double x, double y, double z) {
        OPoint3D p = OPoint3D.create();
        p.setX(x);
        p.setY(y);
        p.setZ(z);
        return p;
    }

    /**
     * Create the world (projection CRS) to view matrix of a projection.
     */
    public static GLMatrix createViewMatrix(ViewProjection projection) {
        OPoint3D o = projection.getOrigin();
        OPoint3D v0 = OPoint3D.create();
        projection.worldToView(point(o.getX(), o.getY(), o.getZ()), v0);
        double[] m = new double[16];
        for (int axis = 0; axis < 3; axis++) {
            OPoint3D v = OPoint3D.create();
            projection.worldToView(point(o.getX() + (axis == 0 ? 1 : 0), o.getY() + (axis == 1 ? 1 : 0), o.getZ() + (axis == 2 ? 1 : 0)), v);
            m[axis * 4] = v.getX() - v0.getX();
            m[axis * 4 + 1] = v.getY() - v0.getY();
            m[axis * 4 + 2] = v.getZ() - v0.getZ();
        }
        // The translation maps the origin to its view position.
        m[12] = v0.getX() - (m[0] * o.getX() + m[4] * o.getY() + m[8] * o.getZ());
        m[13] = v0.getY() - (m[1] * o.getX() + m[5] * o.getY() + m[9] * o.getZ());
        m[14] = v0.getZ() - (m[2] * o.getX() + m[6] * o.getY() + m[10] * o.getZ());
        m[15] = 1.0;
        return GLMatrix.fromColumnMajor(m);
    }

    /**
     * Create the view to clip matrix of a projection, for a depth range.
     * The pixel mapping is measured on the projection: view points are mapped to the world and
     * then to pixels, so the matrix follows the projection's own view space and raster.
     */
    public static GLMatrix createProjectionMatrix(ViewProjection projection, Range nearFar) {
        double near = (nearFar != null && nearFar.isValid()) ? Math.max(DEFAULT_NEAR, nearFar.getMin()) : DEFAULT_NEAR;
        double far = (nearFar != null && nearFar.isValid()) ? Math.max(near * 2.0, nearFar.getMax()) : DEFAULT_FAR;
        boolean parallel = projection.getRaster() instanceof ViewRasterParallel;
        /* Find the forward sign of the view Z axis. */
        double s = 1.0;
        OPoint3D pixel = OPoint3D.create();
        OPoint3D world = OPoint3D.create();
        projection.viewToWorld(point(0, 0, 1), world);
        if (!projection.worldToPixel(world, pixel))
            s = -1.0;
        /* Measure the pixel mapping at unit depth. */
        double[] c = pixelAt(projection, 0, 0, s);
        double[] px = pixelAt(projection, 1, 0, s);
        double[] py = pixelAt(projection, 0, 1, s);
        double a = px[0] - c[0], b = py[0] - c[0], cc = px[1] - c[1], d = py[1] - c[1];
        double hw = projection.getWidth() * 0.5, hh = projection.getHeight() * 0.5;
        double[] m = new double[16];
        if (parallel) {
            // pixel = c + A*(x,y); ndc z maps near..far to -1..1.
            m[0] = a / hw; m[4] = b / hw; m[12] = (c[0] - hw) / hw;
            m[1] = -cc / hh; m[5] = -d / hh; m[13] = -(c[1] - hh) / hh;
            m[10] = 2.0 * s / (far - near); m[14] = -(far + near) / (far - near);
            m[15] = 1.0;
        }
        else {
            // pixel = c + A*(x,y)/(s*z); w = s*z.
            m[0] = a / hw; m[4] = b / hw; m[8] = s * (c[0] - hw) / hw;
            m[1] = -cc / hh; m[5] = -d / hh; m[9] = -s * (c[1] - hh) / hh;
            m[10] = s * (far + near) / (far - near); m[14] = -2.0 * far * near / (far - near);
            m[11] = s;
        }
        return GLMatrix.fromColumnMajor(m);
    }

    private static double[] pixelAt(ViewProjection projection, double x, double y, double s) {
        OPoint3D world = OPoint3D.create();
        OPoint3D pixel = OPoint3D.create();
        projection.viewToWorld(point(x, y, s), world);
        projection.worldToPixel(world, pixel);
        return new double[] {pixel.getX(), pixel.getY()};
    }

    /**
     * Create the transform from coordinates in a CRS to the projection CRS, linearized around a
     * center point (in the source CRS).
     */
    public static Transform3D createCRSTransformation(ViewProjection projection, String crs, OPoint3D center) {
        double[] m = new double[16];
        m[15] = 1.0;
        if (CRSTransform.isNeeded(crs, projection.getCRS()) == null) {
            m[0] = m[5] = m[10] = 1.0;
            return Transform3D.fromColumnMajor(m);
        }
        OPoint3D c = CRSTransform.transformPoint(center, crs, projection.getCRS());
        // The step is relative to the coordinate size, so degrees and meters both work.
        double step = Math.max(1e-3, 1e-6 * Math.max(Math.abs(center.getX()), Math.abs(center.getY())));
        for (int axis = 0; axis < 3; axis++) {
            OPoint3D p = point(center.getX() + (axis == 0 ? step : 0), center.getY() + (axis == 1 ? step : 0), center.getZ() + (axis == 2 ? step : 0));
            OPoint3D t = CRSTransform.transformPoint(p, crs, projection.getCRS());
            m[axis * 4] = (t.getX() - c.getX()) / step;
            m[axis * 4 + 1] = (t.getY() - c.getY()) / step;
            m[axis * 4 + 2] = (t.getZ() - c.getZ()) / step;
        }
        m[12] = c.getX() - (m[0] * center.getX() + m[4] * center.getY() + m[8] * center.getZ());
        m[13] = c.getY() - (m[1] * center.getX() + m[5] * center.getY() + m[9] * center.getZ());
        m[14] = c.getZ() - (m[2] * center.getX() + m[6] * center.getY() + m[10] * center.getZ());
        return Transform3D.fromColumnMajor(m);
    }

    /**
     * Create the matrix from pool coordinates (relative to the pool origin) to the projection CRS.
     */
    public static GLMatrix createModelMatrix(ObjectPool objectPool, ViewProjection projection) {
        OPoint3D origin = objectPool.getOrigin();
        GLMatrix crsMatrix = GLMatrix.fromTransform(createCRSTransformation(projection, objectPool.getCRS(), origin));
        double[] t = new double[16];
        t[0] = t[5] = t[10] = t[15] = 1.0;
        t[12] = origin.getX();
        t[13] = origin.getY();
        t[14] = origin.getZ();
        return GLMatrix.multiply2(crsMatrix, GLMatrix.fromColumnMajor(t));
    }

    /**
     * Create the matrix from pool coordinates to the view.
     */
    public static GLMatrix createModelViewMatrix(ObjectPool objectPool, ViewProjection projection) {
        return GLMatrix.multiply2(createViewMatrix(projection), createModelMatrix(objectPool, projection));
    }

    /* Visibility. */

    /**
     * Check if a box (in model coordinates) is visible, and within a distance of the view origin.
     * @param projection The projection
     * @param maxDistance The maximum distance, 0 or less for none
     * @param box The box
     * @param modelTransform The model to world transform, or null
     */
    public static boolean isBoxVisible(ViewProjection projection, double maxDistance, OBounds3D box, Transform3D modelTransform) {
        if (box == null || !box.isValid())
            return false;
        OBounds3D worldBox = box;
        if (modelTransform != null)
            worldBox = GLMatrix.fromTransform(modelTransform).transformBounds(box);
        /* The corners in the world and in the view frame. */
        OBounds3D viewBox = new OBounds3D();
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < 8; i++) {
            OPoint3D corner = OPoint3D.create();
            worldBox.getCorner(i, corner);
            double[] xyz = {corner.getX(), corner.getY(), corner.getZ()};
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], xyz[k]);
                max[k] = Math.max(max[k], xyz[k]);
            }
            OPoint3D view = OPoint3D.create();
            projection.worldToView(corner, view);
            viewBox.add(view);
        }
        if (maxDistance > 0.0) {
            OPoint3D o = projection.getOrigin();
            double distance2 = 0.0;
            double[] p = {o.getX(), o.getY(), o.getZ()};
            for (int i = 0; i < 3; i++) {
                double dd = (p[i] < min[i]) ? min[i] - p[i] : (p[i] > max[i]) ? p[i] - max[i] : 0.0;
                distance2 += dd * dd;
            }
            if (distance2 > maxDistance * maxDistance)
                return false;
        }
        return projection.isVisibleView(viewBox, null);
    }

    /**
     * Get the ground footprint of a view: the corner rays of the raster cut with the plane at a
     * height, each at most 5 km away.
     * @param projection The projection
     * @param groundZ The ground height
     * @return The closed footprint, corners in raster order TL, TR, BR, BL
     */
    public static SPart getViewFootprint(ViewProjection projection, double groundZ) {
        return getViewFootprint(projection, groundZ, MAX_FOOTPRINT_DISTANCE);
    }

    /**
     * Get the ground footprint of a view: the corner rays of the raster cut with the plane at a
     * height, each at most a distance away.
     * @param projection The projection
     * @param groundZ The ground height
     * @param maxDistance The largest distance along a ray
     * @return The closed footprint, corners in raster order TL, TR, BR, BL
     */
    public static SPart getViewFootprint(ViewProjection projection, double groundZ, double maxDistance) {
        double w = projection.getWidth(), h = projection.getHeight();
        double[][] corners = {{0, 0}, {w, 0}, {w, h}, {0, h}};
        SPart part = new SPart(CoordinateModel.CM_3D);
        for (int i = 0; i < 4; i++) {
            OLine3D ray = OLine3D.create();
            projection.pixelToWorld(corners[i][0], corners[i][1], ray);
            OPoint3D p0 = ray.getPoint0(), p1 = ray.getPoint1();
            double dx = p1.getX() - p0.getX(), dy = p1.getY() - p0.getY(), dz = p1.getZ() - p0.getZ();
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double distance = maxDistance;
            // A ray that goes down to the plane ends there; others end at the maximum distance.
            if (length > 0.0 && Math.abs(dz) > 1e-12) {
                double t = (groundZ - p0.getZ()) / dz * length;
                if (t > 0.0)
                    distance = Math.min(t, maxDistance);
            }
            double scale = (length > 0.0) ? distance / length : 0.0;
            Coord3dDouble c = new Coord3dDouble(p0.getX() + dx * scale, p0.getY() + dy * scale, groundZ);
            if (i == 0)
                part.moveTo(c);
            else
                part.lineTo(c);
        }
        part.close();
        return part;
    }
}
