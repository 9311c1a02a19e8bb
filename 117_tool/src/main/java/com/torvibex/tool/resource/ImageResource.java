/*
 * Holds the file names of the tool's images, as string constants and as short static builders that
 * fill one argument into a fixed name. Each builder returns prefix plus argument plus suffix, with
 * no check on the argument, so it can produce names that no constant holds. The class keeps no
 * state and opens no file, so its members can be used in any order. Most constants come in
 * families that share a prefix and differ in colour, state or position, so callers can switch
 * variants by choosing a different name from the same family.
 */
package com.torvibex.tool.resource;

/**
 * Every member is static and every field is a final String set from a literal, so nothing here
 * changes after class initialization. Such fields are compile-time constants, and javac copies
 * their values into each class that reads them, so a changed value reaches a caller only after
 * that caller is recompiled too.
 */
public final class ImageResource {

	/**
	 * Builds the name by plain concatenation, so "roads" gives "prefs_roads_mapping.png", an empty
	 * string gives "prefs__mapping.png", and null gives "prefs_null_mapping.png" rather than an
	 * exception. An underscore always sits on both sides of the argument, so no argument yields
	 * the fixed PREFS_MAPPING value "prefs_mapping.png".
	 */
	public static final String getPrefsMapping(String datasetName) { return "prefs_" + datasetName + "_mapping.png"; }

	/**
	 * For i from 1 to 9 the result equals the matching OGX_GENERAL_NUMBER constant: 3 gives
	 * "ogx_general_number_3.png". Any other int still yields a name with no constant behind it,
	 * such as "ogx_general_number_0.png", "ogx_general_number_10.png" or
	 * "ogx_general_number_-1.png". The int parameter also means this method never produces
	 * OGX_GENERAL_NUMBER_X.
	 */
	public static final String getOgxGeneralNumber(int i){ return "ogx_general_number_" + i + ".png"; }

	/**
	 * Appends "_less.gif" after the argument, so "roads" gives "legend_roads_less.gif". It pairs
	 * with getLegendMore, which differs only in that suffix. Null becomes the text "null" inside
	 * the name.
	 */
	public static final String getLegendLess(String datasetName){ return "legend_" + datasetName + "_less.gif"; }

	/**
	 * For the same argument this differs from getLegendLess only by ending in "_more.gif". The
	 * fixed LEGEND_ constants never end in "_less" or "_more", so the two builders cannot produce
	 * any of them.
	 */
	public static final String getLegendMore(String datasetName){ return "legend_" + datasetName + "_more.gif"; }

	/**
	 * The argument goes between "oblique_" and ".png" unchanged. "north_up" therefore gives
	 * OBLIQUE_NORTH_UP, "north_up_black" gives OBLIQUE_NORTH_UP_BLACK, and "arrow" or "circle"
	 * gives OBLIQUE_ARROW or OBLIQUE_CIRCLE. Names under the "obliques_" prefix can never come out
	 * of it, because the fixed "oblique_" is always followed directly by the argument.
	 */
	public static final String getOblique(String direction){ return "oblique_" + direction + ".png"; }

	/**
	 * Adds "_white" before the extension, so "arrow" gives OBLIQUE_ARROW_WHITE and "circle" gives
	 * OBLIQUE_CIRCLE_WHITE. "north_up" gives "oblique_north_up_white.png", which no constant here
	 * holds.
	 */
	public static final String getObliqueWhite(String direction){ return "oblique_" + direction + "_white.png"; }

	/**
	 * Writes the int in decimal with no range check or padding, so 50 gives
	 * "datasetlist_progress_50.png" and 5 gives "datasetlist_progress_5.png", not a zero-padded
	 * "05".
	 */
	public static final String getDataSetListProgress(int value){ return "datasetlist_progress_" + value + ".png"; }

	/**
	 * These three names differ only in extension. Nothing in this class checks that a named file
	 * exists, so a mistyped value shows up only when another part of the tool asks for the image.
	 */
	public static final String DUMMY_JPG							= "dummy.jpg";
	public static final String DUMMY_PNG							= "dummy.png";
	public static final String DUMMY_OMI							= "dummy.omi";

	/**
	 * The three splash names differ only in extension, so a caller picks the image format by
	 * picking the constant.
	 */
	public static final String LOGO									= "logo.png";
	public static final String SPLASH_JPG							= "splash.jpg";
	public static final String SPLASH_GIF							= "splash.gif";
	public static final String SPLASH_PNG							= "splash.png";
	public static final String APP_LOGOFRAME_INFRASOLUTIONS			= "app_logoframe_infrasolutions.png";
	public static final String APP_LOGOFRAME_TRIMBLE				= "app_logoframe_trimble.png";
	public static final String APP_LOGOFRAME_BENTLEY				= "app_logoframe_bentley.png";
	public static final String APP_LOGOFRAME						= "app_logoframe.png";
	public static final String APP_FRAME							= "app_frame.gif";
	
	/**
	 * Only the first three toolbar names follow the suffixed pattern. The group has no unsuffixed
	 * "toolbar.png", and the last four are separate images named by their own words.
	 */
	public static final String TOOLBAR_INFRASOLUTIONS				= "toolbar_infrasolutions.png";
	public static final String TOOLBAR_TRIMBLE						= "toolbar_trimble.png";
	public static final String TOOLBAR_BENTLEY						= "toolbar_bentley.png";
	public static final String TOOLBAR_ORBIT						= "toolbar_orbit.png";
	public static final String TOOLBAR_TOOLS						= "toolbar_tools.png";
	public static final String TOOLBAR_UPLOAD						= "toolbar_upload.png";
	public static final String TOOLBAR_CATALOG						= "toolbar_catalog.png";
	
	public static final String POWEREDBY_INFRASOLUTIONS				= "poweredby_infrasolutions.png";
	public static final String POWEREDBY_TRIMBLE					= "poweredby_trimble.png";
	public static final String POWEREDBY_BENTLEY					= "poweredby_bentley.png";
	public static final String POWEREDBY							= "poweredby.png";
	
	/**
	 * Most preference images are .png, but PREFS_MASK_CREATOR and PREFS_SHAPE_CREATOR are .gif, so
	 * the extension has to be copied per constant rather than assumed for the group.
	 */
	public static final String PREFS_DETECTORS						= "prefs_detectors.png";
	public static final String PREFS_TAGS							= "prefs_tags.png";
	public static final String PREFS_STARTUP						= "prefs_startup.png";
	public static final String PREFS_CLASH							= "prefs_clash.png";
	public static final String PREFS_MAPPING						= "prefs_mapping.png";
	public static final String PREFS_ASSETS							= "prefs_assets.png";
	public static final String PREFS_MASK_CREATOR					= "prefs_mask_creator.gif";
	public static final String PREFS_IMAGE_PIXEL					= "prefs_image_pixel.png";
	public static final String PREFS_OBLIQUE_MAPPING				= "prefs_oblique_mapping.png";
	public static final String PREFS_PAR_EXTRACT					= "prefs_par_extract.png";
	public static final String PREFS_SHAPE_CREATOR					= "prefs_shape_creator.gif";
	public static final String PREFS_SOFTWARE_UPDATE				= "prefs_software_update.png";
	public static final String PREFS_CATALOG 						= "prefs_catalog.png";
	public static final String PREFS_PANORAMA						= "prefs_panorama.png";
	public static final String PREFS_CC_INSIGHT						= "prefs_cc_insight.png";
	
	public static final String CONTENT_OPEN							= "content_open.png";
	public static final String CONTENT_CLOSE						= "content_close.png";
	
	/**
	 * Four colour variants of one image that share a stem and differ only in the colour word.
	 */
	public static final String AVAILABLE_GREEN						= "available_green.png";
	public static final String AVAILABLE_RED						= "available_red.png";
	public static final String AVAILABLE_YELLOW						= "available_yellow.png";
	public static final String AVAILABLE_GRAY						= "available_gray.png";
	
	public static final String ARCHIVED								= "archived.png";
	
	/**
	 * Extensions are mixed within this group: the first eight and the last five are .png, the rest
	 * .gif. The two BACKDROPCOLOR values end in an upper-case "D" as part of the file name.
	 */
	public static final String ACTION_PLUS							= "action_plus.png";
	public static final String ACTION_PLUSPLUS						= "action_plusplus.png";
	public static final String ACTION_GEAR							= "action_gear.png";
	public static final String ACTION_MINUS							= "action_minus.png";
	public static final String ACTION_FITSCREEN						= "action_fitscreen.png";
        public static final String ACTION_FULLSCREEN						= "action_fullscreen.png";
	public static final String ACTION_BACKDROPCOLOR2D				= "action_backdropcolor2D.png";
	public static final String ACTION_BACKDROPCOLOR3D				= "action_backdropcolor3D.png";
	public static final String ACTION_NEW							= "action_new.gif";
	public static final String ACTION_OPEN							= "action_open.gif";
	public static final String ACTION_SAVE							= "action_save.gif";
	public static final String ACTION_SELECT						= "action_select.gif";
	public static final String ACTION_SAVE_AS						= "action_save_as.gif";
	public static final String ACTION_PREFERENCES					= "action_preferences.png";
	public static final String ACTION_MEASURE						= "action_measure.gif";
	public static final String ACTION_PRINT							= "action_print.gif";
	public static final String ACTION_SELECT_TRAJECTORY				= "action_select_trajectory.png";
	public static final String ACTION_DESELECT						= "action_deselect.png";
	public static final String ACTION_DESELECT_QUERY				= "action_deselect_query.png";
	public static final String ACTION_COPY2							= "action_copy2.gif";
	public static final String ACTION_DATASETLIST_HIDE				= "action_datasetlist_hide.png";
	public static final String ACTION_DATASETLIST_SHOW				= "action_datasetlist_show.png";
	
	public static final String ZOOM_PAN								= "zoom_pan.gif";
	public static final String ZOOM_IN								= "zoom_in.gif";
	public static final String ZOOM_OUT								= "zoom_out.gif";
	public static final String ZOOM_FOCUS							= "zoom_focus.gif";
	public static final String ZOOM_TO_PAGE_OVERVIEW				= "zoom_to_page_overview.png";
	
	/**
	 * All nine PP_ names use .gif and share the lower-case prefix "pp_".
	 */
	public static final String PP_FIRST								= "pp_first.gif";
	public static final String PP_LAST								= "pp_last.gif";
	public static final String PP_NEXT								= "pp_next.gif";
	public static final String PP_PREVIOUS							= "pp_previous.gif";
	public static final String PP_PAGESETUP							= "pp_pagesetup.gif";
	public static final String PP_PRINT								= "pp_print.gif";
	public static final String PP_EXIT								= "pp_exit.gif";
	public static final String PP_MAXIMISE							= "pp_maximise.gif";
	public static final String PP_RESTORE							= "pp_restore.gif";
	
	public static final String NUDGE_LEFT							= "nudge_left.gif";
	public static final String NUDGE_RIGHT							= "nudge_right.gif";
	public static final String NUDGE_UP								= "nudge_up.gif";
	public static final String NUDGE_DOWN							= "nudge_down.gif";
	
	public static final String COMPONENT_TEXT						= "component_text.gif";
	public static final String COMPONENT_LINE						= "component_line.gif";
	public static final String COMPONENT_IMAGE						= "component_image.gif";
	public static final String COMPONENT_RUNTIME					= "component_runtime.gif";
	public static final String COMPONENT_COMPASS					= "component_compass.gif";
	public static final String COMPONENT_SCALEBAR					= "component_scalebar.gif";
	public static final String COMPONENT_LEGEND						= "component_legend.gif";
	
	/**
	 * DOT8 and DOT12 offer the same six colours, so a caller can change size by swapping the
	 * family while keeping the colour word.
	 */
	public static final String OGX_DOT8_RED							= "ogx_dot8_red.png";
	public static final String OGX_DOT8_GREY						= "ogx_dot8_grey.png";
	public static final String OGX_DOT8_YELLOW						= "ogx_dot8_yellow.png";
	public static final String OGX_DOT8_GREEN						= "ogx_dot8_green.png";
	public static final String OGX_DOT8_ORANGE						= "ogx_dot8_orange.png";
	public static final String OGX_DOT8_BLUE						= "ogx_dot8_blue.png";
	
	public static final String OGX_DOT12_RED						= "ogx_dot12_red.png";
	public static final String OGX_DOT12_GREY						= "ogx_dot12_grey.png";
	public static final String OGX_DOT12_YELLOW						= "ogx_dot12_yellow.png";
	public static final String OGX_DOT12_GREEN						= "ogx_dot12_green.png";
	public static final String OGX_DOT12_ORANGE						= "ogx_dot12_orange.png";
	public static final String OGX_DOT12_BLUE						= "ogx_dot12_blue.png";
	
	/**
	 * Two buttons with an enabled and a disabled image each, named by direction then state.
	 */
	public static final String OGX_PREFS_NEXT_DISABLED				= "ogx_prefs_next_disabled.png";
	public static final String OGX_PREFS_NEXT_ENABLED				= "ogx_prefs_next_enabled.png";
	public static final String OGX_PREFS_PREV_DISABLED				= "ogx_prefs_prev_disabled.png";
	public static final String OGX_PREFS_PREV_ENABLED				= "ogx_prefs_prev_enabled.png";
	
	public static final String OGX_HUD_ARROW_DOWN					= "ogx_hud_arrow_down.png";
	
	/**
	 * Ten names: eight outer positions named by side or corner, plus center and none.
	 */
	public static final String OGX_HOTSPOTWHEEL_TOP					= "ogx_hotspotwheel_top.png";
	public static final String OGX_HOTSPOTWHEEL_TOPRIGHT			= "ogx_hotspotwheel_topright.png";
	public static final String OGX_HOTSPOTWHEEL_RIGHT				= "ogx_hotspotwheel_right.png";
	public static final String OGX_HOTSPOTWHEEL_BOTTOMRIGHT			= "ogx_hotspotwheel_bottomright.png";
	public static final String OGX_HOTSPOTWHEEL_BOTTOM				= "ogx_hotspotwheel_bottom.png";
	public static final String OGX_HOTSPOTWHEEL_BOTTOMLEFT			= "ogx_hotspotwheel_bottomleft.png";
	public static final String OGX_HOTSPOTWHEEL_LEFT				= "ogx_hotspotwheel_left.png";
	public static final String OGX_HOTSPOTWHEEL_TOPLEFT				= "ogx_hotspotwheel_topleft.png";
	public static final String OGX_HOTSPOTWHEEL_CENTER				= "ogx_hotspotwheel_center.png";
	public static final String OGX_HOTSPOTWHEEL_NONE				= "ogx_hotspotwheel_none.png";
	
	/**
	 * The X name cannot be built by getOgxGeneralNumber, which only takes an int. The nine
	 * numbered constants are exactly the names that method returns for 1 to 9.
	 */
	public static final String OGX_GENERAL_NUMBER_X					= "ogx_general_number_x.png";
	public static final String OGX_GENERAL_NUMBER_1					= "ogx_general_number_1.png";
	public static final String OGX_GENERAL_NUMBER_2					= "ogx_general_number_2.png";
	public static final String OGX_GENERAL_NUMBER_3					= "ogx_general_number_3.png";
	public static final String OGX_GENERAL_NUMBER_4					= "ogx_general_number_4.png";
	public static final String OGX_GENERAL_NUMBER_5					= "ogx_general_number_5.png";
	public static final String OGX_GENERAL_NUMBER_6					= "ogx_general_number_6.png";
	public static final String OGX_GENERAL_NUMBER_7					= "ogx_general_number_7.png";
	public static final String OGX_GENERAL_NUMBER_8					= "ogx_general_number_8.png";
	public static final String OGX_GENERAL_NUMBER_9					= "ogx_general_number_9.png";
	
	/**
	 * Nine base names, each followed by a partner ending in "dn", give eighteen constants. Every
	 * partner adds "dn" straight onto the base stem with no extra separator.
	 */
	public static final String DIRPANEL_BL							= "dirpanel_bl.gif";
	public static final String DIRPANEL_BLDN						= "dirpanel_bldn.gif";
	public static final String DIRPANEL_BM							= "dirpanel_bm.gif";
	public static final String DIRPANEL_BMDN						= "dirpanel_bmdn.gif";
	public static final String DIRPANEL_BR							= "dirpanel_br.gif";
	public static final String DIRPANEL_BRDN						= "dirpanel_brdn.gif";
	public static final String DIRPANEL_C							= "dirpanel_c.gif";
	public static final String DIRPANEL_CDN							= "dirpanel_cdn.gif";
	public static final String DIRPANEL_ML							= "dirpanel_ml.gif";
	public static final String DIRPANEL_MLDN						= "dirpanel_mldn.gif";
	public static final String DIRPANEL_MR							= "dirpanel_mr.gif";
	public static final String DIRPANEL_MRDN						= "dirpanel_mrdn.gif";
	public static final String DIRPANEL_TL							= "dirpanel_tl.gif";
	public static final String DIRPANEL_TLDN						= "dirpanel_tldn.gif";
	public static final String DIRPANEL_TM							= "dirpanel_tm.gif";
	public static final String DIRPANEL_TMDN						= "dirpanel_tmdn.gif";
	public static final String DIRPANEL_TR							= "dirpanel_tr.gif";
	public static final String DIRPANEL_TRDN						= "dirpanel_trdn.gif";
	
	/**
	 * The georeference images are all .png and share the "georeference_" stem.
	 */
	public static final String GEOREFERENCE_DATASET_OPEN			= "georeference_dataset_open.png";
	public static final String GEOREFERENCE_VIEWING_PAN				= "georeference_viewing_pan.png";
	public static final String GEOREFERENCE_DATASET_EXTENT			= "georeference_dataset_extent.png";
        public static final String GEOREFERENCE_POINTCLOUD_LEGEND		= "georeference_pointcloud_legend.png";
	
	/**
	 * Add and remove images for two targets, each named verb first and then target, all .gif.
	 */
	public static final String RESOURCE_ADDTOWORKSPACE				= "resource_addtoworkspace.gif";
	public static final String RESOURCE_REMOVEFROMWORKSPACE			= "resource_removefromworkspace.gif";
	public static final String RESOURCE_ADDTOFAVORITES				= "resource_addtofavorites.gif";
	public static final String RESOURCE_REMOVEFROMFAVORITES			= "resource_removefromfavorites.gif";
	
	/**
	 * The three small arrows add "_small" after the direction, and the shadowed one adds "_shadow"
	 * after that.
	 */
	public static final String ARROW_DOWN							= "arrow_down.png";
	public static final String ARROW_RIGHT							= "arrow_right.png";
	public static final String ARROW_DOWN_SMALL						= "arrow_down_small.png";
	public static final String ARROW_UP_SMALL						= "arrow_up_small.png";
	public static final String ARROW_DOWN_SMALL_SHADOW				= "arrow_down_small_shadow.png";

	public static final String ADJUST_TO_MARGINS					= "adjust_to_margins.gif";
	public static final String SHOW_MARGINS							= "show_margins.gif";
	
	public static final String SOURCE_LIST_WHITE_DOWN_ARROW			= "source_list_white_down_arrow.png";
	
	/**
	 * A mixed set of unrelated .gif images with no shared prefix.
	 */
	public static final String GIM_OPEN								= "gim_open.gif";
	public static final String JPICKBOX_ARROW						= "jpickbox_arrow.gif";
	public static final String FONT_BOLD							= "font_bold.gif";
	public static final String FONT_ITALIC							= "font_italic.gif";
	public static final String HOR_LEFT								= "hor_left.gif";
	public static final String HOR_CENTER							= "hor_center.gif";
	public static final String HOR_RIGHT							= "hor_right.gif";
	
	public static final String ORBIT_V_SCROLLER						= "orbit_v_scroller.png";
	public static final String ORBIT_H_SCROLLER						= "orbit_h_scroller.png";
	
	public static final String FILE_SELECTION						= "file_selection.gif";
	
	public static final String REFRESH_DATA							= "refresh_data.png";
	public static final String LOGO_RESELLER						= "logo_reseller.png";
	public static final String LOGOFF								= "logoff.png";
	
	public static final String EXTENSIONS_MENU_HELP					= "extensions_menu_help.png";

        /**
         * The first two loading-state images are .gif and the third is .png, so the extension
         * differs within this trio.
         */
        public static final String IMAGE_LOADING                                    = "image_loading.gif";
        public static final String IMAGE_NOTLOADED                                  = "image_notloaded.gif";
        public static final String IMAGE_NOT_EXISTS                                 = "image_not_exists.png";
        
	public static final String EDITVERTEX_POINT_ADD					= "editvertex_point_add.gif";

	/**
	 * Five small pins in five colours, then three larger pins whose names drop "small" and cover
	 * only white, green and red.
	 */
	public static final String PIN_SMALL_YELLOW						= "pin_small_yellow.png";
	public static final String PIN_SMALL_RED						= "pin_small_red.png";
	public static final String PIN_SMALL_GREEN						= "pin_small_green.png";
	public static final String PIN_SMALL_BLUE						= "pin_small_blue.png";
	public static final String PIN_SMALL_GREY						= "pin_small_grey.png";
        public static final String PIN_WHITE                                            = "pin_white.png";
        public static final String PIN_GREEN                                            = "pin_green.png";
        public static final String PIN_RED                                              = "pin_red.png";

	public static final String MENU_OPTION_UNSELECTED				= "menu_option_unselected.gif";
	public static final String MENU_OPTION_SELECTED					= "menu_option_selected.gif";
	public static final String MENU_SCALE_LIMITS_LARGEST			= "menu_scale_limits_largest.gif";
	public static final String MENU_SCALE_LIMITS_SMALLEST			= "menu_scale_limits_smallest.gif";

	/**
	 * MODELS_CLOSE_ONE sits between the row names, but where a constant is declared in this class
	 * has no effect on its value or its use.
	 */
	public static final String ROWS_ADD								= "rows_add.gif";
	public static final String ROWS_REMOVE							= "rows_remove.gif";
	public static final String MODELS_CLOSE_ONE						= "models_close_one.gif";
	public static final String ROWS_MOVE_UP							= "rows_move_up.gif";
	public static final String ROWS_MOVE_DOWN						= "rows_move_down.gif";
	
	public static final String RESOURCE_WORKSPACE					= "resource_workspace.gif";
	public static final String RESOURCE_LOCAL						= "resource_local.gif";
	public static final String RESOURCE_WMS							= "resource_wms.gif";
	public static final String RESOURCE_FAVORITES					= "resource_favorites.gif";
	public static final String RESOURCE_HISTORY						= "resource_history.gif";

	/**
	 * AN_ is kept as it stands, and all eight names here are .gif under the "an_" stem.
	 */
	public static final String AN_DELETE							= "an_delete.gif";
	public static final String AN_OBJECT_TEXT						= "an_object_text.gif";
	public static final String AN_OBJECT_TEXT_CALLOUT				= "an_object_text_callout.gif";
	public static final String AN_ROTATE							= "an_rotate.gif";
	public static final String AN_COPY_OBJECT						= "an_copy_object.gif";
	public static final String AN_COPY_FORMAT						= "an_copy_format.gif";
	public static final String AN_ZOOM_TO_EXTENT					= "an_zoom_to_extent.gif";
	public static final String AN_OBJECT_NOTE						= "an_object_note.gif";
	
	public static final String CON_CPT_VISUAL						= "con_cpt_visual.gif";
	public static final String CON_SELECT							= "con_select.gif";
	public static final String CON_CPT_REMOVE_SELECTED				= "con_cpt_remove_selected.gif";
	public static final String CON_CPT_FOOT							= "con_cpt_foot.gif";
	
	public static final String FLOORPLAN_EXTEND_AREA				= "floorplan_extend_area.gif";
	public static final String FLOORPLAN_CREATE_AREA_2				= "floorplan_create_area_2.gif";
	
	/**
	 * Three images under the "mm_gcp_" stem for the undefined, ok and nok states.
	 */
	public static final String MM_GCP_UNDEFINED						= "mm_gcp_undefined.png";
	public static final String MM_GCP_OK							= "mm_gcp_ok.png";
	public static final String MM_GCP_NOK							= "mm_gcp_nok.png";
	
	public static final String NAVIGATION_PLANAR					= "navigation_planar.png";
	public static final String NAVIGATION_PREVIOUS					= "navigation_previous.png";
	public static final String NAVIGATION_NEXT						= "navigation_next.png";
	
	public static final String LEGEND_OPEN							= "legend_open.gif";
	public static final String LEGEND_TEXT_HOTSPOT					= "legend_text_hotspot.gif";
	public static final String LEGEND_TEXT_HALO						= "legend_text_halo.gif";
	public static final String LEGEND_TEXT_SHADOW					= "legend_text_shadow.gif";
	public static final String LEGEND_PIECHART_SLICES				= "legend_piechart_slices.gif";
	public static final String LEGEND_PIECHART_SLICELABELS			= "legend_piechart_slicelabels.gif";
	public static final String LEGEND_PIECHART_SLICELABELS_FONT		= "legend_piechart_slicelabels_font.gif";
	public static final String LEGEND_PIECHART_SIZE					= "legend_piechart_size.gif";
	public static final String LEGEND_PIECHART						= "legend_piechart.gif";

	public static final String MEASURE_CLOSE						= "measure_close.png";
	public static final String GROUP_MERGE							= "group_merge.gif";
	public static final String CHECK								= "check.gif";
	public static final String CROSS								= "cross.png";
	public static final String PANORAMA_POSITION					= "panorama_position.png";
	public static final String PHOTO_POSITION					= "photo_position.png";
        public static final String PANORAMA_POSITION_SELECTABLE                         = "panorama_position_selectable.png";
        public static final String PANORAMA_BUBBLE_OVERLAY                              = "Panorama-Bubble-Overlay.png";

	/**
	 * Four handler images under the shared "handler_" stem.
	 */
	public static final String HANDLER_HIT							= "handler_hit.png";
	public static final String HANDLER_NEAR_HIT						= "handler_near_hit.png";
	public static final String HANDLER_WATCH_LIST					= "handler_watch_list.png";
	public static final String HANDLER_POINT						= "handler_point.png";
	
	public static final String STATUS_FOLLOW_UP						= "status_follow_up.png";
	public static final String STATUS_OK							= "status_ok.png";

	public static final String PRINTLAYOUT_COMPASS_ROSE				= "printlayout_compass_rose.gif";
	
        public static final String CROSS_SECTIONS_PROFILE_HANDLER       = "cross_sections_profile_handler.png";
        public static final String CROSS_SECTIONS_SNAPSHOT              = "cross_sections_snapshot.png";
	
        public static final String REMOVE_PIXEL_OBJECT                  = "remove_pixel_object.png";
        public static final String SELECT_PIXEL_OBJECT                  = "select_pixel_object.gif";
        public static final String LEGEND_TEXT_TRANSPARENCY             = "legend_text_transparency.png";

        public static final String DELETE_BLUR_AREA                     = "delete_blur_area.png";
        public static final String DELETE_ERASE_AREA                    = "delete_erase_area.png";
        public static final String PENCIL                               = "pencil.png";
        
	public static final String CLEARANCE_NOT_DEFINED				= "clearance_not_defined.png";
	
	/**
	 * The north-up pair follows the same "north_up" and "north_up_black" endings as
	 * OBLIQUE_NORTH_UP and OBLIQUE_NORTH_UP_BLACK. The five colour names that follow share the
	 * "direction_" stem.
	 */
	public static final String DIRECTION_NORTH_UP					= "direction_north_up.png";
	public static final String DIRECTION_NORTH_UP_BLACK				= "direction_north_up_black.png";
	public static final String DIRECTION_GREY						= "direction_grey.png";
	public static final String DIRECTION_YELLOW						= "direction_yellow.png";
	public static final String DIRECTION_BLUE						= "direction_blue.png";
	public static final String DIRECTION_GREEN						= "direction_green.png";
	public static final String DIRECTION_RED						= "direction_red.png";
	
	/**
	 * Three coloured feature points, one plain, and two more named by a suffix after the shared
	 * stem.
	 */
	public static final String FEATURE_POINT_BLUE					= "feature_point_blue.png";
	public static final String FEATURE_POINT_GREEN					= "feature_point_green.png";
	public static final String FEATURE_POINT_RED					= "feature_point_red.png";
	public static final String FEATURE_POINT						= "feature_point.png";
	public static final String FEATURE_POINT_SLICE					= "feature_point_slice.png";
	public static final String FEATURE_POINT_INTERRUPT				= "feature_point_interrupt.png";
	
	/**
	 * A Java identifier cannot start with a digit, so names whose files begin with "3D" take a
	 * leading underscore. The file names themselves begin directly with "3D".
	 */
	public static final String _3D_VIEW_FROMSTREET					= "3D_view_fromstreet.png";
	public static final String _3D_VIEW_FROMBIRD					= "3D_view_frombird.png";
	public static final String _3D_VIEW_FROMSKY						= "3D_view_fromsky.png";
	public static final String _3D_VIEW_LOCKED_Z					= "3D_view_locked_z.png";
	public static final String _3D_VIEW_UNLOCKED_Z					= "3D_view_unlocked_z.png";
	public static final String _3D_VIEW_ISOMETRIC					= "3D_view_isometric.png";
	
	public static final String CURSOR_DRAW_SMALL					= "cursor_draw_small.gif";
	public static final String CURSOR_PRINTLAYOUT_COMPONENT			= "cursor_printlayout_component.gif";
	public static final String CURSOR_BLUR_REGISTRATION				= "cursor_blur_registration.png";
	public static final String CURSOR_ROTATE						= "cursor_rotate.gif";
	public static final String CURSOR_PLACE							= "cursor_place.gif";
	public static final String CURSOR_PAN							= "cursor_pan.gif";
	public static final String CURSOR_AN_MOVE_VERTEX_HANDLE			= "cursor_an_move_vertex_handle.gif";
	public static final String CURSOR_AN_DRAW						= "cursor_an_draw.gif";
	
	/**
	 * Each of these eight names, and the four arrow and circle names after them, equals what
	 * getOblique or getObliqueWhite returns for the stem between "oblique_" and the suffix.
	 */
	public static final String OBLIQUE_NORTH_UP						= "oblique_north_up.png";
	public static final String OBLIQUE_SOUTH_UP						= "oblique_south_up.png";
	public static final String OBLIQUE_WEST_UP						= "oblique_west_up.png";
	public static final String OBLIQUE_EAST_UP						= "oblique_east_up.png";
	public static final String OBLIQUE_NORTH_UP_BLACK				= "oblique_north_up_black.png";
	public static final String OBLIQUE_SOUTH_UP_BLACK				= "oblique_south_up_black.png";
	public static final String OBLIQUE_WEST_UP_BLACK				= "oblique_west_up_black.png";
	public static final String OBLIQUE_EAST_UP_BLACK				= "oblique_east_up_black.png";
	public static final String OBLIQUE_ARROW_WHITE					= "oblique_arrow_white.png";
	public static final String OBLIQUE_ARROW						= "oblique_arrow.png";
	public static final String OBLIQUE_CIRCLE_WHITE					= "oblique_circle_white.png";
	public static final String OBLIQUE_CIRCLE						= "oblique_circle.png";
	/**
	 * These names begin "obliques_" with an s, so neither oblique builder can produce them and
	 * they must be used as constants.
	 */
	public static final String	OBLIQUES_SNAPSHOT					= "obliques_snapshot.png";
	public static final String	OBLIQUES_SETTINGS					= "obliques_settings.png";
	public static final String	OBLIQUES_VECTOR						= "obliques_vector.png";
	public static final String	OBLIQUES_POINTCLOUD_LEGEND_DIM		= "obliques_pointcloud_legend_dim.png";
	public static final String	OBLIQUES_POINTCLOUD_LEGEND			= "obliques_pointcloud_legend.png";
	public static final String	OBLIQUES_POINTCLOUD_DIM				= "obliques_pointcloud_dim.png";
	public static final String	OBLIQUES_POINTCLOUD_OFF				= "obliques_pointcloud_off.png";
	public static final String	OBLIQUES_POINTCLOUD_ON				= "obliques_pointcloud_on.png";
	
	/**
	 * Nine annotation icons named with capitals and hyphens. A new icon in this set has to follow
	 * the same spelling for its name to match.
	 */
	public static final String _3D_ANNOTATION_ICON_POINT			= "3D-Annotation-Icon-Point.png";
	public static final String _3D_ANNOTATION_ICON_LINE				= "3D-Annotation-Icon-Line.png";
	public static final String _3D_ANNOTATION_ICON_AREA				= "3D-Annotation-Icon-Area.png";
	public static final String _3D_ANNOTATION_ICON_CIRCLE			= "3D-Annotation-Icon-Circle.png";
	public static final String _3D_ANNOTATION_ICON_POLYLINE			= "3D-Annotation-Icon-PolyLine.png";
	public static final String _3D_ANNOTATION_ICON_FREELINE			= "3D-Annotation-Icon-FreeLine.png";
	public static final String _3D_ANNOTATION_ICON_TAG				= "3D-Annotation-Icon-Tag.png";
	public static final String _3D_ANNOTATION_ICON_OBJECT			= "3D-Annotation-Icon-Object.png";
	public static final String _3D_ANNOTATION_ICON_TEXT				= "3D-Annotation-Icon-Text.png";
	
	/**
	 * The rotate file uses a hyphen after "3D", while the select and clip names that follow use
	 * underscores. Each value has to match its file name character for character.
	 */
	public static final String _3D_ROTATE							= "3D-rotate.png";
	public static final String _3D_CLIP								= "3D_clip.png";
	public static final String _3D_SELECT_BRUSH						= "3D_select_brush.png";
	public static final String _3D_SELECT_RECTANGLE					= "3D_select_rectangle.png";
	public static final String _3D_SELECT_LINE						= "3D_select_line.png";
	public static final String _3D_SELECT_CIRCLE					= "3D_select_circle.png";
	public static final String _3D_SELECT_AREA						= "3D_select_area.png";
        
	public static final String MMPANO_VIEW_FROMSTREET				= "mmpano_view_fromstreet.png";
	public static final String MMPANO_VIEW_FROMBIRD					= "mmpano_view_frombird.png";
	public static final String MMPANO_VIEW_FROMSKY					= "mmpano_view_fromsky.png";
	public static final String MMPANO_VIEW_LOCKED_Z					= "mmpano_view_locked_z.png";
	public static final String MMPANO_VIEW_UNLOCKED_Z				= "mmpano_view_unlocked_z.png";
	public static final String MMPANO_PLANAR_ZOOMIN_TAG				= "mmpano_planar_zoomin_tag.png";

	/**
	 * Several images come as a plain name and a "_dim" variant, with "_dim" as the last part
	 * before the extension.
	 */
	public static final String MMPANO_VIEWER_POINTCLOUD				= "mmpano_viewer_pointcloud.png";
	public static final String MMPANO_VIEWER_POINTCLOUD_DIM			= "mmpano_viewer_pointcloud_dim.png";
	public static final String	MMPANO_MEASURE						= "mmpano_measure.png";
	public static final String	MMPANO_MEASURE_DIM					= "mmpano_measure_dim.png";
	public static final String	MMPANO_SNAPSHOT						= "mmpano_snapshot.png";
	public static final String	MMPANO_VIEWER_PANO					= "mmpano_viewer_pano.png";
	public static final String	MMPANO_VIEWER_IMAGE					= "mmpano_viewer_image.png";
	public static final String	MMPANO_VIDEO_PLAY					= "mmpano_video_play.png";
	public static final String	MMPANO_VIDEO_STOP					= "mmpano_video_stop.png";
	public static final String	MMPANO_VIDEO_EXIT					= "mmpano_video_exit.png";
	public static final String	MMPANO_VIDEO_BACKWARD				= "mmpano_video_backward.png";
	public static final String	MMPANO_VIDEO_FAST_BACKWARD			= "mmpano_video_fast_backward.png";
	public static final String	MMPANO_VIDEO_FORWARD					= "mmpano_video_forward.png";
	public static final String	MMPANO_VIDEO_FAST_FORWARD			= "mmpano_video_fast_forward.png";
	public static final String	MMPANO_POINTCLOUD_DIM				= "mmpano_pointcloud_dim.png";
	public static final String	MMPANO_POINTCLOUD_OFF				= "mmpano_pointcloud_off.png";
	public static final String	MMPANO_POINTCLOUD_ON					= "mmpano_pointcloud_on.png";
	public static final String	MMPANO_POINTCLOUD_LEGEND_DIM			= "mmpano_pointcloud_legend_dim.png";
	public static final String	MMPANO_POINTCLOUD_LEGEND				= "mmpano_pointcloud_legend.png";
	public static final String	MMPANO_TRAJECTORY_DIM					= "mmpano_trajectory_dim.png";
	public static final String	MMPANO_TRAJECTORY						= "mmpano_trajectory.png";
	/**
	 * The selected-images buttons mark their second state with "_dimmed" instead of the "_dim"
	 * used elsewhere in this block. The two suffixes are not interchangeable, because each must
	 * match its file.
	 */
	public static final String	MMPANO_SELECTEDIMAGES_PREV				= "mmpano_selectedimages_prev.png";
	public static final String	MMPANO_SELECTEDIMAGES_PREV_DIMMED		= "mmpano_selectedimages_prev_dimmed.png";
	public static final String	MMPANO_SELECTEDIMAGES_NEXT				= "mmpano_selectedimages_next.png";
	public static final String	MMPANO_SELECTEDIMAGES_NEXT_DIMMED		= "mmpano_selectedimages_next_dimmed.png";
        public static final String	MMPANO_VECTOR                                           = "mmpano_vector.png";
        public static final String	MMPANO_SETTINGS                                           = "mmpano_settings.png";
        public static final String	MMPANO_VIEWER_POINTCLOUDSTEREO			= "mmpano_viewer_pointcloudstereo.png";
        /**
         * These two names sit in the mmpano block but have their own stems, "obliques_" and
         * "mm_telco_". Their position here changes nothing about how they are used.
         */
        public static final String	OBLIQUES_VIEWER_OPTIONS			= "obliques_viewer_options.png";
        public static final String	MM_TELCO_TRANSMITTER			= "mm_telco_transmitter.png";
        
	public static final String	MMPANO_MEASURE_POINT								= "mmpano_measure_point.png";
	public static final String	MMPANO_MEASURE_POINT_HEIGHT							= "mmpano_measure_point_height.png";
	public static final String	MMPANO_MEASURE_POINT_DROP_GROUND					= "mmpano_measure_point_drop_ground.png";
	public static final String	MMPANO_MEASURE_POINT_DROP_PLANE						= "mmpano_measure_point_drop_plane.png";
	public static final String	MMPANO_MEASURE_POINT_REF_PLANE						= "mmpano_measure_point_ref_plane.png";
	
	public static final String	MMPANO_MEASURE_DISTANCE_REFLINE						= "mmpano_measure_distance_refline.png";
	public static final String	MMPANO_MEASURE_DISTANCE_LINE							= "mmpano_measure_distance_line.png";
	public static final String	MMPANO_MEASURE_DISTANCE_BASE								= "mmpano_measure_distance_base.png";
	public static final String	MMPANO_MEASURE_DISTANCE_TRI								= "mmpano_measure_distance_tri.png";
	
	public static final String	MMPANO_MEASURE_LINE									= "mmpano_measure_line.png";
	
	public static final String	MMPANO_MEASURE_AREA_3POINTS_HORIZONTAL				= "mmpano_measure_area_3points_horizontal.png";
	public static final String	MMPANO_MEASURE_AREA_3POINTS_VERTICAL				= "mmpano_measure_area_3points_vertical.png";
	public static final String	MMPANO_MEASURE_AREA_2POINTS							= "mmpano_measure_area_2points.png";
	public static final String	MMPANO_MEASURE_AREA_FREE							= "mmpano_measure_area_free.png";
	public static final String	MMPANO_MEASURE_AREA_DIAG							= "mmpano_measure_area_diag.png";
	
        public static final String	MMPANO_MEASURE_VOLUME_01                        		= "mmpano_measure_volume_01.png";
        public static final String	MMPANO_MEASURE_VOLUME_02                        		= "mmpano_measure_volume_02.png";
        
	/**
	 * The catenary names share "mmpano_measure_" but differ in whether "distance_" precedes
	 * "catenary", so they cannot be built from a single stem.
	 */
	public static final String	MMPANO_MEASURE_CATENARY								= "mmpano_measure_catenary.png";
	public static final String	MMPANO_MEASURE_DISTANCE_CATENARY_HEIGHT				= "mmpano_measure_distance_catenary_height.png";
	public static final String	MMPANO_MEASURE_DISTANCE_CATENARY_1CLICK				= "mmpano_measure_distance_catenary_1click.png";
	public static final String	MMPANO_MEASURE_DISTANCE_CATENARY_1CLICK_HEIGHT		= "mmpano_measure_distance_catenary_1click_height.png";

	public static final String	MMPANO_MEASURE_DISTANCE_HORIZONTAL					= "mmpano_measure_distance_horizontal.png";
	public static final String	MMPANO_MEASURE_DISTANCE_VERTICAL						= "mmpano_measure_distance_vertical.png";
	public static final String	MMPANO_MEASURE_DISTANCE_PERPENDICULAR				= "mmpano_measure_distance_perpendicular.png";
	public static final String	MMPANO_MEASURE_AREA_HORIZONTAL_FROM_GROUND_RECT		= "mmpano_measure_area_horizontal_from_ground_rect.png";
	public static final String	MMPANO_MEASURE_AREA_HORIZONTAL_FROM_GROUND_FREE		= "mmpano_measure_area_horizontal_from_ground_free.png";
	
	public static final String	MMPANO_MEASURE_RIDGE									= "mmpano_measure_ridge.png";
	public static final String	MMPANO_MEASURE_RAILS									= "mmpano_measure_rails.png";
	public static final String	MMPANO_MEASURE_ROAD_FULL_LINE						= "mmpano_measure_road_full_line.png";
	public static final String	MMPANO_MEASURE_ROAD_DASH_LINE						= "mmpano_measure_road_dash_line.png";
	public static final String	MMPANO_MEASURE_POLE_ATTACHMENTS						= "mmpano_measure_pole_attachments.png";
	public static final String	MMPANO_MEASURE_CIRCLE_HORIZONTAL_RADIUS				= "mmpano_measure_circle_horizontal_radius.png";
	public static final String	MMPANO_MEASURE_CIRCLE_HORIZONTAL_3PTS				= "mmpano_measure_circle_horizontal_3pts.png";
	public static final String	MMPANO_MEASURE_ARC_3PTS								= "mmpano_measure_arc_3pts.png";
	public static final String	MMPANO_MEASURE_FENCE_1CLICK							= "mmpano_measure_fence_1click.png";
	public static final String	MMPANO_MEASURE_PARALLEL_FIXLENGTH					= "mmpano_measure_parallel_fixlength.png";
	public static final String	MMPANO_MEASURE_SOIL_SEPARATION_1CLICK				= "mmpano_measure_soil_separation_1click.png";
	public static final String	MMPANO_MEASURE_RIDGE_MULTI							= "mmpano_measure_ridge_multi.png";
	public static final String	MMPANO_MEASURE_VOLUME_DIAG							= "mmpano_measure_volume_diag.png";
	public static final String	MMPANO_MEASURE_CROSS_WALK							= "mmpano_measure_cross_walk.png";
	public static final String	MMPANO_MEASURE_GUARD_RAIL_1CLICK					= "mmpano_measure_guard_rail_1click.png";
	
	public static final String	MMPANO_MEASURE_DISTANCE_CATENARY_UNEQUAL			= "mmpano_measure_distance_catenary_unequal.png";
	public static final String	MMPANO_MEASURE_DISTANCE_CATENARY_EQUAL				= "mmpano_measure_distance_catenary_equal.png";
	public static final String	MMPANO_MEASURE_TREE_DETECTION						= "mmpano_measure_tree_detection.png";
	
	public static final String	MMPANO_MEASURE_ANGLE_4PTS							= "mmpano_measure_angle_4pts.png";
	public static final String	MMPANO_MEASURE_ANGLE_3PTS							= "mmpano_measure_angle_3pts.png";
	/**
	 * Volumes 03 to 08 are declared out of numeric order. Each constant stands alone, so the order
	 * has no effect.
	 */
	public static final String	MMPANO_MEASURE_VOLUME_06							= "mmpano_measure_volume_06.png";
	public static final String	MMPANO_MEASURE_VOLUME_05							= "mmpano_measure_volume_05.png";
	public static final String	MMPANO_MEASURE_VOLUME_04							= "mmpano_measure_volume_04.png";
	public static final String	MMPANO_MEASURE_VOLUME_03							= "mmpano_measure_volume_03.png";
	public static final String	MMPANO_MEASURE_VOLUME_08							= "mmpano_measure_volume_08.png";
	public static final String	MMPANO_MEASURE_VOLUME_07							= "mmpano_measure_volume_07.png";
	
	public static final String	MMPANO_MEASURE_ANTENNA_1PT							= "mmpano_measure_antenna_1pt.png";
	public static final String	MMPANO_MEASURE_PIPELINES							= "mmpano_measure_pipelines.png";
	public static final String	MMPANO_MEASURE_TRAFFIC_SIGN							= "mmpano_measure_traffic_sign.png";
	public static final String	MMPANO_MEASURE_POLE									= "mmpano_measure_pole.png";
	
	/**
	 * Nine navigation images named with capitals and hyphens. NAV_N and NAV_NORTH point to two
	 * separate files, "Nav-N.png" and "Nav-North.png".
	 */
	public static final String NAV_HITAREA = "Nav-Hitarea.png";
	public static final String NAV_HAND = "Nav-Hand.png";
	public static final String NAV_NORTH = "Nav-North.png";
	public static final String NAV_SOUTH = "Nav-South.png";
	public static final String NAV_WEST = "Nav-West.png";
	public static final String NAV_EAST = "Nav-East.png";
	public static final String NAV_N = "Nav-N.png";
	public static final String NAV_ZOOMIN = "Nav-Zoomin.png";
	public static final String NAV_ZOOMOUT = "Nav-Zoomout.png";
	
	/**
	 * Six colour variants of one vertex handle image, named by colour after the shared stem.
	 */
	public static final String VERTEX_HANDLER_GRAY = "vertex_handler_gray.png";
	public static final String VERTEX_HANDLER_DARK_YELLOW = "vertex_handler_dark_yellow.png";
	public static final String VERTEX_HANDLER_RED = "vertex_handler_red.png";
	public static final String VERTEX_HANDLER_YELLOW = "vertex_handler_yellow.png";
	public static final String VERTEX_HANDLER_GREEN = "vertex_handler_green.png";
	public static final String VERTEX_HANDLER_BLUE = "vertex_handler_blue.png";
	
	/**
	 * DSItem names mix .gif and .png, often within one on/off pair. The line and area types are
	 * .gif, while the extension, isolate and transparency toggles are .png.
	 */
	public static final String DSITEM_TYPE_LINE = "DSItem-Type-Line.gif";
	public static final String DSITEM_TYPE_AREA = "DSItem-Type-Area.gif";
	public static final String DSITEM_EXTENSION_ON = "DSItem-Extension-On.png";
	public static final String DSITEM_ISOLATE_ON = "DSItem-Isolate-On.png";
	public static final String DSITEM_TRANSPARANCY_ON = "DSItem-Transparancy-On.png";
	public static final String DSITEM_SELECTABLE_ON = "DSItem-Selectable-On.gif";
	public static final String DSITEM_COLLAPSE_CLOSED = "DSItem-Collapse-Closed.png";
	public static final String DSITEM_COLLAPSE_OPEN = "DSItem-Collapse-Open.png";
	public static final String DSITEM_VIEW_VISIBLE = "DSItem-View-Visible.gif";
	public static final String DSITEM_VIEW_INVISIBLE = "DSItem-View-Invisible.gif";
	public static final String DSITEM_VIEW_SOLO = "DSItem-View-Solo.gif";
	public static final String DSITEM_VIEW_SOLOSAFE = "DSItem-View-Solosafe.gif";
	public static final String DSITEM_SELECTABLE_OFF = "DSItem-Selectable-Off.gif";
	public static final String DSITEM_ISOLATE_OFF = "DSItem-Isolate-Off.png";
	public static final String DSITEM_TRANSPARANCY_OFF = "DSItem-Transparancy-Off.png";
	public static final String DSITEM_FREEZE_ON = "DSItem-Freeze-On.png";
	public static final String DSITEM_FREEZE_OFF = "DSItem-Freeze-Off.png";
	public static final String DSITEM_PRIMARY_ON = "DSItem-Primary-On.png";
	public static final String DSITEM_PRIMARY_OFF = "DSItem-Primary-Off.png";
	public static final String DSITEM_RECORD_ON = "DSItem-Record-On.png";
	public static final String DSITEM_RECORD_OFF = "DSItem-Record-Off.png";
	public static final String DSITEM_EXTENSION_OFF = "DSItem-Extension-Off.png";
	public static final String DSITEM_EXTENSION_DIM = "DSItem-Extension-Dim.png";
	/**
	 * This value joins its words with both an underscore and hyphens, unlike the hyphen-only names
	 * around it. It must stay exactly as the file is named.
	 */
	public static final String DSITEM_CANCEL_REMOTE_RENDER = "DSItem-Cancel_Remote-Render.png";
	public static final String DSITEM_SAVE_REQUIRED = "DSItem-Save-Required.gif";
	public static final String DSITEM_SAVE_NOTREQUIRED = "DSItem-Save-NotRequired.gif";
	public static final String DSITEM_TYPE_POINT = "DSItem-Type-Point.gif";
	public static final String DSITEM_TYPE_POINTCLOUD = "DSItem-Type-PointCloud.gif";
	public static final String DSITEM_TYPE_IMAGE = "DSItem-Type-Image.gif";
	public static final String DSITEM_TYPE_HYBRID = "DSItem-Type-Hybrid.gif";
	public static final String DSITEM_TYPE_UNDEFINED = "DSItem-Type-Undefined.gif";
	public static final String DSITEM_TYPE_TIN = "DSItem-Type-TIN.gif";
	public static final String DSITEM_TYPE_RASTER = "DSItem-Type-Raster.gif";
	public static final String DSITEM_TYPE_MESH = "DSItem-Type-Mesh.png";
	/**
	 * DSITEM_TYPE_DEM holds the same value as DSITEM_TYPE_RASTER, so both constants name one file
	 * and change together only if both lines are edited.
	 */
	public static final String DSITEM_TYPE_DEM = "DSItem-Type-Raster.gif";
	public static final String DSITEM_TYPE_BOX = "DSItem-Type-Box.gif";
        /**
         * These five names keep the capitalised "DSItem" stem but continue in lower case, unlike
         * the capitalised words in the names above them.
         */
        public static final String DSITEM_MOBILE_MAPPING                                = "DSItem-mobile-mapping.png";
        public static final String DSITEM_UAS_MAPPING                                   = "DSItem-uas-mapping.png";
        public static final String DSITEM_INDOOR_MAPPING                                = "DSItem-indoor-mapping.png";
        public static final String DSITEM_OBLIQUE_MAPPING                               = "DSItem-oblique-mapping.png";
        public static final String DSITEM_TERRESTRIAL_MAPPING                           = "DSItem-terrestrial-mapping.png";
	
	/**
	 * Five intersect images named by shape, all .gif.
	 */
	public static final String INTERSECT_POINT = "intersect_point.gif";
	public static final String INTERSECT_LINE = "intersect_line.gif";
	public static final String INTERSECT_AREA = "intersect_area.gif";
	public static final String INTERSECT_RECTANGLE = "intersect_rectangle.gif";
	public static final String INTERSECT_CIRCLE = "intersect_circle.gif";
	
	/**
	 * Eight wizard buttons, all .png under the "wiz_" stem.
	 */
	public static final String WIZ_PREVIOUS = "wiz_previous.png";
	public static final String WIZ_NEXT = "wiz_next.png";
	public static final String WIZ_REWIND = "wiz_rewind.png";
	public static final String WIZ_FORWARD = "wiz_forward.png";
	public static final String WIZ_FIRST = "wiz_first.png";
	public static final String WIZ_LAST = "wiz_last.png";
	public static final String WIZ_CANCEL = "wiz_cancel.png";
	public static final String WIZ_CONFIRM = "wiz_confirm.png";
	
	/**
	 * OI_ is kept as it stands. The "ac_mem_" names form a clear, copy and paste set.
	 */
	public static final String OI_OBJECT = "oi_object.gif";
	public static final String OI_SELECT_DELETE = "oi_select_delete.gif";
	public static final String OI_AC_ANNOTATION_CELLICON = "oi_ac_annotation_cellicon.gif";
	public static final String OI_AC_MEM_CLEAR = "oi_ac_mem_clear.gif";
	public static final String OI_AC_MEM_COPY = "oi_ac_mem_copy.gif";
	public static final String OI_AC_MEM_PASTE = "oi_ac_mem_paste.gif";
	
	public static final String OBJ_DELETE = "obj_delete.gif";
	
	/**
	 * The fence names are .gif, while the three interpolate names that follow are .png and end in
	 * none, 4 and 8.
	 */
	public static final String FENCE_PART_ADD = "fence_part_add.gif";
	public static final String FENCE_PART_ADD_SELECTED = "fence_part_add_selected.gif";
	public static final String FENCE_REMOVE = "fence_remove.gif";
	public static final String FENCE_POINTMOVE = "fence_pointmove.gif";
	public static final String FENCE_PART_REMOVE = "fence_part_remove.gif";
	public static final String INTERPOLATE_NONE = "interpolate_none.png";
	public static final String INTERPOLATE_4 = "interpolate_4.png";
	public static final String INTERPOLATE_8 = "interpolate_8.png";
	
	public static final String WATERMARK_DEMO_TRIMBLE = "Watermark-Demo-Trimble.png";
	public static final String WATERMARK_DEMO_BENTLEY = "Watermark-Demo-Bentley.png";
	public static final String WATERMARK_DEMO_INFRASOLUTIONS = "Watermark-Demo-Infrasolutions.png";
	public static final String WATERMARK_DEMO = "Watermark-Demo.png";
	
	public static final String WATERMARK_TRIAL_TRIMBLE = "Watermark-Trial-Trimble.png";
	public static final String WATERMARK_TRIAL_BENTLEY = "Watermark-Trial-Bentley.png";
	public static final String WATERMARK_TRIAL_INFRASOLUTIONS = "Watermark-Trial-Infrasolutions.png";
	public static final String WATERMARK_TRIAL = "Watermark-Trial.png";
	
	public static final String WATERMARK_ACADEMIC_TRIMBLE = "Watermark-Academic-Trimble.png";
	public static final String WATERMARK_ACADEMIC_BENTLEY = "Watermark-Academic-Bentley.png";
	public static final String WATERMARK_ACADEMIC_INFRASOLUTIONS = "Watermark-Academic-Infrasolutions.png";
	public static final String WATERMARK_ACADEMIC = "Watermark-Academic.png";
	
	/**
	 * A single dataset-properties image under its own "datasetprops_" stem.
	 */
	public static final String DATASETPROPS_DSP_METADATA = "datasetprops_dsp_metadata.png";
}
