package com.torvibex.tool.identifier;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Identifier of the seat (running application instance) in license and session requests: the
 * UTC date and time at which it was first asked for, with milliseconds, followed by a random
 * part. It stays the same until the JVM exits.
 */
public final class SeatIdentifier {

    /** The seat identifier, made on first use. */
    private static String seatIdentifier;

    /**
     * Constructor.
     */
    private SeatIdentifier() {
    }

    /**
     * Returns the seat identifier, for example "20230224T101530123Z-a8Xk2Pq0".
     * @return The seat identifier.
     */
    public static synchronized String get() {
        if (seatIdentifier == null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            seatIdentifier = format.format(new Date()) + "-" + Identifier.createIdentifier(8);
        }
        return seatIdentifier;
    }
}
