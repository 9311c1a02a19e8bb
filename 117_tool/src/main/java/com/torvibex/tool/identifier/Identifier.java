package com.torvibex.tool.identifier;

import java.security.SecureRandom;

/**
 * Random identifiers made of letters and digits.
 */
public final class Identifier {

    /** Characters used in identifiers. */
    private static final char[] CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /** Source of randomness. */
    private static final SecureRandom random = new SecureRandom();

    /** Identifier of this JVM instance, made on first use. */
    private static String runtimeIdentifier;

    /**
     * Constructor.
     */
    private Identifier() {
    }

    /**
     * Creates a new random identifier.
     * @param length Number of characters.
     * @return The identifier.
     */
    public static String createIdentifier(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = CHARACTERS[random.nextInt(CHARACTERS.length)];
        }
        return new String(chars);
    }

    /**
     * Returns the identifier of the running JVM instance; it stays the same until the JVM exits.
     * @return The runtime identifier.
     */
    public static synchronized String getRuntimeIdentifier() {
        if (runtimeIdentifier == null) {
            runtimeIdentifier = createIdentifier(16);
        }
        return runtimeIdentifier;
    }
}
