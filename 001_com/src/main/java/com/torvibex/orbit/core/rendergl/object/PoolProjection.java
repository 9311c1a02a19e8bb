package com.torvibex.orbit.core.rendergl.object;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;

/**
 * Projects the pool-relative vertices of an object pool to pixels of a view, with the z-mode and
 * view depth of the object renderers.
 */
final class PoolProjection {

    private final ViewProjection projection;
    private final GLMatrix modelMatrix;
    private final int zMode;
    private final double fixedZ;
    private final double viewDepth;
    private final OPoint3D origin;

    /**
     * @param pool The pool
     * @param view The view
     * @param zMode 0 own Z, 2 the view's default Z, 3 the default Z plus zValue
     * @param zValue The Z offset of z-mode 3
     * @param placement An extra placement of the pool coordinates, or null
     * @param viewDepth The maximum distance from the view origin, 0 or less for none
     */
    PoolProjection(ObjectPool pool, ViewDefinition view, int zMode, double zValue, Transform3D placement, double viewDepth) {
        this.projection = view.getProjection();
        GLMatrix matrix = ViewRenderManager.createModelMatrix(pool, projection);
        if (placement != null)
            matrix = GLMatrix.multiply2(matrix, GLMatrix.fromTransform(placement));
        this.modelMatrix = matrix;
        this.zMode = zMode;
        this.fixedZ = view.getDefaultZ() + ((zMode == 3) ? zValue : 0.0);
        this.viewDepth = viewDepth;
        this.origin = projection.getOrigin();
    }

    /**
     * Project a pool-relative vertex.
     * @param x The relative X
     * @param y The relative Y
     * @param z The relative Z
     * @param world Receives the world point (view CRS)
     * @param pixel Receives the pixel
     * @return Whether the vertex is visible
     */
    boolean project(double x, double y, double z, OPoint3D world, OPoint3D pixel) {
        world.setX(x);
        world.setY(y);
        world.setZ(z);
        modelMatrix.transformPoint(world);
        if (zMode == 2 || zMode == 3)
            world.setZ(fixedZ);
        if (viewDepth > 0.0 && world.getDistance(origin) > viewDepth)
            return false;
        return projection.worldToPixel(world, pixel);
    }
}
