package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.app.ext.panorama.trajectory.TPoint;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.DataTypeLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.Colors;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Line2D;

/**
 * Draws the trajectories of the project in a photo viewer, each segment in the color of the
 * error of its first point.
 */
public final class LayerTrajectory extends DataTypeLayer {
    /** Segments shorter than this (pixels) are merged with the next one. */
    private static final double MINIMUM_SEGMENT_PIXELS = 2.0;

    private Viewer viewer;
    private MoMaDataType momaDataType;
    private DataSetLocation dataSetLocation;
    private RenderParameters renderParameters;
    private LayerPanorama layerPanorama;

    /**
     * Create the layer.
     * @param viewer the viewer showing the layer
     * @param momaDataType the data type of the project
     * @param dataSetLocation location of the data type
     * @param renderParameters render parameters shared by the layers of the data type
     * @param layerPanorama the panorama layer of the same viewer
     */
    public LayerTrajectory(Viewer viewer, MoMaDataType momaDataType, DataSetLocation dataSetLocation, RenderParameters renderParameters, LayerPanorama layerPanorama) {
        super(momaDataType);
        this.viewer = viewer;
        this.momaDataType = momaDataType;
        this.dataSetLocation = dataSetLocation;
        this.renderParameters = renderParameters;
        this.layerPanorama = layerPanorama;
    }

    /**
     * Tell if the project has a trajectory to draw.
     * @return true when at least one trajectory has points
     */
    public final boolean hasTrajectories() {
        for (Trajectory trajectory : momaDataType.getTrajectories()) {
            if (trajectory.getPointList().size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the control panel of the trajectory layers of the data type (created on first use next
     * to the source component).
     * @param sourceComponent component the panel is opened from
     * @return the control panel
     */
    public final LayerTrajectoryControlPanel getParameterControlPanel(Component sourceComponent) {
        LayerTrajectoryControlPanel controlPanel = momaDataType.getTrajectoryParameterControlPanel(sourceComponent);
        controlPanel.setLayer(this);
        return controlPanel;
    }

    @Override
    public final String getLabel() {
        return "Trajectory";
    }

    @Override
    public final boolean isDataTypeLayer() {
        return true;
    }

    @Override
    public final DataSetLocation getDataTypeLocation() {
        return dataSetLocation;
    }

    @Override
    public final DataType getDataType() {
        return momaDataType;
    }

    @Override
    public final boolean isViewFilling() {
        return false;
    }

    @Override
    public final Layer render(RenderManager renderManager, ViewGraphics dest) throws Exception {
        if (renderParameters.isVisible() && dest.getViewBuffer() != null) {
            draw(dest.getViewBuffer().getProjection(), dest);
        }
        return this;
    }

    @Override
    public final Layer renderDisplayBuffer(RenderManager renderManager, DisplayBuffer dest) throws Exception {
        if (!renderParameters.isVisible()) {
            return this;
        }
        /* Like the panorama itself, nothing is drawn while the view moves to a panorama. */
        if (!viewer.isFreeMoving() && !layerPanorama.isDisplayBufferAtPanorama(dest)) {
            return this;
        }
        if (dest instanceof DisplayBufferMono) {
            drawBuffer(((DisplayBufferMono) dest).getViewBuffer());
        } else if (dest instanceof DisplayBufferStereo) {
            drawBuffer(((DisplayBufferStereo) dest).getLeftViewBuffer());
            drawBuffer(((DisplayBufferStereo) dest).getRightViewBuffer());
        }
        return this;
    }

    private void drawBuffer(ViewBuffer viewBuffer) {
        ViewGraphics graphics = new ViewGraphics(viewBuffer);
        try {
            draw(viewBuffer.getProjection(), graphics);
        } finally {
            graphics.close();
        }
    }

    /* Draws every trajectory as colored segments between projected points. */
    private void draw(ViewProjection projection, ViewGraphics graphics) {
        graphics.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Trajectory trajectory : momaDataType.getTrajectories()) {
            try {
                CRSTransform transform = null;
                if (trajectory.getCRS() != null && projection.getCRS() != null && !trajectory.getCRS().equalsIgnoreCase(projection.getCRS())) {
                    transform = new CRSTransform(trajectory.getCRS(), projection.getCRS());
                }
                Coord3dDouble world = new Coord3dDouble(0, 0, 0);
                OPoint3D last = null;
                TPoint lastPoint = null;
                for (int i = 0; i < trajectory.getPointList().size(); i++) {
                    trajectory.getPoint(i, world, transform);
                    OPoint3D pixel = OPoint3D.create();
                    if (!projection.worldToPixel(OPoint3D.fromCoordinate(world, false), pixel)) {
                        last = null;
                        continue;
                    }
                    if (last != null && Math.hypot(pixel.getX() - last.getX(), pixel.getY() - last.getY()) < MINIMUM_SEGMENT_PIXELS) {
                        continue;
                    }
                    if (last != null) {
                        graphics.setColor(renderParameters.getErrorColor(lastPoint.e));
                        graphics.drawShape(new Line2D.Double(last.getX(), last.getY(), pixel.getX(), pixel.getY()));
                    }
                    last = pixel;
                    lastPoint = trajectory.getPointList().get(i);
                }
            } catch (Exception exception) {
                Message.printError("LayerTrajectory", exception, "Error while drawing a trajectory");
            }
        }
    }

    /**
     * The layer has no view overlays.
     * @return an empty array
     */
    static ViewOverlay[] getViewOverlays() {
        return new ViewOverlay[0];
    }

    /**
     * The layer has no mouse gestures.
     * @return an empty array
     */
    static MouseGesture[] getMouseGestures() {
        return new MouseGesture[0];
    }

    /**
     * Render parameters of the trajectory: its visibility and the colors of its errors. Errors up
     * to display value 1 get color 1, errors from display value 2 color 2; between them the color
     * goes from color 1 over the intermediate color (halfway) to color 2. The display range
     * (minimum, maximum) bounds the values the legend offers.
     */
    public static final class RenderParameters {
        private boolean visible = false;
        private Color color1 = new Color(0, 200, 0);
        private Color colorIntermediate = new Color(255, 200, 0);
        private Color color2 = new Color(220, 0, 0);
        private double displayValue1 = 0.05;
        private double displayValue2 = 0.20;
        private double displayValueMin = 0.0;
        private double displayValueMax = 0.50;

        public final boolean isVisible() {
            return visible;
        }

        public final void setVisible(boolean visible) {
            this.visible = visible;
        }

        public final Color getColor1() {
            return color1;
        }

        public final void setColor1(Color color1) {
            this.color1 = color1;
        }

        public final Color getColorIntermediate() {
            return colorIntermediate;
        }

        public final void setColorIntermediate(Color colorIntermediate) {
            this.colorIntermediate = colorIntermediate;
        }

        public final Color getColor2() {
            return color2;
        }

        public final void setColor2(Color color2) {
            this.color2 = color2;
        }

        public final double getDisplayValue1() {
            return displayValue1;
        }

        public final double getDisplayValue2() {
            return displayValue2;
        }

        /**
         * Set the two thresholds; they are put in order and within the display range.
         * @param value1 threshold of color 1
         * @param value2 threshold of color 2
         */
        public final void setDisplayValues(double value1, double value2) {
            double low = Math.max(displayValueMin, Math.min(value1, value2));
            double high = Math.min(displayValueMax, Math.max(value1, value2));
            this.displayValue1 = Math.min(low, high);
            this.displayValue2 = high;
        }

        public final double getDisplayValueMin() {
            return displayValueMin;
        }

        public final double getDisplayValueMax() {
            return displayValueMax;
        }

        /**
         * Set the display range; the thresholds are moved into it.
         * @param minimum smallest value
         * @param maximum largest value (raised to the minimum when smaller)
         */
        public final void setDisplayRange(double minimum, double maximum) {
            this.displayValueMin = minimum;
            this.displayValueMax = Math.max(minimum, maximum);
            setDisplayValues(displayValue1, displayValue2);
        }

        /**
         * Get the color of an error.
         * @param error the error
         * @return the color
         */
        public final Color getErrorColor(double error) {
            if (error <= displayValue1) {
                return color1;
            }
            if (error >= displayValue2) {
                return color2;
            }
            double middle = 0.5 * (displayValue1 + displayValue2);
            if (error <= middle) {
                return new Color(Colors.interpolate(color1.getRGB(), colorIntermediate.getRGB(), (error - displayValue1) / (middle - displayValue1)), true);
            }
            return new Color(Colors.interpolate(colorIntermediate.getRGB(), color2.getRGB(), (error - middle) / (displayValue2 - middle)), true);
        }
    }
}
