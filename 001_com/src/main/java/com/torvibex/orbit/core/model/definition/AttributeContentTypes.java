package com.torvibex.orbit.core.model.definition;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The content type of an attribute is a list of properties, separated by commas, telling how a
 * text value is meant: "url", "annotations", "image-url", "datetime"... Dates are stored as text
 * in the formats given here.
 */
public final class AttributeContentTypes {
    /** Format of dates stored as text. */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /** Format of dates with time stored as text. */
    public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private AttributeContentTypes() {
    }

    /**
     * Gives a new date format, so that callers on several threads do not share one.
     * @return the date format
     */
    public static SimpleDateFormat getDateFormat() {
        return (SimpleDateFormat)DATE_FORMAT.clone();
    }

    /**
     * Gives a new date-time format.
     * @return the date-time format
     */
    public static SimpleDateFormat getDateTimeFormat() {
        return (SimpleDateFormat)DATETIME_FORMAT.clone();
    }

    /**
     * Prepares a text value that may be a link for display: "&lt;OBJECTID&gt;" is replaced by the
     * id of the object, and a relative file path naming a file beside the dataset is made
     * absolute.
     * @param text the text
     * @param dataSetName the dataset name, a file path for local datasets
     * @param object the object
     * @return the text to show
     */
    public static String checkURL(String text, String dataSetName, SpatialInformationObject object) {
        if (text == null)
            return null;
        String result = object == null ? text : text.replace("<OBJECTID>", String.valueOf(object.getObjectId()));
        if (result.contains("://") || result.length() == 0 || new File(result).isAbsolute() || dataSetName == null)
            return result;
        File folder = new File(dataSetName).getAbsoluteFile().getParentFile();
        if (folder == null)
            return result;
        File file = new File(folder, result);
        return file.exists() ? file.getPath() : result;
    }

    /**
     * Gives the link held by an attribute of an object, prepared by {@link #checkURL}.
     * @param definition the attribute set definition
     * @param index the attribute index in the definition
     * @param dataSetName the dataset name, a file path for local datasets
     * @param object the object
     * @param set the attribute set of the object
     * @return the link, or null when the attribute has no value
     */
    public static String getURL(AttributeSetDefinition definition, int index, String dataSetName, SpatialInformationObject object,
            AttributeSet set) {
        if (set == null || index < 0 || index >= definition.size())
            return null;
        String text = set.getStringAt(object, definition, definition.get(index), index, null);
        return checkURL(text == null ? null : text.trim(), dataSetName, object);
    }

    /* The properties of a content type, trimmed and without empty ones. */
    private static ArrayList<String> list(String contentType) {
        ArrayList<String> properties = new ArrayList<String>();
        if (contentType == null)
            return properties;
        for (String p : contentType.split(",")) {
            if (p.trim().length() > 0)
                properties.add(p.trim());
        }
        return properties;
    }

    /**
     * Tests if the content type of an attribute has a property, ignoring case.
     * @param definition the attribute definition
     * @param property the property
     * @return true when the property is listed
     */
    public static boolean hasProperty(AttributeDefinition definition, String property) {
        for (String p : list(definition.getContentType()))
            if (p.equalsIgnoreCase(property))
                return true;
        return false;
    }

    /**
     * Adds or removes a property in the content type of an attribute.
     * @param definition the attribute definition
     * @param property the property
     * @param defined true to add it, false to remove it
     */
    public static void defineProperty(AttributeDefinition definition, String property, boolean defined) {
        ArrayList<String> properties = list(definition.getContentType());
        for (int i = properties.size() - 1; i >= 0; i--)
            if (properties.get(i).equalsIgnoreCase(property))
                properties.remove(i);
        if (defined)
            properties.add(property);
        definition.setContentType(properties.isEmpty() ? null : String.join(",", properties));
    }
}
