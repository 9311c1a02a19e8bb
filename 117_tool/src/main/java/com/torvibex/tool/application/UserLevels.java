package com.torvibex.tool.application;

/**
 * Converts user levels between their names and numbers; a higher number grants more.
 * The names are "user" (10), "operator" (20) and "administrator" (30); any other level is
 * written as "level:N".
 */
public final class UserLevels {

    private static final String[] NAMES = {"user", "operator", "administrator"};
    private static final int[] LEVELS = {10, 20, 30};
    private static final String PREFIX = "level:";

    // All members are static.
    private UserLevels() {
    }

    /**
     * Get the number of a user level.
     *
     * @param name the level name (case is ignored) or "level:N"
     * @return the number, or 0 for null or an unknown name
     */
    public static int parse(String name) {
        if (name == null) {
            return 0;
        }
        String text = name.trim();
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(text)) {
                return LEVELS[i];
            }
        }
        if (text.toLowerCase().startsWith(PREFIX)) {
            try {
                return Integer.parseInt(text.substring(PREFIX.length()).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Get the name of a user level.
     *
     * @param level the number
     * @return the name, or "level:N" for a level without name
     */
    public static String serialize(int level) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i] == level) {
                return NAMES[i];
            }
        }
        return PREFIX + level;
    }
}
