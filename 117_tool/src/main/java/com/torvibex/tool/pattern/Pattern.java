package com.torvibex.tool.pattern;

/**
 * Wildcard patterns on names: '*' matches any sequence of characters (also none) and '?'
 * matches one character. Matching ignores case, so "*.shp" matches "ROADS.SHP".
 */
public final class Pattern {

    /**
     * Constructor.
     */
    private Pattern() {
    }

    /**
     * Checks whether a text contains wildcard characters.
     * @param text The text, may be null.
     * @return True when it contains '*' or '?'.
     */
    public static boolean hasWildcards(String text) {
        return text != null && (text.indexOf('*') >= 0 || text.indexOf('?') >= 0);
    }

    /**
     * Checks whether a name matches a wildcard pattern.
     * @param name The name, may be null.
     * @param pattern The pattern, may be null.
     * @return True when both are given and the whole name matches the pattern.
     */
    public static boolean matches(String name, String pattern) {
        if (name == null || pattern == null) {
            return false;
        }
        // Iterative matching that backtracks to the last '*' on a mismatch.
        int n = 0;
        int p = 0;
        int starP = -1;
        int starN = 0;
        while (n < name.length()) {
            if (p < pattern.length() && pattern.charAt(p) == '*') {
                starP = p++;
                starN = n;
            } else if (p < pattern.length() && (pattern.charAt(p) == '?' || sameChar(pattern.charAt(p), name.charAt(n)))) {
                p++;
                n++;
            } else if (starP >= 0) {
                p = starP + 1;
                n = ++starN;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }

    /**
     * Compares two characters ignoring case.
     */
    private static boolean sameChar(char a, char b) {
        return a == b || Character.toLowerCase(a) == Character.toLowerCase(b)
                || Character.toUpperCase(a) == Character.toUpperCase(b);
    }
}
