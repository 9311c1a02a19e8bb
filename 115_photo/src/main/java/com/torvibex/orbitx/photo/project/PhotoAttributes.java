package com.torvibex.orbitx.photo.project;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.tool.Numbers;

/**
 * Attribute definitions stored with each photo, plus lookups that work on a definitions array and
 * a values array of equal length and order.
 */
final public class PhotoAttributes {
    public static final String ATTRIBUTESET_NAME="Attributes";

    /**
     * Unique id of the object
     */
    public static final AttributeDefinition PHOTO_ID=new AttributeDefinition("OrbitPhotoId",null,8,null);

    /**
     * Unique photo status value, if this is equal to other photos status all photos can move together
     */
    public static final AttributeDefinition PHOTO_GROUP_ID=new AttributeDefinition("OrbitPhotoGroupId",null,8,null);


    /**
     * Date of reality capture [ms]
     */
    public static final AttributeDefinition TIMESTAMP=new AttributeDefinition("OrbitTimestamp",null,8,null);


    /**
     * Meta data in semicolumn separated list
     */
    public static final AttributeDefinition METADATA=new AttributeDefinition("OrbitMetadata",null,8,null);


    /**
     * Relative path of photo jpg file
     */
    public static final AttributeDefinition FILE_NAME=new AttributeDefinition("OrbitFileName",null,8,null);
    /**
     * Relative path of photo jpg file
     */
    public static final AttributeDefinition FILE_NAME_FRONT=new AttributeDefinition("OrbitFileNameFront",null,8,null);
    /**
     * Relative path of photo jpg file
     */
    public static final AttributeDefinition FILE_NAME_BACK=new AttributeDefinition("OrbitFileNameBack",null,8,null);
    /**
     * Relative path of photo jpg file
     */
    public static final AttributeDefinition FILE_NAME_LEFT=new AttributeDefinition("OrbitFileNameLeft",null,8,null);
    /**
     * Relative path of photo jpg file
     */
    public static final AttributeDefinition FILE_NAME_RIGHT=new AttributeDefinition("OrbitFileNameRight",null,8,null);
    /**
     * Relative path of photo jpg file
     */
    public static final AttributeDefinition FILE_NAME_UP=new AttributeDefinition("OrbitFileNameUp",null,8,null);
    /**
     * Relative path of photo jpg file
     */
    public static final AttributeDefinition FILE_NAME_DOWN=new AttributeDefinition("OrbitFileNameDown",null,8,null);

    /**
     * Pan value, rotation around z axis pointing down, 0 = px [deg]
     */
    public static final AttributeDefinition ORIENTATION_PAN=new AttributeDefinition("OrbitOrientationPan",null,7,null);

    /**
     * Tilt value, rotation around tilted y axis, 0= straight up [deg]
     */
    public static final AttributeDefinition ORIENTATION_TILT=new AttributeDefinition("OrbitOrientationTilt",null,7,null);

    /**
     * Roll value, rotation around tilted pan axis, 0= looking forward [deg]
     */
    public static final AttributeDefinition ORIENTATION_ROLL=new AttributeDefinition("OrbitOrientationRoll",null,7,null);



    /**
     * Name of camera
     */
    public static final AttributeDefinition CAMERA_NAME=new AttributeDefinition("OrbitCameraName",null,8,null);

    /**
     * Description of camera
     */
    public static final AttributeDefinition CAMERA_DESCRIPTION=new AttributeDefinition("OrbitCameraDescription",null,8,null);

    /**
     * Type of camera (Perspective or Fisheye)
     */
    public static final AttributeDefinition CAMERA_TYPE=new AttributeDefinition("OrbitCameraType",null,8,null);
    public static final AttributeDefinition CAMERA_SUBTYPE=new AttributeDefinition("OrbitCameraSubtype",null,8,null);

    /**
     * Horizontal field-of-view of camera [deg]
     */
    public static final AttributeDefinition CAMERA_FOV=new AttributeDefinition("OrbitCameraFOV",null,7,null);

    /**
     * Ratio of width and height of camera sensor
     */
    public static final AttributeDefinition CAMERA_ASPECT_RATIO=new AttributeDefinition("OrbitCameraAspectRatio",null,7,null);

    /**
     * Different focal x-length of camera
     */
    public static final AttributeDefinition CAMERA_FOCAL_X=new AttributeDefinition("OrbitCameraFocalX",null,7,null);

    /**
     * Different focal y-length of camera
     */
    public static final AttributeDefinition CAMERA_FOCAL_Y=new AttributeDefinition("OrbitCameraFocalY",null,7,null);


    /**
     * Width of camera sensor in pixels
     */
    public static final AttributeDefinition CAMERA_WIDTH=new AttributeDefinition("OrbitCameraWidth",null,4,null);

    /**
     * Height of camera sensor in pixels
     */
    public static final AttributeDefinition CAMERA_HEIGHT=new AttributeDefinition("OrbitCameraHeight",null,4,null);

    /**
     * Pixelsize am camera sensor in micrometer
     */
    public static final AttributeDefinition CAMERA_PIXELSIZE=new AttributeDefinition("OrbitCameraPixelSize",null,7,null);

    /**
     * Value of focal length original photo, this is used for type SphericalBound
     * The fraction focal length / pixelsize  is used to obtain the bounding for
     * the spherical capture
     */
    public static final AttributeDefinition CAMERA_FOCAL_LENGTH=new AttributeDefinition("OrbitCameraFocalLength",null,7,null);



    public static final AttributeDefinition CAMERA_DISTORTION_K1=new AttributeDefinition("OrbitCameraDistortionK1",null,7,null);
    public static final AttributeDefinition CAMERA_DISTORTION_K2=new AttributeDefinition("OrbitCameraDistortionK2",null,7,null);
    public static final AttributeDefinition CAMERA_DISTORTION_K3=new AttributeDefinition("OrbitCameraDistortionK3",null,7,null);
    public static final AttributeDefinition CAMERA_DISTORTION_K4=new AttributeDefinition("OrbitCameraDistortionK4",null,7,null);
    public static final AttributeDefinition CAMERA_DISTORTION_K5=new AttributeDefinition("OrbitCameraDistortionK5",null,7,null);
    public static final AttributeDefinition CAMERA_DISTORTION_K6=new AttributeDefinition("OrbitCameraDistortionK6",null,7,null);

    public static final AttributeDefinition CAMERA_DISTORTION_P1=new AttributeDefinition("OrbitCameraDistortionP1",null,7,null);
    public static final AttributeDefinition CAMERA_DISTORTION_P2=new AttributeDefinition("OrbitCameraDistortionP2",null,7,null);
    public static final AttributeDefinition CAMERA_DISTORTION_P3=new AttributeDefinition("OrbitCameraDistortionP3",null,7,null);

    public static final AttributeDefinition CAMERA_DISTORTION_CX=new AttributeDefinition("OrbitCameraDistortionCX",null,7,null);
    public static final AttributeDefinition CAMERA_DISTORTION_CY=new AttributeDefinition("OrbitCameraDistortionCY",null,7,null);

    public static final AttributeDefinition CAMERA_DISTORTION_FX=new AttributeDefinition("OrbitCameraDistortionFX",null,7,null);
    public static final AttributeDefinition CAMERA_DISTORTION_FY=new AttributeDefinition("OrbitCameraDistortionFY",null,7,null);





    /**
     * Camera translation compared to GPS position x [m]
     */
    public static final AttributeDefinition CAMERA_DELTA_X=new AttributeDefinition("OrbitCameraDeltaX",null,7,null);

    /**
     * Camera translation compared to GPS position y [m]
     */
    public static final AttributeDefinition CAMERA_DELTA_Y=new AttributeDefinition("OrbitCameraDeltaY",null,7,null);

    /**
     * Camera translation compared to GPS position height / altitude [m]
     */
    public static final AttributeDefinition CAMERA_DELTA_Z=new AttributeDefinition("OrbitCameraDeltaZ",null,7,null);

    /**
     * Camera rotation compared to GPS position pan [deg]
     */
    public static final AttributeDefinition CAMERA_DELTA_PAN=new AttributeDefinition("OrbitCameraDeltaPan",null,7,null);


    /**
     * Camera rotation compared to GPS position tilt [deg]
     */
    public static final AttributeDefinition CAMERA_DELTA_TILT=new AttributeDefinition("OrbitCameraDeltaTilt",null,7,null);

    /**
     * Camera rotation compared to GPS position roll [deg]
     */
    public static final AttributeDefinition CAMERA_DELTA_ROLL=new AttributeDefinition("OrbitCameraDeltaRoll",null,7,null);


    /**
     * IMAGE_ORIENTATION is the last entry of ALL_ATTRIBUTES. The video and driving-direction
     * definitions below are not in that array, so lookups by their names against ALL_ATTRIBUTES
     * return -1 or throw.
     */
    public static final AttributeDefinition IMAGE_ORIENTATION=new AttributeDefinition("OrbitImageOrientation",null,8,null);

    public static final AttributeDefinition VIDEO_FILENAME=new AttributeDefinition("OrbitVideoFileName",null,8,null);
    public static final AttributeDefinition VIDEO_TIME=new AttributeDefinition("OrbitVideoTime",null,4,null);

    public static final AttributeDefinition DRIVING_DIRECTION=new AttributeDefinition("OrbitOrientationDrivingDirection",null,7,null);

    /**
     * List of all attributes stored with each photo centroid
     */
    public static final AttributeDefinition[] ALL_ATTRIBUTES = new AttributeDefinition[] {

            PHOTO_ID,
            PHOTO_GROUP_ID,
            TIMESTAMP,
            METADATA,
            FILE_NAME,
            ORIENTATION_PAN,ORIENTATION_TILT,ORIENTATION_ROLL,
            CAMERA_NAME,CAMERA_DESCRIPTION,CAMERA_TYPE,CAMERA_SUBTYPE,CAMERA_FOV,CAMERA_ASPECT_RATIO,CAMERA_FOCAL_X,CAMERA_FOCAL_Y,
            CAMERA_WIDTH,CAMERA_HEIGHT,CAMERA_PIXELSIZE,CAMERA_FOCAL_LENGTH,
            CAMERA_DISTORTION_K1,CAMERA_DISTORTION_K2,CAMERA_DISTORTION_K3,CAMERA_DISTORTION_K4,CAMERA_DISTORTION_K5,CAMERA_DISTORTION_K6,
            CAMERA_DISTORTION_P1,CAMERA_DISTORTION_P2,CAMERA_DISTORTION_P3,
            CAMERA_DISTORTION_CX,CAMERA_DISTORTION_CY,
            CAMERA_DISTORTION_FX,CAMERA_DISTORTION_FY,
            CAMERA_DELTA_X,CAMERA_DELTA_Y,CAMERA_DELTA_Z,CAMERA_DELTA_PAN,CAMERA_DELTA_TILT,CAMERA_DELTA_ROLL,
            IMAGE_ORIENTATION

    };


    /**
     * Linear scan by name, not by object identity. With duplicate names the first match wins.
     */
    public static int indexOfName(AttributeDefinition[] attributes, String name) {
        for(int i=0;i<attributes.length;i++) {
            if( attributes[i].hasName(name)) {
                return i;
            }
        }
        // An absent name throws an unchecked exception. Use checkIndexOfName when absence is
        // expected.
        throw new RuntimeException("PhotoAttributes : Attribute '"+name+"' not found");
    }

    /**
     * Same scan as indexOfName, but returns -1 when the name is absent. The getters rely on this
     * to fall back to their default.
     */
    public static int checkIndexOfName(AttributeDefinition[] attributes, String name) {
        for(int i=0;i<attributes.length;i++) {
            if( attributes[i].hasName(name)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Matches on the definition's name, so a different AttributeDefinition instance with the same
     * name is found at the same index.
     */
    public static int indexOf(AttributeDefinition[] attributes,AttributeDefinition attribute) {
        return indexOfName(attributes,attribute.getName());
    }

    /**
     * Returns -1 instead of throwing when no definition with the same name is present.
     */
    public static int checkIndexOf(AttributeDefinition[] attributes,AttributeDefinition attribute) {
        return checkIndexOfName(attributes,attribute.getName());
    }



    /**
     * The values array is read at the index found in attributes, so both arrays must be parallel.
     * A values array shorter than the match index throws ArrayIndexOutOfBoundsException instead of
     * returning the default.
     */
    public static String getString(AttributeDefinition[] attributes, Object[] values, String name,String defaultValue) {
        int index;
        if( (index=checkIndexOfName(attributes,name)) < 0) {
            return defaultValue;
        }
        Object o;
        if( (o=values[index]) == null) {
            return defaultValue;
        }
        if( o instanceof String) {
            return (String)o;
        }
        // Non-string values are turned into text by concatenation, e.g. an Integer 42 gives "42".
        // An empty string is returned as is, not replaced by the default.
        return ""+o;
    }

    /**
     * An unknown name and a null value both give defaultValue, so a caller cannot tell a missing
     * attribute from an empty one.
     */
    public static int getInt(AttributeDefinition[] attributes, Object[] values, String name,int defaultValue) {
        int index;
        if( (index=checkIndexOfName(attributes,name)) < 0) {
            return defaultValue;
        }
        Object o;
        if( (o=values[index]) == null) {
            return defaultValue;
        }
        // Only an Integer is returned directly. Any other type, including Long or a numeric
        // String, goes through its text form and Numbers.getInteger with the same default.
        if( o instanceof Integer) {
            return (Integer)o;
        }
        String str=""+o;
        return Numbers.getInteger(str,defaultValue);
    }

    /**
     * Same lookup rules as getInt. Only a Double skips the text round trip, so a Float or Integer
     * value is parsed from its string form.
     */
    public static double getDouble(AttributeDefinition[] attributes, Object[] values, String name,double defaultValue) {
        int index;
        if( (index=checkIndexOfName(attributes,name)) < 0) {
            return defaultValue;
        }
        Object o;
        if( (o=values[index]) == null) {
            return defaultValue;
        }
        if( o instanceof Double) {
            return (Double)o;
        }
        String str=""+o;
        return Numbers.getDouble(str,defaultValue);
    }





    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private PhotoAttributes() { }
}
