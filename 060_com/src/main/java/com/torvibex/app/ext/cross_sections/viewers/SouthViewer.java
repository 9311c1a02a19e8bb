package com.torvibex.app.ext.cross_sections.viewers;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.tab.SectionTab;
import com.torvibex.app.ext.cross_sections.tab.models.InfoPanel;
import com.torvibex.app.ext.cross_sections.tab.models.LegendPanel;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Strip under the section viewer that draws the legend, the length and height scale lines, and the
 * profile help lines and labels. SectionViewer.processViewer sets every part; each is null until
 * then or after a reset, and is then skipped.
 */
public class SouthViewer extends JPanel {
    private SectionTab sectionTab;
    private ControlPanel controlPanel;
    private Section section;
    private LegendPanel legendPanel;
    private InfoPanel infoPanel;
    private ArrayList<ProfilePoint> profilePoints;
    /**
     * Constructor of the south panel viewer with the distances between the profile points in a profile
     * @param sectionTab the section tab for specifying the size of the panel and the status values
     */
    public SouthViewer(SectionTab sectionTab) {
        this.sectionTab = sectionTab;
        this.controlPanel = this.sectionTab.getControlPanel();
    }
    /**
     * Set the section for this south viewer
     * @param section The current Section
     */
    public void setSection(Section section) {
        this.section = section;
    }
    /**
     * Set the legend panel
     * @param legendPanel the new legendPanel panel
     */
    public void setLegendPanel(LegendPanel legendPanel) {
        this.legendPanel = legendPanel;
    }
    /**
     * Set the info panel
     * @param infoPanel the new info panel
     */
    public void setInfoPanel(InfoPanel infoPanel) {
        this.infoPanel = infoPanel;
    }
    /**
     * Set the profile points for the distances
     * @param profilePoints the new profile points
     */
    public void setProfilePoints(ArrayList<ProfilePoint> profilePoints) {
        // The list is shared with SectionViewer, so both see the same sorted points.
        this.profilePoints = profilePoints;
    }

    @Override
    protected void paintComponent(Graphics g) {
        /* get the Graphics 2D object */
        Graphics2D g2D = (Graphics2D) g;
        super.paintComponent(g);

		/*
		 * get the common values that changes if TorviBex changed their values like the SDI
         * environment
		 */
        SectionsDataType dataType = controlPanel.getDataType();
        // Without a data type nothing is painted, not even the background.
        if(dataType == null) {
            return;
        }

		/*
		 * adapt the values
		 */
        int height = (int) this.getSize().getHeight();
        int width = (int) this.getSize().getWidth();

		/*
		 * Paint the main background
		 */
        Color backColor = controlPanel.getBackgroundColor(section);
        g2D.setColor(backColor);

        g2D.fillRect(0, 0, width, height);
        // Only the horizontal scroll value is used, so the labels follow the section viewer
        // sideways but not in height.
        double valueSH = sectionTab.getValueScrollbarHorizontal();
        boolean darkBackground = SectionTab.darkBackground(backColor);
        boolean showDistancesAndSlopes = controlPanel.showDistancesAndSlopes();

        /* activate the Antialias rendering */
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        /*
         * draw the legend
         */
        if(legendPanel != null) {
            legendPanel.draw(g2D, height, width, darkBackground);
        }
        /*
         * draw the lines in length and height
         */
        if(infoPanel != null) {
            // The info panel scales its lines with the zoom factor and the viewer height of the
            // section tab.
            double zoomFactor = sectionTab.getZoomFactor();
            int heightViewer = sectionTab.getHeightViewer();
            infoPanel.draw(g2D, section, height, heightViewer, zoomFactor, darkBackground);
        }
        /*
         * draw the help lines and labels of the profile points
         */
        if(showDistancesAndSlopes == true && profilePoints != null) {
		    // Help lines are drawn before the labels so the labels stay on top.
		    DrawUtilViewer.drawProfileHelpLines(profilePoints, g2D, valueSH, darkBackground);
            DrawUtilViewer.drawProfileLabels(profilePoints, g2D, valueSH, height, width,
                    legendPanel, infoPanel, darkBackground);
        }
    }
}
