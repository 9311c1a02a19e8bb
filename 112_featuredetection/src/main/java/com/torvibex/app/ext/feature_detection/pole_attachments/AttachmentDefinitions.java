package com.torvibex.app.ext.feature_detection.pole_attachments;

/**
 * The kinds of attachments found on a pole.
 */
public class AttachmentDefinitions {

    /** A cable leaving the pole. */
    public static final String TYPE_CABLE = "cable";
    /** Anything else fixed to the pole (a lamp, a sign, a box). */
    public static final String TYPE_UNKNOWN = "unknown";
}
