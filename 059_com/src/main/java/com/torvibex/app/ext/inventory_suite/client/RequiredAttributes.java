/*
 * Holds the attribute names and type names shared by the inventory client, with one lookup for
 * reserved words. The system attribute names are copied from SystemAttributesNaming and grouped in
 * REQUIRED_ATTRIBUTES. getReservedWords() returns the keys of a properties file and falls back to
 * NameControls.getNotUserNames() on any missing input or error. The photo and document tables each
 * have two column lists: a short-named set and a set with "_2" names, aligned by position. Every
 * array is built when the class is initialised, so reassigning one of these public static fields
 * later does not change the arrays that already contain its value.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.orbitx.uif.datasetproperties.create.NameControls;
import com.torvibex.tool.attributes.SystemAttributesNaming;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Class to get the reserved names and the names of required attributes
 *
 * @see com.torvibex.orbitx.uif.datasetproperties.create.NameControls
 */
public class RequiredAttributes {

    // INTERNAL ATTRIBUTES
    public static String OG_OBJ_ID            = SystemAttributesNaming.OG_OBJ_ID;
    public static String AIM_CREATE_DATE_TIME = SystemAttributesNaming.AIM_CREATE_DATE_TIME;
    public static String AIM_CREATE_USER      = SystemAttributesNaming.AIM_CREATE_USER;
    public static String AIM_LAST_MOD_DATE_TIME = SystemAttributesNaming.AIM_LAST_MOD_DATE_TIME;
    public static String AIM_LAST_MOD_USER    = SystemAttributesNaming.AIM_LAST_MOD_USER;
    public static String AIM_REF_ID           = SystemAttributesNaming.AIM_REF_ID;
    public static String AIM_ANNOTATION       = SystemAttributesNaming.AIM_ANNOTATION;
    public static String AIM_VERIFY_DATE_TIME = SystemAttributesNaming.AIM_VERIFY_DATE_TIME;
    public static String AIM_VERIFY_USER      = SystemAttributesNaming.AIM_VERIFY_USER;
    public static String AIM_VERIFY_STATUS    = SystemAttributesNaming.AIM_VERIFY_STATUS;

    /**
     * Ten names, with AIM_CREATE_USER and AIM_REF_ID placed before AIM_CREATE_DATE_TIME rather
     * than in the order the fields are declared; code that reads this array by index depends on
     * this order.
     */
    public static String REQUIRED_ATTRIBUTES[] = {
            OG_OBJ_ID,
            AIM_CREATE_USER,
            AIM_REF_ID,
            AIM_CREATE_DATE_TIME,
            AIM_LAST_MOD_DATE_TIME,
            AIM_LAST_MOD_USER,
            AIM_ANNOTATION,
            AIM_VERIFY_DATE_TIME,
            AIM_VERIFY_USER,
            AIM_VERIFY_STATUS
    };

    /**
     * Returns the keys of the properties file at path and ignores their values. The fallback list
     * from NameControls is returned in four cases: a null path, a path that does not exist, a null
     * result from Resources, or any exception, including a key that is not a String. A file
     * holding "A=1" and "B=2" yields "A" and "B" in the order the enumeration gives, which
     * Properties does not fix. An existing file with no entries yields an empty array rather than
     * the fallback.
     */
    public static String[] getReservedWords(String path)  {
        try {
            // The path is logged before the null check, so a null path is printed as "null".
            Message.print("RequiredAttributes", "Get reserved words : " + path);
            if(path==null) {
                return NameControls.getNotUserNames();
            }
            else {
                File file = new File(path);
                if(!file.exists()) {
                    return NameControls.getNotUserNames();
                }
                else {
                    // The file is used only to test for existence; the properties are loaded
                    // through Resources using the path as given.
                    Properties properties = Resources.getProperties(file.getPath());
                    if(properties==null) {
                        return NameControls.getNotUserNames();
                    }
                    else {
                        ArrayList<String> words = new ArrayList<String>();
                        Enumeration keys = properties.keys();
                        while(keys.hasMoreElements()) {
                            // A key that is not a String throws ClassCastException here, which the
                            // catch below turns into the fallback list.
                            words.add((String)keys.nextElement());
                        }
                        Message.print("RequiredAttributes", "Number of reserved words : " + words.size() );
                        return words.toArray(new String[0]);
                    }
                }
            }

        }
        catch (Exception e) {
            Message.printError("RequiredAttributes", e, "Error while get reserved words.");
            return NameControls.getNotUserNames();
        }
    }

    // PHOTOS_CYCLOS_UITSNEDES attriutes
    public static String PHOTO_CYCLO_THEME                   = "THEME";
    /**
     * The short-named photo columns; each has a counterpart in the "_2" set that follows.
     */
    public static String PHOTO_CYCLO_OBJ_ID                  = "OBJ_ID";
    public static String PHOTO_CYCLO_NAME                    = "NAME";
    public static String PHOTO_CYCLO_IMAGE                   = "IMAGE";
    public static String PHOTO_CYCLO_ORIENTED                = "ORIENTED";
    public static String PHOTO_CYCLO_ORIENTATION             = "ORIENTATION";
    public static String PHOTO_CYCLO_FOV                     = "FOV";
    public static String PHOTO_CYCLO_CREATED                  = "CREATED";
    public static String PHOTO_CYCLO_COORD_X                 = "COORD_X";
    public static String PHOTO_CYCLO_COORD_Y                 = "COORD_Y";
    public static String PHOTO_CYCLO_DOC                     = "DOC";

    public static String PHOTO_CYCLO_THEME_2                   = "INVENTORY_THEME";
    public static String PHOTO_CYCLO_OBJ_ID_2                  = "OBJECT_ID";
    public static String PHOTO_CYCLO_NAME_2                    = "IMAGE_NAME";
    public static String PHOTO_CYCLO_IMAGE_2                   = "IMAGE_PATH";
    public static String PHOTO_CYCLO_ORIENTED_2                = "IMAGE_ORIENTED";
    public static String PHOTO_CYCLO_ORIENTATION_2             = "IMAGE_ORIENTATION";
    public static String PHOTO_CYCLO_FOV_2                     = "IMAGE_FOV";
    public static String PHOTO_CYCLO_CREATED_2                  = "IMAGE_CREATION";
    /**
     * COORD_X and COORD_Y keep the same name in both sets.
     */
    public static String PHOTO_CYCLO_COORD_X_2                 = "COORD_X";
    public static String PHOTO_CYCLO_COORD_Y_2                 = "COORD_Y";
    public static String PHOTO_CYCLO_DOC_2                     = "IMAGE_TYPE";

    /**
     * Eleven names, aligned by index with COLUMNS_PHOTOS_CYCLOS_UITSNEDES_2: index 1 is OBJ_ID
     * here and OBJECT_ID there, and index 10 is DOC here and IMAGE_TYPE there. Adding or
     * reordering an entry in one array without the other breaks that pairing.
     */
    public static String[] COLUMNS_PHOTOS_CYCLOS_UITSNEDES = new String[]{
            PHOTO_CYCLO_THEME,
            PHOTO_CYCLO_OBJ_ID,
            PHOTO_CYCLO_NAME,
            PHOTO_CYCLO_IMAGE,
            PHOTO_CYCLO_ORIENTED,
            PHOTO_CYCLO_ORIENTATION,
            PHOTO_CYCLO_FOV,
            PHOTO_CYCLO_CREATED,
            PHOTO_CYCLO_COORD_X,
            PHOTO_CYCLO_COORD_Y,
            PHOTO_CYCLO_DOC
    };

    /**
     * Same positions as the short-named photo list, so a column can be translated by looking up
     * its index in one array and reading the other.
     */
    public static String[] COLUMNS_PHOTOS_CYCLOS_UITSNEDES_2 = new String[]{
            PHOTO_CYCLO_THEME_2,
            PHOTO_CYCLO_OBJ_ID_2,
            PHOTO_CYCLO_NAME_2,
            PHOTO_CYCLO_IMAGE_2,
            PHOTO_CYCLO_ORIENTED_2,
            PHOTO_CYCLO_ORIENTATION_2,
            PHOTO_CYCLO_FOV_2,
            PHOTO_CYCLO_CREATED_2,
            PHOTO_CYCLO_COORD_X_2,
            PHOTO_CYCLO_COORD_Y_2,
            PHOTO_CYCLO_DOC_2
    };

    // DOCUMENTS attriutes
    public static String DOCUMENTS_THEME      = "THEME";
    /**
     * The short-named document columns; THEME and OBJ_ID repeat the names used for photos.
     */
    public static String DOCUMENTS_OBJ_ID     = "OBJ_ID";
    public static String DOCUMENTS_DOCUMENT_ID     = "DOCUMENT_ID";
    public static String DOCUMENTS_STATE      = "STATE";
    public static String DOCUMENTS_DESCRIPTION= "DESCRIPTION";
    public static String DOCUMENTS_FILETYPE   = "FILETYPE";
    public static String DOCUMENTS_FILEPOINTER= "FILEPOINTER";
    public static String DOCUMENTS_INFO       = "INFO";

    public static String DOCUMENTS_THEME_2      = "INVENTORY_THEME";
    public static String DOCUMENTS_OBJ_ID_2     = "OBJECT_ID";
    public static String DOCUMENTS_DOCUMENT_ID_2     = "DOCUMENT_ID";
    public static String DOCUMENTS_STATE_2      = "DOCUMENT_STATE";
    public static String DOCUMENTS_DESCRIPTION_2= "DOCUMENT_DESCRIPTION";
    public static String DOCUMENTS_FILETYPE_2   = "DOCUMENT_TYPE";
    public static String DOCUMENTS_FILEPOINTER_2= "DOCUMENT_PATH";
    public static String DOCUMENTS_INFO_2       = "DOCUMENT_INFO";
    /**
     * Eight names, aligned by index with COLUMNS_DOCUMENTS_2: index 3 is STATE here and
     * DOCUMENT_STATE there, while index 2 is DOCUMENT_ID in both.
     */
    public static String[] COLUMNS_DOCUMENTS = new String[]{
            DOCUMENTS_THEME,
            DOCUMENTS_OBJ_ID,
            DOCUMENTS_DOCUMENT_ID,
            DOCUMENTS_STATE,
            DOCUMENTS_DESCRIPTION,
            DOCUMENTS_FILETYPE,
            DOCUMENTS_FILEPOINTER,
            DOCUMENTS_INFO
    };

    /**
     * Same positions as COLUMNS_DOCUMENTS; the two arrays must keep equal length and order.
     */
    public static String[] COLUMNS_DOCUMENTS_2 = new String[]{
            DOCUMENTS_THEME_2,
            DOCUMENTS_OBJ_ID_2,
            DOCUMENTS_DOCUMENT_ID_2,
            DOCUMENTS_STATE_2,
            DOCUMENTS_DESCRIPTION_2,
            DOCUMENTS_FILETYPE_2,
            DOCUMENTS_FILEPOINTER_2,
            DOCUMENTS_INFO_2
    };

    public static String ATTRIBUTE_TYPES_STRING = "STRING";
    public static String ATTRIBUTE_TYPES_DOUBLE = "FLOAT8";
    public static String ATTRIBUTE_TYPES_INTEGER = "INT4";
    public static String ATTRIBUTE_TYPES_BOOLEAN = "BOOLEAN";
    /**
     * The four type names in the order string, double, integer, boolean; the double and integer
     * entries hold "FLOAT8" and "INT4" rather than the Java type names.
     */
    public static String[] ATTRIBUTE_TYPES = new String[]{
            ATTRIBUTE_TYPES_STRING,
            ATTRIBUTE_TYPES_DOUBLE,
            ATTRIBUTE_TYPES_INTEGER,
            ATTRIBUTE_TYPES_BOOLEAN
    };
}
