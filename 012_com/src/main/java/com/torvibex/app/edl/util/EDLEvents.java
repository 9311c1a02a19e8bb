package com.torvibex.app.edl.util;

/**
 * Various event types
 */
public final class EDLEvents
{

    /**
     * Event type ID for initialization
     */
    public static final int INITIALIZE = 101;

    /**
     * Event type ID for showing a popup menu on a parcel that has been selected
     * in the detailed viewport
     */
    public static final int PERCELENMENU = 102;

    /**
     * Event type ID for selecting a parcel. Listeners receive only this int and the source, so the
     * three IDs must stay distinct.
     */
    public static final int SELECT_PERCEEL = 103;

    // ------------------------------------------------------------------------
    // METHODES
    // ------------------------------------------------------------------------

    /**
     * Prevents this class from being initiated
     */
    private EDLEvents()
    {
    }
}
