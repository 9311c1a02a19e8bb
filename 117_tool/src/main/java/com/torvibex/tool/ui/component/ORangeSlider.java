package com.torvibex.tool.ui.component;

import com.torvibex.tool.ui.plaf.OSmallSliderUI;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * A slider with two thumbs selecting a range. The lower end is the slider value and the upper
 * end is the value plus the extent of the model.
 */
public class ORangeSlider extends JSlider {

    /** True for the HUD colors. */
    private boolean hudUI;

    /**
     * Creates a range slider selecting the whole range.
     *
     * @param minimum Minimum.
     * @param maximum Maximum.
     */
    public ORangeSlider(int minimum, int maximum) {
        super(minimum, maximum);
        getModel().setRangeProperties(minimum, maximum - minimum, minimum, maximum, false);
    }

    @Override
    public void updateUI() {
        RangeSliderUI ui = new RangeSliderUI();
        ui.setHud(hudUI);
        setUI(ui);
        updateLabelUIs();
    }

    /**
     * Switches between the HUD colors, for dark windows, and the normal ones.
     *
     * @param hud True for the HUD colors.
     */
    public void showHudUI(boolean hud) {
        this.hudUI = hud;
        updateUI();
        repaint();
    }

    /**
     * Sets the lower end, which cannot pass the upper end.
     *
     * @param value The lower end.
     */
    @Override
    public void setValue(int value) {
        int oldValue = getValue();
        if (value == oldValue) {
            return;
        }
        int upper = getUpperValue();
        int newValue = Math.max(getMinimum(), Math.min(value, upper));
        getModel().setRangeProperties(newValue, upper - newValue, getMinimum(), getMaximum(),
                getValueIsAdjusting());
    }

    /**
     * @return The upper end.
     */
    public int getUpperValue() {
        return getValue() + getExtent();
    }

    /**
     * Sets the upper end, which cannot pass the lower end.
     *
     * @param value The upper end.
     */
    public void setUpperValue(int value) {
        int lower = getValue();
        int extent = Math.max(0, Math.min(value - lower, getMaximum() - lower));
        setExtent(extent);
    }

    /**
     * Paints and moves the two thumbs.
     */
    private static class RangeSliderUI extends OSmallSliderUI {

        /** The upper thumb. */
        private Rectangle upperThumbRect = new Rectangle();
        /** True while the upper thumb is dragged. */
        private boolean upperDragging;
        /** True while the lower thumb is dragged. */
        private boolean lowerDragging;

        RangeSliderUI() {
            super(0);
        }

        void setHud(boolean hud) {
            setHudColors(hud);
        }

        @Override
        protected void calculateThumbSize() {
            super.calculateThumbSize();
            upperThumbRect.setSize(thumbRect.width, thumbRect.height);
        }

        @Override
        protected void calculateThumbLocation() {
            super.calculateThumbLocation();
            int upper = ((ORangeSlider) slider).getUpperValue();
            if (slider.getOrientation() == JSlider.HORIZONTAL) {
                upperThumbRect.x = xPositionForValue(upper) - upperThumbRect.width / 2;
                upperThumbRect.y = trackRect.y;
            } else {
                upperThumbRect.x = trackRect.x;
                upperThumbRect.y = yPositionForValue(upper) - upperThumbRect.height / 2;
            }
        }

        @Override
        public void paintTrack(Graphics g) {
            if (slider.getOrientation() == JSlider.HORIZONTAL) {
                paintTrackRange(g, thumbRect.x + thumbRect.width / 2,
                        upperThumbRect.x + upperThumbRect.width / 2);
            } else {
                paintTrackRange(g, thumbRect.y + thumbRect.height / 2,
                        upperThumbRect.y + upperThumbRect.height / 2);
            }
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            paintThumbAt(g, upperThumbRect);
        }

        @Override
        protected TrackListener createTrackListener(JSlider slider) {
            return new RangeTrackListener();
        }

        /**
         * Drags whichever thumb was pressed; a press on the track moves the nearest thumb there.
         */
        private class RangeTrackListener extends TrackListener {

            @Override
            public void mousePressed(MouseEvent e) {
                if (!slider.isEnabled() || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                if (slider.isRequestFocusEnabled()) {
                    slider.requestFocus();
                }
                // The upper thumb wins when both are at the top of the range, so they can part.
                boolean upperHit = upperThumbRect.contains(e.getX(), e.getY());
                boolean lowerHit = thumbRect.contains(e.getX(), e.getY());
                ORangeSlider range = (ORangeSlider) slider;
                if (lowerHit && upperHit) {
                    upperDragging = range.getUpperValue() < slider.getMaximum();
                    lowerDragging = !upperDragging;
                } else if (upperHit || lowerHit) {
                    upperDragging = upperHit;
                    lowerDragging = lowerHit;
                } else {
                    int value = valueAt(e);
                    upperDragging = Math.abs(value - range.getUpperValue())
                            < Math.abs(value - range.getValue());
                    lowerDragging = !upperDragging;
                    moveTo(value);
                }
                slider.setValueIsAdjusting(true);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!slider.isEnabled() || !(upperDragging || lowerDragging)) {
                    return;
                }
                moveTo(valueAt(e));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                upperDragging = false;
                lowerDragging = false;
                slider.setValueIsAdjusting(false);
                slider.repaint();
            }

            @Override
            public boolean shouldScroll(int direction) {
                return false;
            }

            /**
             * @return The value under the mouse.
             */
            private int valueAt(MouseEvent e) {
                return slider.getOrientation() == JSlider.HORIZONTAL
                        ? valueForXPosition(e.getX()) : valueForYPosition(e.getY());
            }

            /**
             * Moves the dragged thumb to a value.
             */
            private void moveTo(int value) {
                ORangeSlider range = (ORangeSlider) slider;
                if (upperDragging) {
                    range.setUpperValue(value);
                } else if (lowerDragging) {
                    range.setValue(value);
                }
            }
        }
    }
}
