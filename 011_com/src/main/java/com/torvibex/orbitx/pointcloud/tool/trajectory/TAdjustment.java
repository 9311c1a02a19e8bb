package com.torvibex.orbitx.pointcloud.tool.trajectory;

import com.torvibex.orbit.core.geom.OPoint3D;

import java.util.Map;
import java.util.TreeMap;

/**
 * An adjustment of a time range [start, end] of a trajectory and its point cloud. Mode "Remove"
 * removes the range; mode "Adjust" moves each position by an offset that depends on its GPS time:
 * the offsets of the control points, interpolated linearly ("line") or by a natural cubic spline
 * ("curve"). Before the first and after the last control point the offset goes to zero at the
 * range ends (cap 0), or stays that of the nearest control point (cap 1). Outside the range and
 * without control points the offset is zero.
 */
public final class TAdjustment {

    private final String mode;
    private final double startTime;
    private final double endTime;
    private final TreeMap<Double, TControlPoint> points;
    private int startCap;
    private int endCap;

    /** The knots of the interpolation: times and offsets (x, y, z). */
    private double[] knotTimes;
    private double[][] knotOffsets;

    /** Second derivatives of the spline at the knots (null for linear interpolation). */
    private double[][] curvatures;

    /** Creates an adjustment of a mode over a time range. */
    public TAdjustment(String mode, double startTime, double endTime) {
        this.mode = mode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.points = new TreeMap<Double, TControlPoint>();
        this.startCap = 0;
        this.endCap = 0;
        this.knotTimes = new double[0];
        this.knotOffsets = new double[3][0];
    }

    /** Creates a neutral "Adjust" adjustment (zero offset until control points are added). */
    public TAdjustment(double startTime, double endTime) {
        this("Adjust", startTime, endTime);
    }

    public String getMode() { return mode; }
    public double getStartTime() { return startTime; }
    public double getEndTime() { return endTime; }

    /** True if the time lies in the range. */
    public boolean hasT(double t) {
        return t >= startTime && t <= endTime;
    }

    /** The number of control points. */
    public int size() {
        return points.size();
    }

    /** The start cap: 0 goes to zero at the range start, 1 extends the nearest offset. */
    public void setStartCap(Integer cap) { this.startCap = cap == null ? 0 : cap; }

    /** The end cap: 0 goes to zero at the range end, 1 extends the nearest offset. */
    public void setEndCap(Integer cap) { this.endCap = cap == null ? 0 : cap; }

    /** Adds a control point at a GPS time (a later point at the same time replaces it). */
    public void addPoint(double t, TControlPoint point) {
        points.put(t, point);
    }

    /** Computes the linear interpolation. */
    public void calculate() {
        calculate("line");
    }

    /** Computes the interpolation: "curve" for a cubic spline, else linear. */
    public void calculate(String method) {
        // The knots: the caps at the range ends, then the control points.
        TreeMap<Double, double[]> knots = new TreeMap<Double, double[]>();
        for (Map.Entry<Double, TControlPoint> e : points.entrySet()) {
            OPoint3D o = e.getValue().getOffset();
            knots.put(e.getKey(), new double[] { o.getX(), o.getY(), o.getZ() });
        }
        if (!knots.isEmpty()) {
            if (startCap == 0 && !knots.containsKey(startTime)) knots.put(startTime, new double[3]);
            if (endCap == 0 && !knots.containsKey(endTime)) knots.put(endTime, new double[3]);
        }
        int n = knots.size();
        knotTimes = new double[n];
        knotOffsets = new double[3][n];
        int i = 0;
        for (Map.Entry<Double, double[]> e : knots.entrySet()) {
            knotTimes[i] = e.getKey();
            for (int c = 0; c < 3; c++) knotOffsets[c][i] = e.getValue()[c];
            i++;
        }
        curvatures = null;
        if ("curve".equalsIgnoreCase(method) && n > 2) {
            curvatures = new double[3][];
            for (int c = 0; c < 3; c++) curvatures[c] = naturalSpline(knotTimes, knotOffsets[c]);
        }
    }

    /* The second derivatives of the natural cubic spline through the knots. */
    private static double[] naturalSpline(double[] t, double[] v) {
        int n = t.length;
        double[] m = new double[n];
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double sig = (t[i] - t[i - 1]) / (t[i + 1] - t[i - 1]);
            double p = sig * m[i - 1] + 2.0;
            m[i] = (sig - 1.0) / p;
            double d = (v[i + 1] - v[i]) / (t[i + 1] - t[i]) - (v[i] - v[i - 1]) / (t[i] - t[i - 1]);
            u[i] = (6.0 * d / (t[i + 1] - t[i - 1]) - sig * u[i - 1]) / p;
        }
        m[n - 1] = 0.0;
        for (int k = n - 2; k >= 0; k--) m[k] = m[k] * m[k + 1] + u[k];
        return m;
    }

    /**
     * Sets the offset at a GPS time (zero outside the range or without control points).
     *
     * @return True if the time lies in the range.
     */
    public boolean getAdjustment(double t, OPoint3D offset) {
        offset.setXYZ(0, 0, 0);
        if (!hasT(t)) return false;
        int n = knotTimes.length;
        if (n == 0) return true;
        double[] o = new double[3];
        if (t <= knotTimes[0]) {
            for (int c = 0; c < 3; c++) o[c] = knotOffsets[c][0];
        } else if (t >= knotTimes[n - 1]) {
            for (int c = 0; c < 3; c++) o[c] = knotOffsets[c][n - 1];
        } else {
            int k = 0;
            while (knotTimes[k + 1] < t) k++;
            double h = knotTimes[k + 1] - knotTimes[k];
            double a = (knotTimes[k + 1] - t) / h;
            double b = (t - knotTimes[k]) / h;
            for (int c = 0; c < 3; c++) {
                o[c] = a * knotOffsets[c][k] + b * knotOffsets[c][k + 1];
                if (curvatures != null) {
                    o[c] += ((a * a * a - a) * curvatures[c][k] + (b * b * b - b) * curvatures[c][k + 1]) * h * h / 6.0;
                }
            }
        }
        offset.setXYZ(o[0], o[1], o[2]);
        return true;
    }

    @Override
    public String toString() {
        return "TAdjustment " + mode + " [" + startTime + "," + endTime + "] (" + points.size() + " points)";
    }
}
