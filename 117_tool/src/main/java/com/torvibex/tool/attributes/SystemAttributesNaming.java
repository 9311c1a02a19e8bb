/*
 * Defines the internal names of a fixed set of system attributes, their display labels, and a
 * case-insensitive test for whether a name belongs to that set. The labels come from
 * Settings.getLanguage and are resolved once, when the class is initialized. isSystemAttribute
 * checks only the private name array, not the label fields.
 */
package com.torvibex.tool.attributes;

import com.torvibex.tool.setting.Settings;

/**
 * This class is used to determine if an attribute is a system attribute.
 */
public final class SystemAttributesNaming {

    /**
     * The array below takes these values when the class is initialized. Reassigning one of these
     * public, non-final fields later does not change what isSystemAttribute accepts.
     */
    public static String OG_OBJ_ID = "OG_OBJ_ID";
    public static String AIM_CREATE_DATE_TIME = "AIM_CREATE_DATE_TIME";
    public static String AIM_CREATE_USER = "AIM_CREATE_USER";
    public static String AIM_LAST_MOD_DATE_TIME = "AIM_LAST_MOD_DATE_TIME";
    public static String AIM_LAST_MOD_USER = "AIM_LAST_MOD_USER";
    public static String AIM_VERIFY_DATE_TIME = "AIM_VERIFY_DATE_TIME";
    public static String AIM_VERIFY_USER = "AIM_VERIFY_USER";
    public static String AIM_VERIFY_STATUS = "AIM_VERIFY_STATUS";
    public static String AIM_REF_ID = "AIM_REF_ID";
    public static String AIM_ANNOTATION = "AIM_ANNOTATION";

    /**
     * Each label is looked up by its language key, with the second argument passed as the default
     * text for that lookup.
     */
    public static String USERNAME_OG_OBJ_ID = Settings.getLanguage("tool.system_attribute.object_id", "Object ID");
    public static String USERNAME_AIM_CREATE_DATE_TIME = Settings.getLanguage("tool.system_attribute.create_date", "Create date");
    public static String USERNAME_AIM_CREATE_USER = Settings.getLanguage("tool.system_attribute.create_user", "Create user");
    public static String USERNAME_AIM_LAST_MOD_DATE_TIME = Settings.getLanguage("tool.system_attribute.last_modified_date", "Last modified date");
    public static String USERNAME_AIM_LAST_MOD_USER = Settings.getLanguage("tool.system_attribute.last_modified_user", "Last modified user");
    public static String USERNAME_AIM_VERIFY_DATE_TIME = Settings.getLanguage("tool.system_attribute.verify_date", "Verify date");
    public static String USERNAME_AIM_VERIFY_USER = Settings.getLanguage("tool.system_attribute.verify_user", "Verify user");
    public static String USERNAME_AIM_VERIFY_STATUS = Settings.getLanguage("tool.system_attribute.verify_status", "Verify status");
    public static String USERNAME_AIM_REF_ID = Settings.getLanguage("tool.system_attribute.ref_id", "Reference ID");
    public static String USERNAME_AIM_ANNOTATION = Settings.getLanguage("tool.system_attribute.annotation", "Annotation");

    /**
     * The order differs from the field order, with create user before create date. This has no
     * effect, because only membership is tested.
     */
    private static String[] systemAttributeNames = new String[] {
        OG_OBJ_ID,
        AIM_CREATE_USER,
        AIM_CREATE_DATE_TIME,
        AIM_LAST_MOD_DATE_TIME,
        AIM_LAST_MOD_USER,
        AIM_VERIFY_DATE_TIME,
        AIM_VERIFY_USER,
        AIM_VERIFY_STATUS,
        AIM_REF_ID,
        AIM_ANNOTATION
    };

    /**
     * A linear scan that ignores case, so "aim_ref_id" returns true. A null argument returns
     * false, because equalsIgnoreCase(null) is false for each non-null entry.
     */
    public static boolean isSystemAttribute(String attributeName) {
        for (int i = 0; i < systemAttributeNames.length; i++) {
	    String systemAttributeName = systemAttributeNames[i];
            if (systemAttributeName.equalsIgnoreCase(attributeName)) {
                return true;
            }
        }
        return false;
    }
}
