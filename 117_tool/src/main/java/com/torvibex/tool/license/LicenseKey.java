package com.torvibex.tool.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A license key: the list of tags that tell what a license grants.
 */
public final class LicenseKey {

    private final List<LicenseTag> tags = new ArrayList<LicenseTag>();

    /**
     * Create a key.
     *
     * @param tags the tags, in order
     */
    public LicenseKey(LicenseTag[] tags) {
        this.tags.addAll(Arrays.asList(tags));
    }

    /**
     * Create a key from properties: one tag for each property, in name order.
     *
     * @param properties the tag names and values
     * @return the key
     */
    public static LicenseKey fromProperties(Properties properties) {
        List<LicenseTag> list = new ArrayList<LicenseTag>();
        for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
            list.add(new LicenseTag(name, properties.getProperty(name)));
        }
        return new LicenseKey(list.toArray(new LicenseTag[0]));
    }

    /**
     * Get the tags as properties (a later tag of the same name wins).
     *
     * @return the tag names and values
     */
    public synchronized Properties toProperties() {
        Properties properties = new Properties();
        for (LicenseTag tag : tags) {
            properties.setProperty(tag.getName(), tag.getValue());
        }
        return properties;
    }

    /**
     * @param tag the tag to add at the end
     */
    public synchronized void addTag(LicenseTag tag) {
        tags.add(tag);
    }

    /**
     * @return the number of tags
     */
    public synchronized int getTagCount() {
        return tags.size();
    }

    /**
     * @param index the index
     * @return the tag
     */
    public synchronized LicenseTag getTag(int index) {
        return tags.get(index);
    }

    /**
     * Find the tag of a name.
     *
     * @param definition a tag with the name looked for, such as {@link LicenseTags#V2_TYPE}
     * @return the first tag of that name, or null if none
     */
    public synchronized LicenseTag findTag(LicenseTag definition) {
        for (LicenseTag tag : tags) {
            if (tag.getName().equals(definition.getName())) {
                return tag;
            }
        }
        return null;
    }

    /**
     * The tag names only (no values).
     */
    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder("[LicenseKey:");
        for (int i = 0; i < tags.size(); i++) {
            builder.append(i == 0 ? "" : ",").append(tags.get(i).getName());
        }
        return builder.append(']').toString();
    }
}
