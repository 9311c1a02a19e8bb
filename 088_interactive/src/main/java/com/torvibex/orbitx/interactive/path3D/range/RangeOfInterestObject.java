package com.torvibex.orbitx.interactive.path3D.range;

import com.torvibex.tool.layout.ItemHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Range of Interest Object (container of options)
 */
public final class RangeOfInterestObject {
    private String label;
    private boolean pathAvailable;
    private boolean seedPointsAvailable;
    private boolean areaAvailable;
    private boolean multipleAreasAvailable;
    private boolean multiplePathsAvailable;
    /**
     * When set, the component omits the reference label and the side bar.
     */
    private boolean useOnlyReferencePanel;

    /**
     * Creates a new RangeOfInterestObject object.
     * @param label String Label
     */
    public RangeOfInterestObject(String label) {
        // Every option starts off. The setters only ever switch a flag on, never off.
        this.label = label;
        pathAvailable = false;
        seedPointsAvailable = false;
        areaAvailable = false;
        multipleAreasAvailable = false;
        multiplePathsAvailable = false;
        useOnlyReferencePanel = false;
    }

    /**
     * Gets the method options.
     * @return Method options
     */
    public final List<ItemHolder> getMethodOptions() {
        // A new list is built on every call. The list order is the display order: Path, Multiple
        // Paths, Area, Multiple Areas, Seed Points. Each value is the method code (0, 4, 2, 3, 1),
        // not the list index. The list is empty when no option was set.
        List<ItemHolder> list = new ArrayList<ItemHolder>();

        if (pathAvailable) {
            list.add(new ItemHolder(Integer.valueOf(0), "Path"));
        }

        if (multiplePathsAvailable) {
            list.add(new ItemHolder(Integer.valueOf(4),
                    "Multiple Paths"));
        }

        if (areaAvailable) {
            list.add(new ItemHolder(Integer.valueOf(2), "Area"));
        }

        if (multipleAreasAvailable) {
            list.add(new ItemHolder(Integer.valueOf(3),
                    "Multiple Areas"));
        }

        if (seedPointsAvailable) {
            list.add(new ItemHolder(Integer.valueOf(1), "Seed Points"));
        }

        return list;
    }

    /**
     * Gets the label.
     * @return Label
     */
    public final String getLabel() {
        return label;
    }

    /**
     * Gets if the option is available.
     * @return boolean True if the option is available, false otherwise.
     */
    public final boolean isOptionPathAvailable() {
        return pathAvailable;
    }

    /**
     * Sets the Path option.
     */
    public final void setOptionPathAvailable() {
        pathAvailable = true;
    }

    /**
     * Gets if the option is available.
     * @return boolean True if the option is available, false otherwise.
     */
    public final boolean isOptionSeedPointsAvailable() {
        return seedPointsAvailable;
    }

    /**
     * Sets the Seed Points option.
     */
    public final void setOptionSeedPointsAvailable() {
        seedPointsAvailable = true;
    }

    /**
     * Gets if the option is available.
     * @return boolean True if the option is available, false otherwise.
     */
    public final boolean isOptionAreaAvailable() {
        return areaAvailable;
    }

    /**
     * Sets the Area option.
     */
    public final void setOptionAreaAvailable() {
        areaAvailable = true;
    }

    /**
     * Gets if the option is available.
     * @return boolean True if the option is available, false otherwise.
     */
    public final boolean isOptionMultipleAreasAvailable() {
        return multipleAreasAvailable;
    }

    /**
     * Sets the Multiple Areas option.
     */
    public final void setOptionMultipleAreasAvailable() {
        multipleAreasAvailable = true;
    }

    /**
     * Gets if the option is available.
     * @return boolean True if the option is available, false otherwise.
     */
    public final boolean isOptionMultiplePathsAvailable() {
        return multiplePathsAvailable;
    }

    /**
     * Sets the Multiple Paths option.
     */
    public final void setOptionMultiplePathsAvailable() {
        multiplePathsAvailable = true;
    }

    public final boolean isOptionUseOnlyReferencePanel() {
        return useOnlyReferencePanel;
    }

    public final void setOptionUseOnlyReferencePanel() {
        useOnlyReferencePanel = true;
    }
}
