/*
 * Checks how LayerTrajectory.RenderParameters turns an error value into a color between two
 * ordered thresholds kept inside the display range. It also checks how LegendPanel ties its range
 * slider and visibility check boxes to those same parameters. The legend writes each change into
 * the shared parameters object and reports it through its Listener, which the test records in
 * order, so the latest event is the last list entry.
 */
package com.torvibex.app.ext.panorama.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.trajectory.LegendPanel;
import com.torvibex.app.ext.panorama.trajectory.TPoint;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.tool.ui.component.ORangeSlider;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/**
 * The colors of the trajectory errors and the legend that sets their thresholds and shows the
 * trajectory.
 */
class TrajectoryLegendTest {

    @Test
    void errorsAreColoredBetweenTheThresholds() {
        LayerTrajectory.RenderParameters parameters = new LayerTrajectory.RenderParameters();
        parameters.setDisplayRange(0.0, 1.0);
        parameters.setDisplayValues(0.4, 0.2);
        /* Put in order. */
        assertEquals(0.2, parameters.getDisplayValue1(), 1e-12);
        assertEquals(0.4, parameters.getDisplayValue2(), 1e-12);
        // With the range 0 to 1 and thresholds 0.2 and 0.4: 0.1 lies below the first and gets the
        // first color, 0.5 lies above the second and gets the second color, 0.3 sits halfway and
        // gets the intermediate color, and 0.25, a quarter of the way, is a blend equal to neither
        // the first nor the intermediate color.
        assertEquals(parameters.getColor1(), parameters.getErrorColor(0.1));
        assertEquals(parameters.getColor2(), parameters.getErrorColor(0.5));
        /* Halfway between the thresholds: the intermediate color. */
        assertEquals(parameters.getColorIntermediate().getRGB(), parameters.getErrorColor(0.3).getRGB());
        Color between = parameters.getErrorColor(0.25);
        assertFalse(between.equals(parameters.getColor1()) || between.equals(parameters.getColorIntermediate()));
        /* Thresholds stay in the display range. */
        parameters.setDisplayValues(-1.0, 5.0);
        // -1.0 is raised to the range start 0.0 and 5.0 is lowered to its end 1.0.
        assertEquals(0.0, parameters.getDisplayValue1(), 1e-12);
        assertEquals(1.0, parameters.getDisplayValue2(), 1e-12);
    }

    @Test
    void legendFollowsTheErrorsSliderAndShowCheckBoxes() {
        LayerTrajectory.RenderParameters parameters = new LayerTrajectory.RenderParameters();
        // Receives every listener call in order: a Boolean for a visibility change, the slider
        // itself for a slider change; it is final so the anonymous listener can use it.
        final ArrayList<Object> told = new ArrayList<Object>();
        LegendPanel legend = new LegendPanel(parameters, new LegendPanel.Listener() {
            @Override
            public void changedVisibility(boolean visible) {
                told.add(Boolean.valueOf(visible));
            }

            @Override
            public void changedSlider(ORangeSlider slider) {
                told.add(slider);
            }
        });
        Trajectory trajectory = new Trajectory();
        trajectory.addPoint(new TPoint(0, 0, 0, 0.1, null));
        trajectory.addPoint(new TPoint(1, 0, 0, 2.0, null));
        // The null element sits beside the real trajectory; the display maximum is expected to be
        // 2.0, the larger of the two points' fourth values.
        legend.calculate(new Trajectory[] {trajectory, null});
        assertEquals(2.0, parameters.getDisplayValueMax(), 1e-12);

        /* Moving the slider moves the thresholds. */
        legend.getRangeSlider().setUpperValue(500);
        // With the maximum at 2.0, an upper slider value of 500 is expected to give a second
        // threshold of 1.0, and the last recorded event must be the slider.
        assertEquals(1.0, parameters.getDisplayValue2(), 1e-9);
        assertSame(legend.getRangeSlider(), told.get(told.size() - 1));

        /* A check box of another panel shows the trajectory, and follows the legend's box. */
        JCheckBox other = new JCheckBox();
        legend.addShowTrajectoryCheckBox(other);
        // Selecting the other box must update the parameters, select the legend's own box and tell
        // the listener true; clearing the legend's box must then clear the other box too, so the
        // link runs both ways.
        other.setSelected(true);
        assertTrue(parameters.isVisible());
        assertTrue(legend.getVisibilityCheckBox().isSelected());
        assertEquals(Boolean.TRUE, told.get(told.size() - 1));
        legend.getVisibilityCheckBox().setSelected(false);
        assertFalse(other.isSelected());
        assertFalse(parameters.isVisible());
    }
}
