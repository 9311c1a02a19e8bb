/*
 * Keeps one SettingsItem and converts it to and from a LinkedHashMap whose string keys name each
 * cross-section setting. getDefaultValues builds a map with those same keys, holding default
 * values as strings, and setItems can load it into the model. setItems and getItems create the
 * item again if the field is null, so neither relies on the constructor having run. All three
 * methods must use the same key spellings, because setItems silently ignores any key it does not
 * check for.
 */
package com.torvibex.app.ext.cross_sections.manager;

import com.torvibex.app.ext.cross_sections.control.ViewSettingsPanel;
import com.torvibex.app.ext.cross_sections.models.SettingsItem;
import com.torvibex.tool.Colors;

import java.util.LinkedHashMap;

public class SettingsManager {

    /**
     * The single model instance. setItems changes it in place, and getSettingsItem hands out this
     * same reference, so anyone holding it sees later updates.
     */
    private SettingsItem settingsItem;

    public SettingsManager() {
        //Initiation
        settingsItem = new SettingsItem();
    }

    /**
     * Static, so it needs no instance, and each call returns a new map that the caller may change
     * freely. Every value is a String, with flags as "true" or "false" and numbers as decimal
     * text, matching what setItems stores after calling toString. The insertion order here is the
     * same order getItems uses, so callers that iterate either map see the keys in one sequence.
     */
    public static LinkedHashMap<String, Object> getDefaultValues() {
        LinkedHashMap<String, Object> items = new LinkedHashMap<>();

        items.put("TypeProfile", "1");
        items.put("RepeatOffset", "0.0");
        items.put("RepeatInterval", "5.0");
        items.put("CrossSectionWidthOption", "0");
        items.put("CrossSectionWidth", "10.0");
        items.put("CrossSectionOffsetLeftWidth", "5.0");
        items.put("CrossSectionOffsetRightWidth", "5.0");
        items.put("CrossSectionThickness", "0.5");
        items.put("CrossSectionHeight", "1.0");
        items.put("ClassesInclude", "");
        items.put("ClassesExclude", "");
        items.put("OverlayNext", "false");
        // The overlay colours come from the panel constants and pass through Colors.toString, so
        // defaults use the same string form that setItems later passes to the colour setters.
        items.put("OverlayNextColor", Colors.toString(ViewSettingsPanel.COLOR_OVERLAY_NEXT));
        items.put("OverlayPrevious", "false");
        items.put("OverlayPreviousColor", Colors.toString(ViewSettingsPanel.COLOR_OVERLAY_PREVIOUS));
        items.put("ShowDistancesAndSlopes", "false");
        items.put("ShowPointCloud", "true");
        items.put("ShowWidthObjects", "false");
        items.put("ShowProfileBoundingBox", "true");
        items.put("ShowProfile", "true");
        items.put("PointSequenceFromLeftToRight", "true");
        
        return items;
    }

    /**
     * Set the {@code SettingsItem} values from the given item values.
     *
     * Each item value of an attribute of the {@code SettingsItem} is checked to not be null, else it is
     * ignored.
     *
     * All value type will be converted to String value before set to the
     * {@code SettingsItem} via their setter.
     *
     * @see SettingsItem
     */
    public void setItems(LinkedHashMap<String, Object> items) {

        // Recreating the item here keeps a null field from causing a NullPointerException when the
        // setters below are called.
        if (settingsItem == null) {
            settingsItem = new SettingsItem();
        }

        // A null map leaves every setting unchanged. A partial map updates only the keys it
        // contains; for example, a map holding just "RepeatInterval" set to the Double 2.5 stores
        // "2.5" and keeps all other values.
        if (items != null) {
            Object object;

            // getOrDefault with a null default acts like get, so a missing key and a key mapped to
            // null are handled the same way: the setter is skipped.
            if ((object = items.getOrDefault("TypeProfile", null)) != null) {
                settingsItem.setTypeProfile(object.toString());
            }

            if ((object = items.getOrDefault("RepeatOffset", null)) != null) {
                settingsItem.setRepeatOffset(object.toString());
            }

            if ((object = items.getOrDefault("RepeatInterval", null)) != null) {
                settingsItem.setRepeatInterval(object.toString());
            }

            // The map key and the setter name differ here and in the next block.
            // "CrossSectionWidthOption" feeds setSectionWidthOption and "CrossSectionWidth" feeds
            // setSectionFixedWidth, and getItems reverses the pairing, so both places must be
            // changed together.
            if ((object = items.getOrDefault("CrossSectionWidthOption", null)) != null) {
                settingsItem.setSectionWidthOption(object.toString());
            }

            if ((object = items.getOrDefault("CrossSectionWidth", null)) != null) {
                settingsItem.setSectionFixedWidth(object.toString());
            }

            if ((object = items.getOrDefault("CrossSectionOffsetLeftWidth", null)) != null) {
                settingsItem.setSectionOffsetLeftWidth(object.toString());
            }

            if ((object = items.getOrDefault("CrossSectionOffsetRightWidth", null)) != null) {
                settingsItem.setSectionOffsetRightWidth(object.toString());
            }

            if ((object = items.getOrDefault("CrossSectionThickness", null)) != null) {
                settingsItem.setSectionThickness(object.toString());
            }

            if ((object = items.getOrDefault("CrossSectionHeight", null)) != null) {
                settingsItem.setSectionHeight(object.toString());
            }

            if ((object = items.getOrDefault("ClassesInclude", null)) != null) {
                settingsItem.setClassesInclude(object.toString());
            }

            if ((object = items.getOrDefault("ClassesExclude", null)) != null) {
                settingsItem.setClassesExclude(object.toString());
            }

            if ((object = items.getOrDefault("OverlayNext", null)) != null) {
                settingsItem.setOverlayNext(object.toString());
            }

            if ((object = items.getOrDefault("OverlayNextColor", null)) != null) {
                settingsItem.setOverlayNextColor(object.toString());
            }

            if ((object = items.getOrDefault("OverlayPrevious", null)) != null) {
                settingsItem.setOverlayPrevious(object.toString());
            }

            if ((object = items.getOrDefault("OverlayPreviousColor", null)) != null) {
                settingsItem.setOverlayPreviousColor(object.toString());
            }

            if ((object = items.getOrDefault("ShowDistancesAndSlopes", null)) != null) {
                settingsItem.setShowDistancesAndSlopes(object.toString());
            }

            if ((object = items.getOrDefault("ShowPointCloud", null)) != null) {
                settingsItem.setShowPointCloud(object.toString());
            }

            if ((object = items.getOrDefault("ShowWidthObjects", null)) != null) {
                settingsItem.setShowWidthObjects(object.toString());
            }

            if ((object = items.getOrDefault("ShowProfileBoundingBox", null)) != null) {
                settingsItem.setShowProfileBoundingBox(object.toString());
            }
            
            if ((object = items.getOrDefault("ShowProfile", null)) != null) {
                settingsItem.setShowProfile(object.toString());
            }
            
            if ((object = items.getOrDefault("PointSequenceFromLeftToRight", null)) != null) {
                settingsItem.setPointSequenceFromLeftToRight(object.toString());
            }
        }
    }

    /**
     * Returns the map representation of the current {@code SettingsItem} model.
     *
     * All settings items are returned with their String keys in a
     * LinkedHashMap.
     *
     * @see SettingsItem
     * @see LinkedHashMap
     */
    public LinkedHashMap<String, Object> getItems() {
        // Same lazy creation as in setItems, so this method never dereferences a null model.
        if (settingsItem == null) {
            settingsItem = new SettingsItem();
        }

        // A new map on each call means changes to the result do not reach the model until the map
        // is passed back through setItems. If a getter returns null, that key is skipped when the
        // map is fed back to setItems.
        LinkedHashMap<String, Object> items = new LinkedHashMap<>();

        items.put("TypeProfile", settingsItem.getTypeProfile());
        items.put("RepeatOffset", settingsItem.getRepeatOffset());
        items.put("RepeatInterval", settingsItem.getRepeatInterval());
        // The reverse of the renamed pairs in setItems: getSectionWidthOption fills
        // "CrossSectionWidthOption" and getSectionFixedWidth fills "CrossSectionWidth".
        items.put("CrossSectionWidthOption", settingsItem.getSectionWidthOption());
        items.put("CrossSectionWidth", settingsItem.getSectionFixedWidth());
        items.put("CrossSectionOffsetLeftWidth", settingsItem.getSectionOffsetLeftWidth());
        items.put("CrossSectionOffsetRightWidth", settingsItem.getSectionOffsetRightWidth());
        items.put("CrossSectionThickness", settingsItem.getSectionThickness());
        items.put("CrossSectionHeight", settingsItem.getSectionHeight());
        items.put("ClassesInclude", settingsItem.getClassesInclude());
        items.put("ClassesExclude", settingsItem.getClassesExclude());
        items.put("OverlayNext", settingsItem.getOverlayNext());
        items.put("OverlayNextColor", settingsItem.getOverlayNextColor());
        items.put("OverlayPrevious", settingsItem.getOverlayPrevious());
        items.put("OverlayPreviousColor", settingsItem.getOverlayPreviousColor());
        items.put("ShowDistancesAndSlopes", settingsItem.getShowDistancesAndSlopes());
        items.put("ShowPointCloud", settingsItem.getShowPointCloud());
        items.put("ShowWidthObjects", settingsItem.getShowWidthObjects());
        items.put("ShowProfileBoundingBox", settingsItem.getShowProfileBoundingBox());
        items.put("ShowProfile", settingsItem.getShowProfile());
        items.put("PointSequenceFromLeftToRight", settingsItem.getPointSequenceFromLeftToRight());

        return items;
    }

    /**
     * Getter method for SettingsItem instance.
     */
    public SettingsItem getSettingsItem() {
        // Returns the live model rather than a copy, so changes made through it show up in later
        // calls to getItems.
        return settingsItem;
    }

}
