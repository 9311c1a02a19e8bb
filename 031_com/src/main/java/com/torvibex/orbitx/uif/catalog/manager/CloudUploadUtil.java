/*
 * Provides the user-facing message texts for checks on uploading an asset resource to the cloud.
 * Each constant is read once from Settings.getLanguage with a key under catalog.tab.cloud and an
 * English text. Because the fields are static final, each value is fixed when the class is first
 * initialized, and later language changes do not reach these fields. The private constructor keeps
 * the class from being instantiated, so callers use the constants directly.
 */
package com.torvibex.orbitx.uif.catalog.manager;

import com.torvibex.tool.setting.Settings;

/**
 * Cloud Upload util
 * Message labels
 */
public final class CloudUploadUtil {

    /**
     * Constructor
     */
    private CloudUploadUtil() {
        // Do nothing.
    }

    // Resource > asset upload to cloud messages
    public static final String MESSAGE_0 = Settings.getLanguage( "catalog.tab.cloud.message0" , "Review first 'Image Availibility' check and then 'Data for 3DM Viewer' check." );
    /**
     * MESSAGE_1 and MESSAGE_9 read as the positive and negative readiness verdicts, while
     * MESSAGE_2 and MESSAGE_8 tell the user which check to run next.
     */
    public static final String MESSAGE_1 = Settings.getLanguage( "catalog.tab.cloud.message1" , "Ready for 3DM Viewer.");
    public static final String MESSAGE_2 = Settings.getLanguage( "catalog.tab.cloud.message2" , "Review 'Data for 3DM Viewer' check if ready." );
    /**
     * MESSAGE_3, 4, 6, 16 and 17 all report a storage format that is not supported and differ only
     * in the advice or the scope they name, so a caller picks the one that matches its case.
     */
    public static final String MESSAGE_3 = Settings.getLanguage( "catalog.tab.cloud.message3" , "Resource storage format is not supported. Optimize the data.");
    public static final String MESSAGE_4 = Settings.getLanguage( "catalog.tab.cloud.message4" , "Resource storage format is not supported. Convert the data.");
    public static final String MESSAGE_5 = Settings.getLanguage( "catalog.tab.cloud.message5" , "Resource CRS not defined." );
    public static final String MESSAGE_6 = Settings.getLanguage( "catalog.tab.cloud.message6" , "Resource storage format is not supported." );
    public static final String MESSAGE_7 = Settings.getLanguage( "catalog.tab.cloud.message7" , "CRS in header is different than in ord file." );
    public static final String MESSAGE_8 = Settings.getLanguage( "catalog.tab.cloud.message8" , "First do the 'Image Availability' check and then 'Data for 3DM Viewer' check." );
    public static final String MESSAGE_9 = Settings.getLanguage( "catalog.tab.cloud.message9" , "Not yet ready for 3DM Viewer." );
    public static final String MESSAGE_10 = Settings.getLanguage( "catalog.tab.cloud.message10" , "Symbol legend file is missing." );
    public static final String MESSAGE_11 = Settings.getLanguage( "catalog.tab.cloud.message11" , "Trajectory simplified is advised to be smaller than 5MB." );
    /**
     * Each key's number matches its constant's suffix, for example message12 for MESSAGE_12, from
     * message0 through message18.
     */
    public static final String MESSAGE_12 = Settings.getLanguage( "catalog.tab.cloud.message12" , "Wrong asset resource file." );
    public static final String MESSAGE_13 = Settings.getLanguage( "catalog.tab.cloud.message13" , "Asset dataset file not available." );
    public static final String MESSAGE_14 = Settings.getLanguage( "catalog.tab.cloud.message14" , "Wrong asset dataset file." );
    public static final String MESSAGE_15 = Settings.getLanguage( "catalog.tab.cloud.message15" , "Incorrect asset dataset structure." );
    public static final String MESSAGE_16 = Settings.getLanguage( "catalog.tab.cloud.message16" , "Resource storage format supported by 3DM publisher only." );
    public static final String MESSAGE_17 = Settings.getLanguage( "catalog.tab.cloud.message17" , "Resource storage format not supported by 3DM Viewer." );
    public static final String MESSAGE_18 = Settings.getLanguage( "catalog.tab.cloud.message18" , "Resource (oar) file must be next to the asset dataset file in order to upload." );
}
