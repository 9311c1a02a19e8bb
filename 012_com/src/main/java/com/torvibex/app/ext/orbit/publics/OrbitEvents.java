/*
 * Holds the module name and the integer event codes used by the orbit module; every code shown is
 * distinct, and a new code must not reuse any of them.
 */
package com.torvibex.app.ext.orbit.publics;

public final class OrbitEvents {
    public static final String MODULE_NAME = "orbit";

    public static final int SELECTED_QUERY_OBJECT = 151812;

    public static final int SHOW_SELECTED_OBJECT = 151809;
    public static final int GROUPSNAME = 151803;

    public static final int ACTIVE_VIEWPORTCONTROLMANAGER = 151815;
    public static final int ENABLE_BUTTONS = 151816;
    public static final int SET_PERCEELPOINTER = 151817;
    public static final int SET_INFORMATIONPOINTER = 151821;

    public static final int SELECT_MAPCOMPONENT = 151818;

    /**
     * Sets the user selection
     */
    public static final int SET_USER_SELECTION = 151810;


    public static final int TOGGLE_QUERY_SELECTION = 151819;

    /**
     * Written in hexadecimal, unlike the other codes.
     */
    public static final int MAP_MENU = 0x69;

}
