package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.mutable.MInteger;

/**
 * A clip of what a view shows. Each clip has a mode for what lies inside and for what lies
 * outside it, interpreted by the renderers that support the clip.
 * <p>
 * A mode is a two digit code. Its units digit tells whether geometry shows:
 * {@link #SHOW_HIDDEN} (1) hides it, {@link #SHOW_VISIBLE} (2, or 0) shows it and
 * {@link #SHOW_DIMMED} (3) shows it faded halfway to white. Its tens digit tells the colors:
 * {@link #COLOR_ORIGINAL} (1, or 0) keeps them and {@link #COLOR_GRAY} (2) turns them to gray.
 * A box clip of a slice viewer thus uses 12 inside (shown as is) and 23 outside (gray, faded).
 */
public abstract class ViewClip implements I_DataObject {

    /** Property of the inside mode. */
    protected static final DataPropertyDefinition insideModeProperty = new DataPropertyDefinition("InsideMode", "im", "4", false);
    /** Property of the outside mode. */
    protected static final DataPropertyDefinition outsideModeProperty = new DataPropertyDefinition("OutsideMode", "om", "4", false);

    /** Units digit of a mode: geometry hidden. */
    public static final int SHOW_HIDDEN = 1;
    /** Units digit of a mode: geometry shown. */
    public static final int SHOW_VISIBLE = 2;
    /** Units digit of a mode: geometry shown faded. */
    public static final int SHOW_DIMMED = 3;
    /** Tens digit of a mode: colors kept. */
    public static final int COLOR_ORIGINAL = 1;
    /** Tens digit of a mode: colors turned to gray. */
    public static final int COLOR_GRAY = 2;

    private int insideMode;
    private int outsideMode;

    /** @return The mode for geometry inside the clip. */
    public final int getInsideMode() {
        return insideMode;
    }

    /** @param insideMode The mode for geometry inside the clip. */
    public final void setInsideMode(int insideMode) {
        this.insideMode = insideMode;
    }

    /** @return The mode for geometry outside the clip. */
    public final int getOutsideMode() {
        return outsideMode;
    }

    /** @param outsideMode The mode for geometry outside the clip. */
    public final void setOutsideMode(int outsideMode) {
        this.outsideMode = outsideMode;
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == insideModeProperty) {
            setter.setInt(insideMode);
        } else if (definition == outsideModeProperty) {
            setter.setInt(outsideMode);
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
        throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == insideModeProperty) {
            insideMode = getter.getInt();
        } else if (definition == outsideModeProperty) {
            outsideMode = getter.getInt();
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Tells whether a point lies inside the clip.
     * @param coordinate The point, in the coordinate reference system of the view.
     * @return True when inside.
     */
    public abstract boolean isInside(Coordinate coordinate);

    /**
     * Tells whether a point shows, and gives the color it shows with, according to the mode of
     * the side of the clip it lies on.
     * @param coordinate The point, in the coordinate reference system of the view.
     * @param color The ARGB color of the point; replaced with the color to draw it with.
     * @return False when the point is hidden.
     */
    public boolean isVisible(Coordinate coordinate, MInteger color) {
        int mode = isInside(coordinate) ? insideMode : outsideMode;
        int show = mode % 10;
        if (show == SHOW_HIDDEN) {
            return false;
        }
        if (color != null) {
            color.set(applyMode(mode, color.get()));
        }
        return true;
    }

    /**
     * Applies the color part of a mode to a color.
     * @param mode The mode.
     * @param argb The ARGB color.
     * @return The color to draw with.
     */
    public static int applyMode(int mode, int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        if ((mode / 10) % 10 == COLOR_GRAY) {
            int gray = (r * 299 + g * 587 + b * 114) / 1000;
            r = gray;
            g = gray;
            b = gray;
        }
        if (mode % 10 == SHOW_DIMMED) {
            r = (r + 255) / 2;
            g = (g + 255) / 2;
            b = (b + 255) / 2;
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
