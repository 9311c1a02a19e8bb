package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.tool.buffers.Float32Buffer;

import java.util.ArrayList;

/**
 * The value ranges of the points in view, used by the view color ramps: the Z range (relative to
 * the pool origin, as packed), the view distance range and the normalized intensity range.
 */
final class ViewStatistics {

    /** The most points sampled per update. */
    private static final int MAX_SAMPLES = 200000;

    /** Range of packed Z values. */
    Range zRange;

    /** Range of view distances. */
    Range distanceRange;

    /** Range of packed (normalized) intensities. */
    Range intensityRange;

    ViewStatistics() {
        this.zRange = new Range();
        this.distanceRange = new Range();
        this.intensityRange = new Range();
    }

    /**
     * Recomputes the ranges from the points of the given packed blocks that are in front of the
     * camera and, when the legend has a clip distance, within it.
     */
    final void update(GLMatrix modelMatrix, OPoint3D origin, int packingFormat, ArrayList<DataBlock> objectBlocks,
                      PointCloudLegend legend, ViewProjection projection) {
        Range z = new Range();
        Range distance = new Range();
        Range intensity = new Range();

        boolean hasRGB = ObjectFormat.hasAttribute(packingFormat, 4096);
        boolean hasIntensity = ObjectFormat.hasAttribute(packingFormat, 8192);
        boolean hasGPSTime = ObjectFormat.hasAttribute(packingFormat, 16384);
        boolean hasClass = ObjectFormat.hasAttribute(packingFormat, 131072);
        // Stride in floats, as packed by PointCloudRenderer.createObjectBlock.
        int stride = 3 + (hasRGB ? 1 : 0) + (hasIntensity ? 1 : 0) + (hasGPSTime ? 1 : 0) + (hasClass ? 1 : 0);
        int intensityOffset = 3 + (hasRGB ? 1 : 0);
        double clipDistance = legend.getClipDistance();

        // Sample evenly when there are many points.
        long total = 0;
        for (DataBlock block : objectBlocks) {
            if (block instanceof ObjectBlock) total += ((ObjectBlock) block).getObjectCount();
        }
        int step = (int) Math.max(1, total / MAX_SAMPLES);

        OPoint3D point = OPoint3D.create();
        OPoint3D view = OPoint3D.create();
        for (DataBlock block : objectBlocks) {
            if (!(block instanceof ObjectBlock)) continue;
            ObjectBlock ob = (ObjectBlock) block;
            if (ob.isClosed()) continue;
            int count = ob.getObjectCount();
            Float32Buffer data = new Float32Buffer(ob.getBlockData(), 0, count * stride);
            for (int i = 0; i < count; i += step) {
                point.setXYZ(data.get(i * stride), data.get(i * stride + 1), data.get(i * stride + 2));
                double packedZ = point.getZ();
                if (modelMatrix != null) modelMatrix.transformPoint(point);
                projection.worldToView(point, view);
                // Points behind the camera don't count.
                if (view.getZ() < 0) continue;
                double d = view.getLength();
                if (clipDistance > 0.0 && d > clipDistance) continue;
                z.add(packedZ);
                distance.add(d);
                if (hasIntensity) intensity.add(data.get(i * stride + intensityOffset));
            }
        }
        this.zRange = z;
        this.distanceRange = distance;
        this.intensityRange = intensity;
    }
}
