/*
 * Maps a Photo to and from a spatial object through a fixed set of six attributes.
 * getSpatialObject and setSpatialObject convert between the photo's location and a single point,
 * getValues builds a raw value row for writing, and setValues reads the object id, direction and
 * image path back from an existing object. The Image attribute holds the key for a photo's object,
 * worked out by getUniquePhotoValue. setSettings must run before getValues, which reads the
 * settings field directly.
 */
package com.torvibex.app.ext.gps_fotografie.mapping;

import com.torvibex.app.ext.gps_fotografie.GPSFotografieClient;
import com.torvibex.app.ext.photolocator.I_PhotoLocatorSettings;
import com.torvibex.app.ext.photolocator.dataset.DefaultPhotoMapping;
import com.torvibex.app.ext.photolocator.dataset.I_PhotoMapping;
import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttributeMapping implements I_PhotoMapping {

    public static final String ATTRIBUTE_NAME = "Name";
    public static final String ATTRIBUTE_IMAGE = "Image";
    public static final String ATTRIBUTE_ORIENTATION = "Orientation";
    public static final String ATTRIBUTE_ORIENTED = "Oriented";
    public static final String ATTRIBUTE_THEME = "Theme";
    public static final String ATTRIBUTE_CREATED = "Created";

    /**
     * Labels shown to the user, looked up once at class load with the English text as fallback;
     * the internal names above stay fixed and are what the attribute set is searched by.
     */
    public static final String ATTRIBUTE_USERNAME_NAME = Settings.getLanguage("gps_photography.attribute.mapping.username.name", "Name");
    public static final String ATTRIBUTE_USERNAME_IMAGE = Settings.getLanguage("gps_photography.attribute.mapping.username.image", "Image");
    public static final String ATTRIBUTE_USERNAME_ORIENTATION = Settings.getLanguage("gps_photography.attribute.mapping.username.orientation", "Orientation");
    public static final String ATTRIBUTE_USERNAME_ORIENTED = Settings.getLanguage("gps_photography.attribute.mapping.username.oriented", "Oriented");
    public static final String ATTRIBUTE_USERNAME_THEME = Settings.getLanguage("gps_photography.attribute.mapping.username.theme", "Theme");
    public static final String ATTRIBUTE_USERNAME_CREATED = Settings.getLanguage("gps_photography.attribute.mapping.username.created", "Created");

    private GPSFotografieClient client;

    private I_PhotoLocatorSettings settings;

    /**
     * Built once in the constructor; getListAttributes hands out this same list, so changes made
     * through it also change findAttribute and getValues.
     */
    private List<AttributeDefinition> attributes;

    public AttributeMapping(GPSFotografieClient client) {
        this.client = client;
        
        attributes = new ArrayList<AttributeDefinition>();
        
        // This order is the order getValues walks and getAttributes returns; every name here must
        // be present in the set given to getValues.
        attributes.add(new AttributeDefinition(ATTRIBUTE_NAME, null, 8, null).setUserName(ATTRIBUTE_USERNAME_NAME));
        attributes.add(new AttributeDefinition(ATTRIBUTE_IMAGE, null, 8, null).setUserName(ATTRIBUTE_USERNAME_IMAGE));
        attributes.add(new AttributeDefinition(ATTRIBUTE_ORIENTATION, null, 7, null).setUserName(ATTRIBUTE_USERNAME_ORIENTATION));
        attributes.add(new AttributeDefinition(ATTRIBUTE_ORIENTED, null, 8, null).setUserName(ATTRIBUTE_USERNAME_ORIENTED));
        attributes.add(new AttributeDefinition(ATTRIBUTE_THEME, null, 8, null).setUserName(ATTRIBUTE_USERNAME_THEME));
        attributes.add(new AttributeDefinition(ATTRIBUTE_CREATED, null, 8, null).setUserName(ATTRIBUTE_USERNAME_CREATED));
    }

    @Override
    public void setSettings(I_PhotoLocatorSettings settings) {
        this.settings = settings;
    }

    @Override
    public AttributeDefinition findAttribute(String name) {
        // Linear, case-sensitive match on the internal name, not the user name; an unknown name
        // gives null.
        for(AttributeDefinition def : attributes) {
            if(def.getName().equals(name)) {
                return def;
            }
        }

        return null;
    }

    @Override
    public AttributeDefinition[] getAttributes() {
        return attributes.toArray(new AttributeDefinition[0]);
    }

    @Override
    public List<AttributeDefinition> getListAttributes() {
        return attributes;
    }

    @Override
    public String getDataSet() {
        // No dataset name or memo is kept: the getters return null and the setters discard their
        // argument.
        return null;
    }

    @Override
    public void setDataSet(String name) {
        
    }

    @Override
    public void setMemo(TextMemo memo) {
        
    }

    @Override
    public TextMemo getMemo() {
        return null;
    }

    @Override
    public SpatialObject getSpatialObject(I_DataSet dataSet, ModelDefinition mapModelDefinition, Photo photo) {    
        // A photo without a location gives no geometry; a located photo becomes a one-coordinate
        // point in the map model's coordinate model.
        if(photo.hasLocation()) {
            Coordinate c = photo.getLocation(mapModelDefinition.getCoordinateModel());

            return new SpatialPoint(mapModelDefinition.getCoordinateModel(), new Coordinate[]{c});
        }

        return null;
    }

    @Override
    public void setSpatialObject(I_DataSet dataSet, ModelDefinition mapModelDefinition, SpatialObject geom, Photo photo) {
        // Only a point with at least one coordinate moves the photo, and only its first coordinate
        // is used; other geometries are ignored.
        if(geom instanceof SpatialPoint) {
            SpatialPoint p = (SpatialPoint)geom;

            if(p.getCoordinateCount() > 0) {
                photo.setLocation(p.getCoordinate(0));
            }
        }
    }

    @Override
    public void setValues(I_DataSet dataSet, ModelDefinition mapModelDefinition, SpatialInformationObject object, AttributeSetDefinition set, Photo photo) {
        try {
            photo.setObjectId(object.getObjectId());

            // Fill the other attributes
            if(object.getAttributeSetCount() > 0) {
                // Values come from the first attribute set only, each found by its internal name's
                // index in set; the casts expect Orientation as a Double and Oriented and Image as
                // Strings.
                Object[] values = object.getAttributeSetAt(0).getRawObjects();

                Double dir = (Double)values[set.indexOf(ATTRIBUTE_ORIENTATION)];

                photo.setDirection(dir);

                String orienteddir = (String)values[set.indexOf(ATTRIBUTE_ORIENTED)];

                boolean hasdir = false;

                // Only the exact text "1" marks the photo as oriented; "0" or any other text
                // leaves it false.
                if(orienteddir.equals("1")) {
                    hasdir = true;
                }

                photo.setHasDirection(hasdir);                

                String image = (String)values[set.indexOf(ATTRIBUTE_IMAGE)];

                photo.setImageLocation(image);
            }

            // The save runs only when client.useFileFormats() is true, after the photo has been
            // updated.
            if(client.useFileFormats()) {
                dataSet.save();
            }
        } catch(Exception e) {
            // Any failure, such as an attribute missing from set or a null Oriented value, is
            // reported and swallowed, so changes already made to the photo stay and the caller
            // gets no exception.
            Message.printError("AttributeMapping", e, "Error while set values.");
        }
    }

    @Override
    public Object[] getValues(I_DataSet dataSet, ModelDefinition mapModelDefinition, AttributeSetDefinition set, Photo photo) {
        String name = photo.getName();

        String image = getUniquePhotoValue(dataSet, settings, photo);

        double dir = photo.getDirection();

        Boolean orienteddir = photo.hasDirection();

        // Date created
        Date date = photo.getCreated();

        // With a custom location the image value is rebuilt as that folder plus the file's own
        // name, e.g. folder C:\fotos and file IMG_1.jpg give C:\fotos\IMG_1.jpg on Windows; this
        // overrides any stored image location and keeps platform separators.
        if(settings.getCustomLocation() != null) {
            Strings.rtrim(settings.getCustomLocation(), File.separatorChar);

            image = new File(settings.getCustomLocation() + File.separator + photo.getFile().getName()).getPath();
        }

        // Optional memo record
        String[] memovalues = photo.getMemoValues();

        // Just build a new one!
        Object[] values = new Object[set.size()];

        // The row has one slot per attribute in set; slots for attributes outside this mapping,
        // and Theme when there are no memo values, stay null.
        for (int i = 0; i < attributes.size(); i++) {
            AttributeDefinition attr = attributes.get(i);
            int index = set.indexOf(attr.getName());
            if (index == -1) {
                // isValid accepts every set, so this is where a set lacking one of the six
                // attributes is caught, ending the whole call.
                throw new RuntimeException("A validated attribute was not found in the given attributeset : " + attr.getName());
            }

            if(attr.getName().equals(ATTRIBUTE_NAME)) {
                values[index] = name;
            } else if(attr.getName().equals(ATTRIBUTE_IMAGE)) {
                values[index] = image;
            } else if(attr.getName().equals(ATTRIBUTE_ORIENTATION)) {
                // The direction goes through its text form, e.g. 45.0 becomes "45.0", for the
                // definition to convert.
                values[index] = attr.valueFromString(dir + "");
            } else if (attr.getName().equals(ATTRIBUTE_ORIENTED)) {
                int vle = 0;

                // Oriented is written as 1 or 0, matching the "1" that setValues checks for when
                // reading back.
                if(orienteddir) {
                    vle = 1;
                }

                values[index] = attr.valueFromString(vle + "");
            } else if(memovalues != null && memovalues.length > 0 && attr.getName().equals(ATTRIBUTE_THEME)) {
                    values[index] = memovalues[0];
            } else if(attr.getName().equals(ATTRIBUTE_CREATED)) {
                values[index] = AttributeContentTypes.getDateFormat().format(date);                                
            }
        }

        return values;
    }

    @Override
    public boolean isValid(I_DataSet dataSet, ModelDefinition mapModelDefinition, AttributeSetDefinition set) {
        return true;
    }

    @Override
    public short getUniqueObjectAttributeSet(short fallback) {
        return fallback;
    }

    @Override
    public String getUniqueObjectAttribute() {
        return ATTRIBUTE_IMAGE;
    }

    /**
     * A stored image location is returned as is; otherwise the canonical path is cut relative to
     * the custom folder when inside it, else passed through for a local dataset, then backslashes
     * become slashes. An IOException gives null. The settings parameter, not the field, is used.
     */
    public String getUniquePhotoValue(I_DataSet dataSet, I_PhotoLocatorSettings settings, Photo photo) {
        String result = null;

        try {
            // Use the saved location in the photo if we have one!
            String image = photo.getImageLocation();

            if(image != null) {
                result = image;
            } else {
                result = photo.getFile().getCanonicalPath();

                // Check if we use a custom location where we put all the photos
               if(settings.getCustomLocation() != null && result.startsWith(settings.getCustomLocation()) && (settings.getCustomLocation().endsWith(File.separator) || result.length() == settings.getCustomLocation().length() || result.charAt(settings.getCustomLocation().length()) == File.separatorChar)) {
                   // Reached only when the folder prefix ends at a separator: with folder
                   // C:\fotos, C:\fotos\a\b.jpg becomes \a\b.jpg and then /a/b.jpg, while
                   // C:\fotos2\x.jpg does not match because the next character is 2. A folder
                   // given with a trailing separator yields a\b.jpg with no leading slash.
                   result = result.substring(settings.getCustomLocation().length());
               } else {
                   // Use the location relative to the local dataset
                   if(dataSet.isLocal()) {
                        // Non-local datasets keep the full canonical path; local ones go through
                        // DefaultPhotoMapping.getRelativeFileName with the dataset name and the
                        // <DATASETDIR> marker.
                        result = DefaultPhotoMapping.getRelativeFileName(dataSet.getDataSetName(), result, "<DATASETDIR>");
                   }
               }
               
               if(result != null) {
                   result = Strings.replaceChar(result, '\\', "/");
               }
            }
        } catch(IOException ex) {
            Message.printError("AttributeMapping", ex, "Error get unique photo value.");
        }

        return result;
    }

    @Override
    public void postSetupObject(ObjectWrapper ow, AttributeSetDefinition set, Photo photo) {
        // Not needed
    }
}
