package com.torvibex.tool.setting;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Meta mappings: names such as "&lt;SYSTEMPATH&gt;" that stand for a value (a path, a user name)
 * and are replaced by it in settings and file names.
 * <p>
 * A set of mappings may have a parent set whose mappings apply where the set has none of its
 * own.
 */
public final class MetaMappings {

    /** The most passes of {@link #process(String)}, for mappings whose values hold mappings. */
    private static final int MAX_PASSES = 8;

    private final MetaMappings parent;
    private final Map<String, String> mappings = new LinkedHashMap<String, String>();

    /**
     * Create a set of mappings.
     *
     * @param parent the set whose mappings apply where this set has none (may be null)
     */
    public MetaMappings(MetaMappings parent) {
        this.parent = parent;
    }

    /**
     * Set a mapping.
     *
     * @param key   the mapping name, such as "&lt;TEMPDIR&gt;"
     * @param value the value (null leaves the name unreplaced)
     */
    public synchronized void set(String key, String value) {
        mappings.put(key, value);
    }

    /**
     * Remove a mapping of this set.
     *
     * @param key the mapping name
     */
    public synchronized void clear(String key) {
        mappings.remove(key);
    }

    /**
     * Get the value of a mapping, from this set or else its parent.
     *
     * @param key          the mapping name
     * @param defaultValue the value when the mapping is not set
     * @return the value
     */
    public String get(String key, String defaultValue) {
        String value;
        synchronized (this) {
            value = mappings.get(key);
        }
        if (value == null && parent != null) {
            value = parent.get(key, null);
        }
        return (value == null) ? defaultValue : value;
    }

    /**
     * Replace all mappings in a text (also the mappings that values bring in).
     *
     * @param text the text (may be null)
     * @return the text with the mappings replaced
     */
    public String process(String text) {
        if (text == null) {
            return null;
        }
        for (int pass = 0; pass < MAX_PASSES && text.indexOf('<') >= 0; pass++) {
            String result = processOnce(text);
            if (result.equals(text)) {
                break;
            }
            text = result;
        }
        return text;
    }

    /** Replace the mappings of this set and its parents once. */
    private String processOnce(String text) {
        Map<String, String> copy;
        synchronized (this) {
            copy = new LinkedHashMap<String, String>(mappings);
        }
        for (Map.Entry<String, String> entry : copy.entrySet()) {
            text = replace(text, entry.getKey(), entry.getValue());
        }
        return (parent == null) ? text : parent.processOnce(text);
    }

    /**
     * Replace all occurrences of a text (plainly, no patterns).
     *
     * @param text the text (may be null)
     * @param from the text to replace
     * @param to   the replacement (null leaves the text unchanged)
     * @return the result
     */
    public static String replace(String text, String from, String to) {
        if (text == null || from == null || from.length() == 0 || to == null) {
            return text;
        }
        return text.replace(from, to);
    }
}
