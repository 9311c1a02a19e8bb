package com.torvibex.detection;

/**
 * Texts of the detection methods and their parameters.
 */
public final class DetectionMethod {

    private DetectionMethod() {
    }

    /**
     * Get the description of a detector parameter, made from its name: the part after the
     * last dot, with underscores as spaces and a capital first letter. For example
     * "template2ddetector.margin_ground" gives "Margin ground".
     *
     * @param name parameter name
     * @return description, or an empty text for a null name
     */
    public static String getAutomatedDescription(String name) {
        if (name == null)
            return "";
        String text = name.substring(name.lastIndexOf('.') + 1).replace('_', ' ').trim();
        if (text.length() == 0)
            return name;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Get the tooltip of a detector parameter: its description with the parameter name.
     *
     * @param name parameter name
     * @return tooltip, or an empty text for a null name
     */
    public static String getAutomatedTooltip(String name) {
        if (name == null)
            return "";
        return getAutomatedDescription(name) + " (" + name + ")";
    }
}
