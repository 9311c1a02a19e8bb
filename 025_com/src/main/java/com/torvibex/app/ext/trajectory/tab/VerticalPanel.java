/*
 * Paints a vertical color scale GRADIENT_WIDTH pixels wide from the trajectory render parameters.
 * The two display values are scaled against the maximum into heights measured from the bottom.
 * Four bands are then filled from top to bottom: solid second color, a gradient to the
 * intermediate color, a gradient to the first color, then solid first color. The parameters are
 * read again at every repaint through the control object taken from the tab.
 */
package com.torvibex.app.ext.trajectory.tab;

import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Vertical panel that displays the color gradient associated with the thresholds of the render parameters.
 */
public class VerticalPanel extends JPanel {

    public static final int GRADIENT_WIDTH = 10;

    private GraphTab graphTab;
    private ControlCenterAdjustment controlCenterAdjustment;

    public VerticalPanel(GraphTab graphTab) {
        this.graphTab = graphTab;
        this.controlCenterAdjustment = graphTab.getControlCenterAdjustment();
    }

    @Override
    public void paint(Graphics g) {
        LayerTrajectory.RenderParameters renderParameters;
        // Returning here also skips super.paint, so when there are no parameters not even the
        // background is painted.
        if ((renderParameters = controlCenterAdjustment.getTrajectoryRenderParameters()) == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        super.paint(g);
        int height = (int) this.getSize().getHeight();
        double v1 = renderParameters.getDisplayValue1();
        double v2 = renderParameters.getDisplayValue2();
        double vmax = renderParameters.getDisplayValueMax();
        // Heights grow upward from the bottom, which is why they are later subtracted from height.
        // For example, height 200, v1 25, v2 75 and vmax 100 give y1 50, y2 150 and y3 100, then
        // yg1 150, yg3 100 and yg2 50, so the bands span 0-50, 50-100, 100-150 and 150-200.
        int y1 = (int) Math.round((height * v1) / vmax);
        int y2 = (int) Math.round((height * v2) / vmax);
        int y3 = (y1 + y2) / 2;
        int yg1 = height - y1;
        int yg3 = height - y3;
        int yg2 = height - y2;
        g2.setPaint(renderParameters.getColor2());
        g2.fillRect(0, 0, GRADIENT_WIDTH, yg2);
        GradientPaint gp1 = new GradientPaint(0, yg2, renderParameters.getColor2(), 0, yg3, renderParameters.getColorIntermediate());
        g2.setPaint(gp1);
        g2.fillRect(0, yg2, GRADIENT_WIDTH, yg3 - yg2);
        GradientPaint gp2 = new GradientPaint(0, yg3, renderParameters.getColorIntermediate(), 0, yg1, renderParameters.getColor1());
        g2.setPaint(gp2);
        g2.fillRect(0, yg3, GRADIENT_WIDTH, yg1 - yg3);
        g2.setPaint(renderParameters.getColor1());
        g2.fillRect(0, yg1, GRADIENT_WIDTH, height - yg1);
    }
}
