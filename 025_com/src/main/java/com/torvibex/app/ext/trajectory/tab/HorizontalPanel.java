/*
 * Draws a thin black strip across the top of the trajectory graph tab as a horizontal separator.
 * Its width comes from the graph tab's preferred width. Nothing is painted until the control
 * center has trajectory render parameters.
 */
package com.torvibex.app.ext.trajectory.tab;

import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class HorizontalPanel extends JPanel {

	public static final int VERTICAL_HEIGHT = 2;
	
    private GraphTab graphTab;
    private ControlCenterAdjustment controlCenter;
    
    
    public HorizontalPanel(GraphTab graphTab) {
        this.graphTab = graphTab;
        controlCenter = graphTab.getControlCenterAdjustment();
    }

    @Override
    public void paint(Graphics g) {
    	LayerTrajectory.RenderParameters parameters;
    	
    	parameters = controlCenter.getTrajectoryRenderParameters();
        // Returning before super.paint leaves the whole panel unpainted, background included, as
        // long as no trajectory render parameters exist.
        if (parameters == null) {
            return;
        }
        
        Graphics2D g2d = (Graphics2D) g;
        
        super.paint(g2d);
        
        // The extra 10 pixels carry the strip past the graph's preferred width. The strip is
        // VERTICAL_HEIGHT (2 pixels) tall, starting at the top edge.
        int panelWidth = graphTab.getPreferredSizeWidth() + 10;
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0, 0, panelWidth, VERTICAL_HEIGHT);
    }
}
