package com.torvibex.orbitx.uif.datasetproperties;

/**
 * How much of the data set properties is offered: the user level (0 basic, 1 advanced,
 * 2 expert). The table join page, for instance, is shown from level 2.
 */
public final class DataSetPropertiesModus {

    private final int modus;

    /**
     * @param modus the user level
     */
    public DataSetPropertiesModus(int modus) {
        this.modus = modus;
    }

    public int getModus() {
        return modus;
    }

}
