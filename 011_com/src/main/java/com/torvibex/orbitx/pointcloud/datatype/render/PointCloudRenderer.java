package com.torvibex.orbitx.pointcloud.datatype.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.tool.mutable.MInteger;

import java.awt.Color;

/**
 * The renderer of point cloud legends: its style is the {@link PointCloudStyle} under the prefix
 * "PointCloud.". Whole point clouds are drawn by that style as a bulk renderer; single point objects
 * are drawn here as pixels of the style pixel size, in the point color when the color type is
 * "Color", else in the first color.
 */
public final class PointCloudRenderer extends Renderer {

    /** The point cloud style. */
    private final PointCloudStyle style;

    /** Creates the renderer with its point cloud style. */
    public PointCloudRenderer() {
        this.style = new PointCloudStyle();
        addStyle("PointCloud.", style);
    }

    @Override
    protected void renderObject(RenderObject ro, ViewGraphics graphics) throws Exception {
        SpatialInformationObject object = ro.getObject();
        SpatialObject spatial = object.getSpatialObject();
        if (!(spatial instanceof SpatialPoint)) return;
        PointCloudStyleState state = (PointCloudStyleState) ro.getRenderManager().getRenderState(style);

        // Visibility and color from the style modifiers (defaults when unset).
        if (state != null && state.visibilityModifier != null && state.visibilityModifier.isBooleanFalse()) return;
        int argb = PointCloudStyle.DEFAULT_COLOR1.getRGB();
        if (state != null && state.color1Modifier != null) {
            argb = ((Color) state.color1Modifier.getDefaultPValue(PointCloudStyle._COLOR1)).getRGB();
        }
        String colorType = PointCloudStyle.COLOR_TYPE_FIXED;
        if (state != null && state.colorTypeModifier != null) {
            colorType = (String) state.colorTypeModifier.getDefaultPValue(PointCloudStyle._COLOR_TYPE);
        }
        if (PointCloudStyle.COLOR_TYPE_COLOR.equalsIgnoreCase(colorType) && object.getAttributeSetCount() > 0) {
            int index = ro.getModel().getAttributeSet(0).indexOf("Color");
            Object value = index < 0 ? null : object.getAttributeSetAt(0).getRawObject(index);
            if (value instanceof MInteger) argb = 0xff000000 | ((MInteger) value).get();
        }
        int size = 1;
        if (state != null && state.pixelSizeModifier != null) {
            size = (Integer) state.pixelSizeModifier.getDefaultPValue(PointCloudStyle._PIXEL_SIZE);
        }

        // Draw each point at its pixel, with its view depth.
        ViewProjection projection = ro.getRenderManager().getViewDefinition().getProjection();
        SpatialPoint point = (SpatialPoint) spatial;
        OPoint3D pixel = OPoint3D.create();
        OPoint3D view = OPoint3D.create();
        for (int i = 0; i < point.getCoordinateCount(); i++) {
            Coordinate c = point.getCoordinate(i);
            if (!projection.worldCoordinateToPixel(c, pixel)) continue;
            projection.worldCoordinateToView(c, view);
            graphics.drawPixel(ro, (int) Math.round(pixel.getX()), (int) Math.round(pixel.getY()),
                               view.getSquaredLength(), size, argb);
        }
    }
}
