package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.ParameterUnits;
import com.torvibex.orbit.core.render.RenderExtent;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.HashMap;

/**
 * Shared work of the styles: their modifiers in a rendering, parameter values, and conversion of
 * view geometry and sizes to device pixels.
 */
final class StyleSupport {

    private StyleSupport() {
    }

    // ***************************************************************************
    // Modifiers of a style in a rendering, by unprefixed parameter name

    @SuppressWarnings("unchecked")
    static HashMap<String, Modifier> getState(RenderManager rm, Object style) {
        synchronized (rm) {
            HashMap<String, Modifier> state = (HashMap<String, Modifier>) rm.getRenderState(style);
            if (state == null) {
                state = new HashMap<String, Modifier>();
                rm.setRenderState(style, state);
            }
            return state;
        }
    }

    static void reset(RenderManager rm, Object style) {
        getState(rm, style).clear();
    }

    static void prepare(RenderManager rm, Object style, String prefix, ModifierSet ms, ParameterDescription[] params) {
        HashMap<String, Modifier> state = getState(rm, style);
        String p = prefix == null ? "" : prefix;
        for (ParameterDescription pd : params) {
            Modifier m = ms.find(p + pd.getName(), null);
            if (m != null) {
                state.put(pd.getName(), m);
            }
        }
    }

    static void addParameterDescriptions(ParameterManager pm, String prefix, ParameterDescription[] params) {
        for (ParameterDescription pd : params) {
            pm.add(pd.addPrefix(prefix));
        }
    }

    static Modifier find(RenderManager rm, Object style, ParameterDescription pd) {
        return getState(rm, style).get(pd.getName());
    }

    static int getInt(RenderObject ro, Renderer r, Object style, ParameterDescription pd) throws Exception {
        Modifier m = find(ro.getRenderManager(), style, pd);
        return m == null ? pd.getDefaultInt() : m.getRenderIntValue(ro, r);
    }

    static double getDouble(RenderObject ro, Renderer r, Object style, ParameterDescription pd) throws Exception {
        Modifier m = find(ro.getRenderManager(), style, pd);
        return m == null ? pd.getRenderDefaultDouble(ro.getRenderManager()) : m.getRenderDoubleValue(ro, r);
    }

    static Color getColor(RenderObject ro, Renderer r, Object style, ParameterDescription pd) throws Exception {
        Modifier m = find(ro.getRenderManager(), style, pd);
        return m == null ? pd.getDefaultColor() : m.getRenderColorValue(ro, r);
    }

    static String getString(RenderObject ro, Renderer r, Object style, ParameterDescription pd) throws Exception {
        Modifier m = find(ro.getRenderManager(), style, pd);
        return m == null ? pd.getDefaultString() : m.getRenderStringValue(ro, r);
    }

    static boolean isUnscaled(RenderManager rm, Object style, ParameterDescription pd) {
        Modifier m = find(rm, style, pd);
        return m == null ? pd.isUnscaled() : m.isUnscaled();
    }

    /** @return True if the visibility parameter of a style says visible for the object. */
    static boolean isVisible(RenderObject ro, Renderer r, Object style, ParameterDescription visibility) throws Exception {
        return getInt(ro, r, style, visibility) != 0;
    }

    /** @return True unless the visibility parameter of a style can only be false. */
    static boolean mayBeVisible(RenderManager rm, Object style, ParameterDescription visibility) {
        Modifier m = find(rm, style, visibility);
        return m == null ? visibility.getDefaultInt() != 0 : !m.isBooleanFalse();
    }

    /** Widens an extent with a double parameter, times a factor. */
    static void addExtent(RenderManager rm, Object style, ParameterDescription pd, RenderExtent extent, double factor) {
        Modifier m = find(rm, style, pd);
        if (m != null) {
            m.addScaledRenderExtent(extent, factor);
            return;
        }
        double d = ParameterUnits.toStandardUnit(pd.getDefaultDouble(), pd.getValueUnit()) * factor;
        if (pd.isUnscaled()) {
            extent.addUnscaledExtent(d);
        } else {
            extent.addScaledExtent(d);
        }
    }

    // ***************************************************************************
    // Device geometry

    /** @return The transform from view coordinates (system units in 2D, pixels in 3D) to the device. */
    static AffineTransform getViewToDevice(ViewDefinition vd) {
        if (vd.is3D() || !vd.hasSystemArea()) {
            return new AffineTransform(vd.getDeviceTransform2());
        }
        return vd.getWorkSet().getSystemToDeviceTransform();
    }

    /** @return The size of a device pixel in device units (the scale of the device transform). */
    private static double getDeviceScale(ViewDefinition vd) {
        return Math.sqrt(Math.abs(vd.getDeviceTransform2().getDeterminant()));
    }

    /**
     * Converts a size to device units.
     * @param ro The object drawn.
     * @param value The size as given by the parameter (system units, or pixels for unscaled sizes in 3D).
     * @param unscaled True if the size is an unscaled (paper) size.
     * @param depth The distance of the object for scaled sizes in 3D.
     * @return The size in device units.
     */
    static double toDevice(RenderObject ro, double value, boolean unscaled, double depth) {
        ViewDefinition vd = ro.getRenderManager().getViewDefinition();
        double pixels;
        if (vd.is3D()) {
            pixels = unscaled ? value : value / vd.getProjection().getRaster().getPixelSizeAtDistance(Math.max(depth, 1.0e-6));
        } else {
            pixels = value * vd.getWorkSet().getSystemToRenderScale();
        }
        return pixels * getDeviceScale(vd);
    }

    /** Converts a path in view coordinates to a device shape. */
    static Path2D.Double toDeviceShape(RenderObject ro, SPath path, boolean closed) {
        AffineTransform t = getViewToDevice(ro.getRenderManager().getViewDefinition());
        Path2D.Double shape = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        double[] p = new double[2];
        for (int i = 0; i < path.getPartCount(); i++) {
            SPart part = path.getPart(i);
            for (int j = 0; j < part.getCoordinateCount(); j++) {
                Coordinate c = part.getCoordinate(j);
                p[0] = c.getX();
                p[1] = c.getY();
                t.transform(p, 0, p, 0, 1);
                if (j == 0) {
                    shape.moveTo(p[0], p[1]);
                } else {
                    shape.lineTo(p[0], p[1]);
                }
            }
            if (closed || part.isClosed()) {
                shape.closePath();
            }
        }
        return shape;
    }

    /** Converts a coordinate in view coordinates to a device point. */
    static Point2D.Double toDevicePoint(RenderObject ro, Coordinate c) {
        Point2D.Double p = new Point2D.Double(c.getX(), c.getY());
        getViewToDevice(ro.getRenderManager().getViewDefinition()).transform(p, p);
        return p;
    }

    /** @return The mean Z (the distance to the viewer in 3D) of the coordinates of a path. */
    static double getMeanZ(SPath path) {
        double sum = 0.0;
        int n = 0;
        for (int i = 0; i < path.getPartCount(); i++) {
            SPart part = path.getPart(i);
            for (int j = 0; j < part.getCoordinateCount(); j++) {
                double z = part.getCoordinate(j).getZ();
                if (!Double.isNaN(z)) {
                    sum += z;
                    n++;
                }
            }
        }
        return n == 0 ? 0.0 : sum / n;
    }

    /** @return The color with its alpha multiplied by a transparency (0.0 invisible, 1.0 opaque). */
    static Color withTransparency(Color color, double transparency) {
        double t = Math.max(0.0, Math.min(1.0, transparency));
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) Math.round(color.getAlpha() * t));
    }
}
