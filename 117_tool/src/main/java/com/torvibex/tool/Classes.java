package com.torvibex.tool;

import java.util.ArrayList;

/**
 * Class name utilities, such as mapping class names of renamed packages to their new names.
 */
public final class Classes {

    /** Old package prefixes, each with the new prefix at the same index. */
    private static final ArrayList<String[]> packageNames = new ArrayList<String[]>();

    /**
     * Constructor.
     */
    private Classes() {
    }

    /**
     * Registers a renamed package: class names starting with the old prefix are mapped onto the
     * new prefix by {@link #checkClassName(String)}.
     * @param oldPrefix Old package prefix, for example "com.old.name.".
     * @param newPrefix New package prefix, for example "com.new.name.".
     */
    public static void addOldPackageName(String oldPrefix, String newPrefix) {
        synchronized (packageNames) {
            packageNames.add(new String[] { oldPrefix, newPrefix });
        }
    }

    /**
     * Returns the current name of a class, replacing a registered old package prefix by its new
     * prefix. Surrounding whitespace is removed; null stays null.
     * @param className Class name, possibly in an old package.
     * @return Current class name.
     */
    public static String checkClassName(String className) {
        if (className == null) {
            return null;
        }
        String name = className.trim();
        synchronized (packageNames) {
            for (String[] names : packageNames) {
                if (name.startsWith(names[0])) {
                    return names[1] + name.substring(names[0].length());
                }
            }
        }
        return name;
    }
}
